/*
 * Sample class whose methods vary by kind: accessors, public, private and package-private methods,
 * checked and unchecked throws, and a slow call.
 */
package sample;

import java.io.IOException;

/** Methods of each kind a profile rule selects or leaves alone. */
public class Shop {
    private int stock = 5;

    public int getStock() {
        return stock;
    }

    public void setStock(int s) {
        stock = s;
    }

    public int buy(String item, int n) {
        // Returns twice n plus one from secret(), so n = 3 gives 7.
        return n * 2 + secret();
    }

    private int secret() {
        return 1;
    }

    int pkg() {
        return 2;
    }

    public String price(String item) {
        return item + "=9";
    }

    public void io() throws IOException {
        throw new IOException("ignored");
    }

    public void boom() {
        throw new IllegalStateException("boom");
    }

    public long slow() throws InterruptedException {
        // Blocks 60 ms before returning 7; an interrupt ends the wait with InterruptedException.
        Thread.sleep(60);
        return 7L;
    }
}
