/*
 * Slows a wrapped stream so the bytes taken through read() average at most bitsPerSec bits per
 * second; bulk reads inherited from InputStream also pass through read(). Boost turns the limit
 * off, and turning it off again restarts measurement so the burst is not slept off.
 */
package mibenor.util;

import java.io.IOException;
import java.io.InputStream;

public class ThrottledInputStream extends InputStream {
    private final InputStream in;
    private final int bitsPerSec;
    private long start;
    private int bytesRead = 0;
    private boolean boost_ = false;

    public ThrottledInputStream(InputStream in, int bitsPerSec, boolean boost) {
        this.in = in;
        this.bitsPerSec = bitsPerSec;
        this.boost_ = boost;
        checkpoint_();
    }

    public void boost(boolean boost) {
        this.boost_ = boost;
        if (!this.boost_)
            checkpoint_();
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        ++bytesRead;
        if (b != -1 && !boost_) {
            // check the throttling once every 512 bytes
            if (bytesRead % 512 == 0) {
                long elapsed = System.currentTimeMillis() - start;
                // For 512 bytes at 64000 bits/s, expected is 64 ms; if 20 ms have passed it sleeps
                // 44. bitsPerSec must be positive, as zero throws ArithmeticException here.
                long expected = bytesRead * 8000 / bitsPerSec;
                long ms = expected - elapsed;
                if (ms > 0) {
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException e) {
                    }
                }
                checkpoint_();
            }

        }

        return b;
    }

    public void close() throws IOException {
        in.close();
    }

    private void checkpoint_() {
        start = System.currentTimeMillis();
        bytesRead = 0;
    }
}
