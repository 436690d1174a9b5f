package sample;

import java.lang.management.ManagementFactory;

/**
 * Calls every Shop method once a second for the given number of seconds; "jmx" as a second
 * argument creates the platform MBean server first, as servers do, "busy" calls pkg without
 * pause instead, and "load NAME" loads the class NAME twice once the agent serves it.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length > 1 && "jmx".equals(args[1])) {
            ManagementFactory.getPlatformMBeanServer();
        }
        if (args.length > 2 && "load".equals(args[1])) {
            Class<?> c = null;
            while (c == null) {
                try {
                    c = Main.class.getClassLoader().loadClass(args[2]);
                } catch (ClassNotFoundException e) {
                    Thread.sleep(200);
                }
            }
            System.out.println("loaded again: " + (c == Main.class.getClassLoader().loadClass(args[2])));
            return;
        }
        Shop shop = new Shop();
        if (args.length > 1 && "busy".equals(args[1])) {
            for (long end = System.currentTimeMillis() + 1000L * Integer.parseInt(args[0]); System.currentTimeMillis() < end; ) {
                shop.pkg();
            }
            return;
        }
        for (int i = 0; i < Integer.parseInt(args[0]); i++) {
            shop.buy("apple", i);
            shop.pkg();
            shop.getStock();
            shop.setStock(i);
            shop.price("pear");
            shop.slow();
            new Marked().mark();
            try {
                shop.io();
            } catch (Exception e) {
                // expected
            }
            try {
                shop.boom();
            } catch (Exception e) {
                // expected
            }
            Thread.sleep(1000);
        }
        System.out.println("app done");
    }
}
