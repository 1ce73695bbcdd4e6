package mibenor.decoder;

import mibenor.util.MemUtil;

/**
 * Decodes GSM 06.10 into 16-bit signed little-endian PCM, 320 bytes a frame, through the frame
 * decoder of tritonus. With wav49 the input is Microsoft WAV49 framing: 65-byte blocks, each two
 * frames of 260 bits packed least significant bit first. Otherwise it is plain 33-byte frames.
 * The bytes of an unfinished block wait for the next call to Decode.
 */
public class GSMDecoder implements Decoder
{
    /**
     * Bit widths of the 76 parameters of a frame: the eight LARc, then four subframes of Nc,
     * bc, Mc, xmaxc and thirteen xMc.
     */
    private static final int LAR_WIDTHS_[] = { 6, 6, 5, 5, 4, 4, 3, 3 };
    private static final int SUBFRAME_WIDTHS_[] = { 7, 2, 2, 6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };

    public GSMDecoder( boolean wav49 )
    {
        wav49_ = wav49;
        Reset();
    }

    public byte []Decode( byte in[] ) throws Exception
    {
        byte data[] = new byte[ pending_.length + in.length ];
        MemUtil.memcpy( data, pending_, pending_.length );
        MemUtil.memcpy( data, pending_.length, in, in.length );

        int blocklen = wav49_ ? 65 : 33;
        int used = data.length / blocklen * blocklen;
        // A WAV49 block holds two frames, so frame i starts at bit 260 * i.
        int frames = wav49_ ? used / blocklen * 2 : used / blocklen;
        byte out[] = new byte[ frames * 320 ];

        for ( int i = 0; i < frames; i++ )
        {
            if ( wav49_ )
                decoder_.decode( Repack_( data, 260 * i ), 0, out, 320 * i, false );
            else
                decoder_.decode( data, blocklen * i, out, 320 * i, false );
        }

        pending_ = new byte[ data.length - used ];
        MemUtil.memcpy( pending_, data, used, pending_.length );
        return out;
    }

    public void Reset()
    {
        decoder_ = new org.tritonus.lowlevel.gsm.GSMDecoder();
        pending_ = new byte[0];
    }

    /**
     * Reads the 76 parameters of the WAV49 frame at the given bit, least significant bit first,
     * and writes them after the signature 0xD of a 33-byte frame, most significant bit first.
     */
    private static byte []Repack_( byte data[], int bit )
    {
        byte frame[] = new byte[33];
        frame[0] = (byte) 0xd0;
        int outbit = 4;

        for ( int p = 0; p < 76; p++ )
        {
            int width = ( p < 8 ) ? LAR_WIDTHS_[p] : SUBFRAME_WIDTHS_[ ( p - 8 ) % 17 ];
            int value = 0;

            for ( int k = 0; k < width; k++, bit++ )
                value |= ( ( data[ bit >> 3 ] >> ( bit & 7 ) ) & 1 ) << k;

            for ( int k = width - 1; k >= 0; k--, outbit++ )
                frame[ outbit >> 3 ] |= ( ( value >> k ) & 1 ) << ( 7 - ( outbit & 7 ) );
        }
        return frame;
    }

    private final boolean wav49_;
    private org.tritonus.lowlevel.gsm.GSMDecoder decoder_;
    private byte pending_[];
}
