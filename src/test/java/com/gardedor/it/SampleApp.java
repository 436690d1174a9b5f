package com.gardedor.it;

/**
 * The Java program the integration tests run: it calls a few methods once a second for the given
 * number of seconds, then prints "app done".
 */
public class SampleApp {
    public static void main(String[] args) throws Exception {
        int seconds = Integer.parseInt(args[0]);
        for (int i = 0; i < seconds; i++) {
            work(i);
            Thread.sleep(1000);
        }
        System.out.println("app done");
    }

    static int work(int i) throws InterruptedException {
        Thread.sleep(20);
        return inner(i) * 2;
    }

    static int inner(int i) throws InterruptedException {
        Thread.sleep(10);
        return i + 1;
    }
}
