/*
 * Reads 16-bit PCM from a source stream two bytes at a time, joins them in the chosen byte order
 * and returns each sample as one mu-law byte from 0 to 255, so output is half the input length.
 */
package mibenor.decoder;

import java.io.IOException;
import java.io.InputStream;

public class Linear2UlawStreamConverter extends InputStream
{

    public Linear2UlawStreamConverter(InputStream src, boolean bigEndian)
    {
        this.src_ = src;
        this.bigEndian_ = bigEndian;
    }

    public int read() throws IOException
    {
        int b0 = src_.read();
        int b1 = src_.read();
        // End of stream on either byte ends output, so a trailing odd byte is dropped.
        if ( b0 < 0 || b1 < 0 )
            return -1;
        // The signed 16-bit sample, -32768..32767, as convert expects.
        int pcm_sample = (short) ( ( this.bigEndian_ ) ? ((b0 << 8) | b1)
                                                      : (b0 | (b1 << 8)) ); 
        return ulaw_.convert(pcm_sample) & 0xff;
    }

    public void close() throws IOException
    {
        src_.close();
    }

    private final Linear2UlawConverter ulaw_ = new Linear2UlawConverter();
    private final InputStream src_;
    private final boolean bigEndian_;
}
