/*
 * Stand-in for sun.audio.AudioPlayer, the old JDK class that left the JDK in Java 9; this is not
 * the JDK's code. Each started stream, 8 kHz mono mu-law bytes, plays in a thread of its own
 * through a Java Sound SourceDataLine opened in ULAW format, until the stream ends or stop is
 * called with it.
 */
package sun.audio;

import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer
{
    public static final AudioPlayer player = new AudioPlayer();

    /**
     * The thread that plays each started stream.
     */
    private final Hashtable threads_ = new Hashtable();

    public void start( final InputStream in )
    {
        Thread thread = new Thread( "sun.audio.AudioPlayer" )
            {
                public void run()
                {
                    Play_( in );
                }
            };
        threads_.put( in, thread );
        thread.start();
    }

    /**
     * The interrupt wakes a thread that waits for data inside the stream.
     */
    public void stop( InputStream in )
    {
        Thread thread = (Thread) threads_.remove( in );
        if ( thread != null )
            thread.interrupt();
    }

    private void Play_( InputStream in )
    {
        try
        {
            AudioFormat format = new AudioFormat( AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false );
            SourceDataLine line = AudioSystem.getSourceDataLine( format );
            line.open( format );
            line.start();

            byte buffer[] = new byte[800];
            int n = 0;
            while ( threads_.containsKey( in ) && ( n = in.read( buffer ) ) != -1 )
                line.write( buffer, 0, n );

            if ( n == -1 )
                line.drain();
            line.close();
        }
        catch ( Exception e )
        {
            System.err.println( e.toString() );
        }
        threads_.remove( in );
    }
}
