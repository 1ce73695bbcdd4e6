/*
 * Tests the GSM decoder, the WAV header check and the mu-law stream converter against files made
 * with sox. The decoder is fed the song in pieces and must give back sox's PCM exactly. Header
 * checks take the song, change one byte or splice in a chunk, and compare what GetHeader returns.
 * Resource loads the test files from the classpath for this class and for the applet test.
 */
package mibenor.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class DecoderTest
{
    static final byte SONG[] = Resource( "song.wav" ); // GSM WAV made with sox, a 60-byte header
    static final byte PCM[] = Resource( "song.raw" ); // sox's decoding of it

    @Test
    void DecodesWav49AsSoxDoesInPiecesThatSplitBlocksAndAgainAfterReset() throws Exception
    {
        GSMDecoder decoder = new GSMDecoder( true );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Starting at 60 skips the header. Because 100 is not a multiple of 65, pieces end inside
        // blocks. The first call decodes one block and keeps 35 bytes for the next call.
        for ( int i = 60; i < SONG.length; i += 100 )
            out.write( decoder.Decode( Arrays.copyOfRange( SONG, i, Math.min( SONG.length, i + 100 ) ) ) );
        assertArrayEquals( PCM, out.toByteArray() );

        // These 40 bytes are less than a 65-byte block, so nothing is decoded and all 40 wait.
        // Unless Reset drops them, the next Decode would start 40 bytes early.
        decoder.Decode( Arrays.copyOfRange( SONG, 60, 100 ) );
        decoder.Reset();
        assertArrayEquals( PCM, decoder.Decode( Arrays.copyOfRange( SONG, 60, SONG.length ) ) );
    }

    @Test
    void GetHeaderRefusesWhatIsNotGsmWav() throws Exception
    {
        DecoderFactory factory = new DecoderFactory();
        assertNull( factory.GetHeader( With( 0, 'X' ) ), "not RIFF" );
        assertNull( factory.GetHeader( With( 8, 'X' ) ), "not WAVE" );
        // Byte 16 starts the fmt chunk's length, because the RIFF header takes 12 bytes and the
        // chunk id 4. Byte 20 starts the format tag.
        assertNull( factory.GetHeader( With( 16, 16 ) ), "fmt length 16" );
        assertNull( factory.GetHeader( With( 20, 1 ) ), "format 1" );
        // The header is cut at 52, where the data chunk would begin.
        assertNull( factory.GetHeader( Arrays.copyOf( SONG, 52 ) ), "no data chunk" );
        // Bytes 44 to 47 hold the fact chunk's length, little-endian, here 0xfffffff8, far past
        // the end of the file.
        byte oversized[] = With( 44, 0xf8 );
        Arrays.fill( oversized, 45, 48, (byte) 0xff );
        assertNull( factory.GetHeader( oversized ), "fact chunk of 0xfffffff8 bytes" );
    }

    @Test
    void GetHeaderEndsWhereTheDataBeginsAfterAnExtraChunk() throws Exception
    {
        // The LIST chunk, 8 bytes of id and length plus 6 of data, goes in at 52, before the data
        // chunk. The samples then start at 52 + 14 + 8 = 74.
        byte list[] = { 'L', 'I', 'S', 'T', 6, 0, 0, 0, 1, 2, 3, 4, 5, 6 };
        byte wav[] = new byte[ SONG.length + list.length ];
        System.arraycopy( SONG, 0, wav, 0, 52 );
        System.arraycopy( list, 0, wav, 52, list.length );
        System.arraycopy( SONG, 52, wav, 52 + list.length, SONG.length - 52 );
        assertArrayEquals( Arrays.copyOf( wav, 74 ), new DecoderFactory().GetHeader( wav ) );
    }

    @Test
    void StreamConverterTakesTheLoudestSamplesAsSigned() throws Exception
    {
        byte pcm[] = { 0x00, (byte) 0x80, (byte) 0xff, 0x7f }; // -32768, 32767
        InputStream ulaw = new Linear2UlawStreamConverter( new ByteArrayInputStream( pcm ), false );
        assertEquals( 0x02, ulaw.read() ); // 0x00 is trapped
        assertEquals( 0x80, ulaw.read() );
        assertEquals( -1, ulaw.read() );
    }

    static byte []With( int index, int value )
    {
        // The clone keeps SONG unchanged for the other tests.
        byte wav[] = SONG.clone();
        wav[index] = (byte) value;
        return wav;
    }

    public static byte []Resource( String name )
    {
        // A failure is rethrown unchecked, because the static fields that call this cannot throw
        // checked exceptions.
        try ( InputStream in = DecoderTest.class.getResourceAsStream( "/" + name ) )
        {
            return in.readAllBytes();
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }
}
