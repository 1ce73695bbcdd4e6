/*
 * Plays an AudioTrack through sun.audio's shared player, which reads a Linear2UlawStreamConverter
 * wrapped around the track. This thread only starts that playback, then sleeps in one-second steps
 * until Stop clears run_ and interrupts it. After that it stops the stream and reports stopped
 * unless an error is set.
 */
package mibenor.audio.player;

import mibenor.audio.AudioPlayer;
import mibenor.audio.AudioTrack;
import mibenor.decoder.Linear2UlawStreamConverter;
import mibenor.util.StatusSink;

public class SunAudioPlayer extends Thread implements AudioPlayer
{
    public void SetSource( AudioTrack src )
    {
        src_ = src;
    }

    public void SetSink( StatusSink sink )
    {
        sink_ = sink;
    }

    public void run()
    {
        System.err.println( "SunAudioPlayer.run()" );

        Linear2UlawStreamConverter converter = new Linear2UlawStreamConverter( src_, false );

        sun.audio.AudioPlayer.player.start( converter );

        while( run_ )
            {
                try
                    {
                        // The loop ends only through Stop, which AudioTrack.read also calls at end
                        // of stream or on error.
                        sleep( 1000 );
                    }
                catch( Exception e )
                    {
                        // An interrupt from Stop lands here, and continue checks run_ again.
                        continue;
                    }
            }

        try
            {
                // Any failure while stopping is ignored, so the status update below still happens.
                sun.audio.AudioPlayer.player.stop( converter );
            }
        catch( Exception e )
            {
            }

        // The sink is null after Pause, so "pausing" stays in place, and an error is not
        // reported over.
        if( sink_ != null && !sink_.IsError() )
            sink_.UpdateStatus( 4 ); // stopped

        System.err.println( "SunAudioPlayer.run() ends at pos " + src_.GetPosition() );
    }

    public void Start()
    {
        // Set before the thread starts, so a Stop that comes before run still ends the wait.
        run_ = true;
        start();
    }

    public void Stop()
    {
        System.err.println( "SunAudioPlayer.Stop()" );
        run_ = false;
        try
            {
                interrupt();
            }
        catch( Exception e )
            {
                System.err.println(e.toString());
            }
    }


    /**
     * Volatile because Stop writes it from another thread while run reads it.
     */
    private volatile boolean run_ = false;
    private AudioTrack src_;
    private StatusSink sink_ = null;
}
