/*
 * Collects per-method call counters, each keyed by a packed class and method id, into a list that
 * a report lists in order. Counters are AtomicLongs, so increments need no lock; the names, the
 * list and the harvest time are plain fields. sortHots orders a list by calls, then by passed
 * calls, both descending.
 */
package com.gardedor.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A hot-methods report: the methods called most, with their call counts.
 */
public class HotMethodsDump {

    /**
     * Call counts of one symbol: the class id in the high 32 bits, the method id in the low.
     */
    public static class HotMethod {
        /**
         * Example: class id 3 and method id 7 give 0x0000000300000007.
         */
        private final long symbolId;
        private final AtomicLong calls = new AtomicLong(0);
        private final AtomicLong passedCalls = new AtomicLong(0);
        private String className;
        private String method;

        public HotMethod(long symbolId) {
            this.symbolId = symbolId;
        }

        public long getSymbolId() {
            return symbolId;
        }

        public int getCid() {
            // An unsigned shift, so a class id with its top bit set gets no sign bits before the
            // cast.
            return (int) (symbolId >>> 32);
        }

        public int getMid() {
            // The cast keeps only the low 32 bits.
            return (int) symbolId;
        }

        public void incrementCallsCount() {
            calls.incrementAndGet();
        }

        public void incrementPassedCallsCount() {
            passedCalls.incrementAndGet();
        }

        public long getCalls() {
            return calls.get();
        }

        public long getPassedCalls() {
            return passedCalls.get();
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }
    }

    private long hotMethodsLastHarvestTime;
    /**
     * getHots returns this same list, so callers fill and sort it in place.
     */
    private final List<HotMethod> hots = new ArrayList<HotMethod>();

    /**
     * Most calls first; equal counts, most passed calls first.
     */
    public static void sortHots(List<HotMethod> hots) {
        Collections.sort(hots, new Comparator<HotMethod>() {
            @Override
            public int compare(HotMethod a, HotMethod b) {
                // Comparing b to a gives descending order, and Long.compare cannot overflow as a
                // subtraction could.
                int c = Long.compare(b.getCalls(), a.getCalls());
                return c != 0 ? c : Long.compare(b.getPassedCalls(), a.getPassedCalls());
            }
        });
    }

    public long getHotMethodsLastHarvestTime() {
        return hotMethodsLastHarvestTime;
    }

    public void setHotMethodsLastHarvestTime(long hotMethodsLastHarvestTime) {
        this.hotMethodsLastHarvestTime = hotMethodsLastHarvestTime;
    }

    public List<HotMethod> getHots() {
        return hots;
    }
}
