import static mibenor.decoder.DecoderTest.Resource;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.applet.AppletStub;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mibenor.audio.AudioPlayer;
import mibenor.audio.AudioTrack;
import mibenor.decoder.Linear2UlawConverter;
import mibenor.http.HttpReader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the applet as a page does, against a test HTTP server on 127.0.0.1. Java Sound plays into
 * the stand-in device, which writes what is played to AUDIO_OUT.
 */
public class JavaAudioAppletTest
{
    static final byte SONG[] = Resource( "song.wav" ); // 3 s of GSM WAV made with sox
    static final byte PCM[] = Resource( "song.raw" ); // sox's decoding of it

    /** While not null, the server holds back the second half of song.wav until this is let go. */
    CountDownLatch hold_ = null;
    HttpServer server_;
    ExecutorService executor_ = Executors.newCachedThreadPool();
    JavaAudioApplet applet_;

    @BeforeEach
    void Serve() throws Exception
    {
        server_ = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server_.setExecutor( executor_ );
        server_.createContext( "/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte body[] = path.equals( "/song.wav" ) ? SONG : path.equals( "/pcm.wav" ) ? Resource( "pcm.wav" ) : null;
            if ( body == null )
            {
                exchange.sendResponseHeaders( 404, -1 );
                return;
            }
            exchange.sendResponseHeaders( 200, body.length );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                out.write( body, 0, body.length / 2 );
                out.flush();
                if ( hold_ != null )
                    hold_.await();
                out.write( body, body.length / 2, body.length - body.length / 2 );
            }
            catch ( InterruptedException e )
            {
            }
        } );
        server_.start();
    }

    @AfterEach
    void Leave() throws Exception
    {
        if ( hold_ != null )
            hold_.countDown();
        if ( applet_ != null )
            applet_.Stop();
        WaitForThreads();
        server_.stop( 0 );
        executor_.shutdownNow();
    }

    @Test
    void PlaysFromTheStartAndFromAnOffset() throws Exception
    {
        Applet();
        applet_.Play( Url( "song.wav" ), "0" );
        assertTrue( Until( () -> applet_.GetStatus().equals( "stopped" ), 10000 ) );
        WaitForThreads();
        assertArrayEquals( PCM, Played() );
        assertEquals( "3.0;3.0;stopped;;", applet_.GetAll() );

        applet_.Play( Url( "song.wav" ), "1" );
        assertTrue( Until( () -> applet_.GetStatus().equals( "stopped" ), 10000 ) );
        WaitForThreads();
        assertArrayEquals( Arrays.copyOfRange( PCM, 16000, PCM.length ), Played() );
    }

    @Test
    void PauseHoldsTheDownloadAtTheHighWaterMarkAndResumeGoesOn() throws Exception
    {
        hold_ = new CountDownLatch( 1 );
        Applet( "lowwater=0", "highwater=1" );
        applet_.Play( Url( "song.wav" ), "0" );
        // The first half is in, its two whole blocks decoded to 1.2 s, and played: the player waits
        // for the next block.
        assertTrue( Until( () -> applet_.GetOffsetTime().equals( "1.2" ) && applet_.GetBufferTime().equals( "1.2" ), 10000 ) );
        applet_.Pause();
        assertEquals( "pausing", applet_.GetStatus() );
        assertTrue( Until( () -> !Alive( thread -> thread instanceof AudioPlayer ), 10000 ) );
        double paused = Double.parseDouble( applet_.GetOffsetTime() );

        hold_.countDown();
        assertTrue( Until( () -> ReaderState() == Thread.State.WAITING, 10000 ) );
        double ahead = Double.parseDouble( applet_.GetBufferTime() ) - paused;
        assertTrue( ahead > 1.0 && ahead <= 1.0 + 10240 / 16000.0, "buffered ahead: " + ahead );

        // A Pause right after Resume stops the new player before it has begun.
        applet_.Resume();
        applet_.Pause();
        assertTrue( Until( () -> !Alive( thread -> thread instanceof AudioPlayer ), 10000 ) );
        assertEquals( "pausing;0", applet_.GetStatus() + ";" + Played().length );

        applet_.Resume();
        assertTrue( Until( () -> applet_.GetStatus().equals( "stopped" ), 10000 ) );
        WaitForThreads();
        assertArrayEquals( Arrays.copyOfRange( PCM, (int) ( paused * 16000 ), PCM.length ), Played() );
    }

    @Test
    void StopEndsTheDownloadAndResumeThenDoesNothing() throws Exception
    {
        Applet( "lowwater=0", "maxbandwidth=4000" );
        applet_.Play( Url( "song.wav" ), "0" );
        assertTrue( Until( () -> Double.parseDouble( applet_.GetBufferTime() ) > 0, 10000 ) );
        applet_.Stop();
        assertEquals( "0.0;0.0;stopped;;", applet_.GetAll() );
        applet_.Resume();
        assertEquals( "0.0;0.0;stopped;;", applet_.GetAll() );
        // At 500 bytes a second the whole file would take ten.
        assertTrue( Until( () -> ReaderState() == null, 3000 ) );
    }

    @Test
    void ReportsAMissingFileAndAnUnsupportedFormat() throws Exception
    {
        Applet();
        // A URL that does not parse fails before the player reads, so the player ends at once.
        for ( String url : new String[] { Url( "missing.wav" ), "nowhere" } )
        {
            applet_.Play( url, "0" );
            assertTrue( Until( () -> applet_.GetStatus().equals( "error" ), 10000 ) );
            // A player that read after the error ends, and its ending does not report over it.
            Until( () -> !Alive( thread -> thread instanceof AudioPlayer ), 2000 );
            assertEquals( "error;missing audio file", applet_.GetStatus() + ";" + applet_.GetError() );
        }

        applet_.Play( Url( "pcm.wav" ), "0" );
        assertTrue( Until( () -> applet_.GetStatus().equals( "error" ), 10000 ) );
        assertEquals( "audio file format not supported", applet_.GetError() );
    }

    @Test
    void InitRaisesTheHighWaterMarkToTheLowOne() throws Exception
    {
        Applet( "lowwater=2", "highwater=1" );
        applet_.Play( Url( "song.wav" ), "0" );
        assertTrue( Until( () -> applet_.GetStatus().equals( "stopped" ), 10000 ) );
    }

    @Test
    void ThrottlesTheDownloadToTheBandwidth() throws Exception
    {
        Applet( "lowwater=0", "maxbandwidth=4000" );
        long start = System.currentTimeMillis();
        applet_.Play( Url( "song.wav" ), "0" );
        Thread.sleep( 2000 );
        double seconds = ( System.currentTimeMillis() - start ) / 1000.0;
        // What 500 bytes a second allow, plus the first unthrottled 512 and the block being
        // filled, in GSM bytes of 1625 a second of audio.
        double bound = ( 512 + 1024 + 500 * seconds ) / 1625;
        double buffered = Double.parseDouble( applet_.GetBufferTime() );
        assertTrue( buffered <= bound && buffered < 3.0, "buffered " + buffered + " s after " + seconds + " s" );
    }

    @Test
    void BoostsTheDownloadBelowTheLowWaterMark() throws Exception
    {
        // At 250 bytes a second the file takes twenty seconds unboosted.
        Applet( "lowwater=10", "maxbandwidth=2000" );
        applet_.Play( Url( "song.wav" ), "0" );
        assertTrue( Until( () -> applet_.GetStatus().equals( "stopped" ), 12000 ) );
    }

    @Test
    void PlaysMuLawThroughTheOldVmPlayer() throws Exception
    {
        String version = System.getProperty( "java.version" );
        System.setProperty( "java.version", "1.2.2" );
        try
        {
            Applet();
            applet_.Play( Url( "song.wav" ), "0" );
            assertTrue( Until( () -> applet_.GetStatus().equals( "stopped" ), 10000 ) );
            WaitForThreads();

            Linear2UlawConverter ulaw = new Linear2UlawConverter();
            byte expected[] = new byte[ PCM.length / 2 ];
            for ( int i = 0; i < expected.length; i++ )
                expected[i] = ulaw.convert( (short) ( ( PCM[2 * i] & 0xff ) | ( PCM[2 * i + 1] << 8 ) ) );
            assertArrayEquals( expected, Played() );

            // A Stop right after Play ends the player before it has begun.
            applet_.Play( Url( "song.wav" ), "0" );
            applet_.Stop();
            WaitForThreads();
        }
        finally
        {
            System.setProperty( "java.version", version );
        }
    }

    @Test
    void DownloadsWithoutAStatusSink() throws Exception
    {
        AudioTrack track = new AudioTrack( 1024, new StatusLogic() );
        HttpReader reader = new HttpReader( 8000, null );
        reader.SetCache( track );
        reader.SetUrl( Url( "song.wav" ) );
        reader.run();
        assertEquals( PCM.length, track.GetTotal() );
    }

    void Applet( String... params )
    {
        Map<String, String> values = new HashMap<>();
        for ( String param : params )
            values.put( param.split( "=" )[0], param.split( "=" )[1] );
        applet_ = new JavaAudioApplet();
        applet_.setStub( (AppletStub) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { AppletStub.class },
            ( proxy, method, args ) -> method.getName().equals( "getParameter" ) ? values.get( args[0] ) : null ) );
        applet_.init();
    }

    String Url( String name )
    {
        return "http://127.0.0.1:" + server_.getAddress().getPort() + "/" + name;
    }

    static byte []Played() throws Exception
    {
        return Files.readAllBytes( Paths.get( System.getenv( "AUDIO_OUT" ) ) );
    }

    /** The state of the download thread, or null when there is none. */
    static Thread.State ReaderState()
    {
        for ( Thread thread : Thread.getAllStackTraces().keySet() )
            if ( thread.getName().equals( "class HttpReader" ) )
                return thread.getState();
        return null;
    }

    /** Whether the condition holds within the time given. */
    static boolean Until( BooleanSupplier condition, long millis ) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while ( !condition.getAsBoolean() )
        {
            if ( System.currentTimeMillis() > end )
                return false;
            Thread.sleep( 20 );
        }
        return true;
    }

    static boolean Alive( Predicate<Thread> which )
    {
        return Thread.getAllStackTraces().keySet().stream().anyMatch( which );
    }

    /** Waits until the players, the download and the old VM's line are done. */
    static void WaitForThreads() throws InterruptedException
    {
        assertTrue( Until( () -> !Alive( thread -> thread instanceof AudioPlayer
            || thread.getName().matches( "class HttpReader|sun.audio.AudioPlayer" ) ), 10000 ) );
    }
}
