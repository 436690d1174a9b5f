/*
 * Measures this process's share of total machine CPU time between calls, from the aggregate line
 * of /proc/stat and the process line of /proc/self/stat. Both files stay open and are re-read from
 * offset 0 each call. totalCPU and procCPU keep the previous readings, so each result is a delta,
 * and the first call measures from zero. The result is scaled so that 10000 means 100 percent.
 * Calls must not overlap, since the matchers and baselines are shared fields.
 */
package com.gardedor.agent.collector.cpu;

import com.gardedor.agent.collector.CPU;
import com.gardedor.agent.control.Manager;
import com.gardedor.agent.utils.FS2Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPULinux implements CPU {

    /**
     * Groups 2 to 5 capture user, nice, system and idle; group 6 keeps the remaining columns for
     * the loop in getTotalCPU.
     */
    private final Pattern cpuTotalPattern = Pattern.compile ( "^(\\w+) (\\d+) (\\d+) (\\d+) (\\d+) (.*)" );
    /**
     * Group numbers equal /proc/self/stat field numbers, group 1 being the pid and group 2 the
     * parenthesised command name, so the index constants below name fields directly.
     */
    private final Pattern statPattern = Pattern
            .compile ( "^(\\d+) (\\(\\w+\\)) (\\w) ([-|\\d]+) ([-|\\d]+) ([-|\\d]+) ([-|\\d]+) ([-|\\d]+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (.*)" );

    private final Matcher cpuTotalMatcher = cpuTotalPattern.matcher ( "" );
    private final Matcher statMatcher = statPattern.matcher ( "" );

    private final RandomAccessFile statFile;
    private final RandomAccessFile cpuFile;

    /**
     * utime and stime are fields 14 and 15 of /proc/self/stat, both counted in clock ticks.
     */
    private static final int utimeIndex = 13 + 1; // 1 base
    private static final int stimeIndex = 14 + 1; // 1 base

    private long totalCPU = 0;
    private long procCPU = 0;

    private int id = -1;

    /**
     * Opens both files once for the life of the instance and throws if either is missing.
     */
    CPULinux () throws FileNotFoundException {
        statFile = new RandomAccessFile ( new File ( "/proc/self/stat" ), "r" );
        cpuFile = new RandomAccessFile ( new File ( "/proc/stat" ), "r" );
    }

    private long getTotalCPU () throws IOException {

        long total = 0l;

        cpuFile.seek ( 0 );

        // Collapses whitespace runs because the pattern expects single spaces between columns.
        final String line = cpuFile.readLine ().replaceAll ( "\\s+", " " );
        cpuTotalMatcher.reset ( line );
        if ( cpuTotalMatcher.find () ) {

            final long user = Long.parseLong ( cpuTotalMatcher.group ( 2 ) );
            final long nice = Long.parseLong ( cpuTotalMatcher.group ( 3 ) );
            final long system = Long.parseLong ( cpuTotalMatcher.group ( 4 ) );
            final long idle = Long.parseLong ( cpuTotalMatcher.group ( 5 ) );

            // Sums user, nice, system and idle, then iowait, irq, softirq and steal. Guest time is
            // already counted in user and nice.
            total = user + nice + system + idle;
            final String[] rest = cpuTotalMatcher.group ( 6 ).split ( " " );
            // Adds at most four more columns, fewer if the line is shorter.
            for ( int i = 0; i < 4 && i < rest.length; i++ )
                total += Long.parseLong ( rest[i] );
        } else {
            FS2Logger.error ( "Machine CPU not read!!" );
            FS2Logger.info ( "Machine CPU input" + line );
        }
        // Returns the growth since the previous call and makes the new total the baseline; on a
        // failed match the total stays 0 and is stored as such.
        final long r = ( total - totalCPU );
        this.totalCPU = total;

        return r;
    }

    @Override
    public long getCPUPercentageUsage () {
        try {

            final long totalDiff = getTotalCPU ();

            long p = 0l;

            // With no machine time elapsed, returns 0 without reading the process file, so procCPU
            // keeps its old baseline and the next call covers both intervals.
            if ( 0l == totalDiff )
                return p;

            statFile.seek ( 0 );

            final String line = statFile.readLine ();
            statMatcher.reset ( line );
            if ( statMatcher.find () ) {

                final long pu = Long.parseLong ( statMatcher.group ( utimeIndex ) );
                final long ps = Long.parseLong ( statMatcher.group ( stimeIndex ) );

                p = pu + ps;
            } else {
                FS2Logger.error ( "Process CPU not read!!" );
                FS2Logger.info ( "Process CPU input" + line );
            }

            // Example: 400 machine ticks and 50 process ticks give 50 * 10000 / 400 = 1250, logged
            // as 12.50.
            final long d = p - procCPU;
            this.procCPU = p;

            //multiple for value in range [0, 10000)
            FS2Logger.fine ( String.format ( "CPU PERCENTAGE %.2f", d * 100. / totalDiff ) );
            return d * 10000l / totalDiff;

        } catch ( final Throwable tx ) {
            // Any failure is logged and reported as 0; baselines not yet reached keep their old
            // values.
            FS2Logger.error ( tx );
            return 0;
        }
    }

    @Override
    public int getId () {
        // -1 means not yet registered, so the key is registered on the first call and its id
        // cached.
        if ( -1 == id )
            id = Manager.getSymbolsRegistry ().getKVId ( "CPU\u001fusage" );
        return id;
    }

}
