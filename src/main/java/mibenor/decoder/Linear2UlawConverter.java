/*
 * Encodes a signed 16-bit PCM sample as one mu-law byte; the shared static table gives the
 * exponent as the top set bit of the biased magnitude shifted right by 7.
 */
package mibenor.decoder;

public final class Linear2UlawConverter
{

    public Linear2UlawConverter()
    {
        if ( null == table_ )
        {
            table_ = new int[256];
            table_[0] = 0;
            int table_index = 1;
            for ( int exp = 0, count = 1; exp < 8; exp++, count *= 2 )
            {
                for ( int i = 0; i < count; i++, table_index++ )
                    table_[table_index] = exp;
            }
        }
    }

    public byte convert(int pcm_val)
    {
        int sign = (pcm_val >> 8) & 0x80;
        if ( sign != 0 )
            pcm_val = -pcm_val;
        // Clamping keeps magnitude plus 132 at most 32767: for 32635 the index is 255, exponent 7,
        // mantissa 15, output 0x80.
        if ( pcm_val > 32635 )
            pcm_val = 32635;
        pcm_val += 132;
        int exp = table_[(pcm_val >> 7) & 255];
        int mantissa = (pcm_val >> (exp + 3)) & 0xf;
        int ulaw_val = ~(sign | (exp << 4) | mantissa);
        if ( ( ulaw_val & 0xff ) == 0 )
            ulaw_val = 2;
        return (byte) (ulaw_val & 0xff);
    }

    private static int[] table_ = null;
}
