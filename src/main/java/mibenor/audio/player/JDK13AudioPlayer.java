/*
 * Plays an AudioTrack on its own thread through a javax.sound SourceDataLine. Start launches run,
 * which opens the line and copies 80-byte chunks from the track into it, and after each step it
 * tells the track how many bytes the line still holds, for position reporting. Stop clears the
 * loop flag and interrupts the thread, which may be sleeping or waiting inside the track's read.
 * run then closes the line and reports stopped unless an error is set.
 */
package mibenor.audio.player;

import mibenor.audio.AudioPlayer;
import mibenor.audio.AudioTrack;
import mibenor.util.StatusSink;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class JDK13AudioPlayer extends Thread implements AudioPlayer
{
    public void SetSource( AudioTrack src )
    {
        src_ = src;
    }

    public void SetSink( StatusSink sink )
    {
        sink_ = sink;
    }
    
    public void Start()
    {
        // Set before the thread starts, so a Stop that comes before run still ends the loop.
        run_ = true;
        start();
    }

    public void run()
    {
        System.err.println( "JDK13AudioPlayer.run()" );
        // If no line can be opened, setFormat throws and the thread ends here.
        setFormat();

        sourceLine_.start();

        int bufferedMillis;

        while( run_ )
            {
                byte[] buff = new byte[buff_len_];

                try
                    {
                        // Bytes written to the line but not yet played.
                        int bufferedCount = sourceLine_.getBufferSize() - sourceLine_.available();
                        src_.SetDataInBuffer(bufferedCount);

                        // Only write when the line has room for a whole chunk.
                        if( sourceLine_.available() > buff_len_ )
                            {                      
                                // AudioTrack inherits InputStream's array read, which calls read()
                                // byte by byte, so a count below 80 means the track ended, failed
                                // or was interrupted.
                                int actualRead = src_.read( buff, 0, buff_len_ );
                            
                                if( actualRead > 0 )
                                    sourceLine_.write( buff, 0, actualRead );
                            
                                // drain lets the queued audio finish before the line is closed.
                                if ( actualRead < buff_len_ ||
                                     src_.EndOfStream() )
                                    {
                                        run_ = false;
                                        sourceLine_.drain();
                                    }
                            }

                        bufferedCount = sourceLine_.getBufferSize() - sourceLine_.available();
                        src_.SetDataInBuffer(bufferedCount);

                        // At 8000 two-byte samples per second, 16 bytes are one millisecond, so
                        // 3200 bytes give 200 ms.
                        bufferedMillis = bufferedCount / 16; // assume 16 bit

                        // With more than 200 ms queued, the thread sleeps a fortieth of it, e.g.
                        // 10 ms for 400 ms.
                        if( bufferedMillis > 200 )
                            sleep( bufferedMillis / 40 );

                        src_.SetDataInBuffer( sourceLine_.getBufferSize() - sourceLine_.available() );
                    }
                catch( Exception ex ) 
                    {
                        // An interrupt from Stop during sleep lands here, and the loop then sees
                        // run_ false.
                        System.err.println( ex.toString() );
                    }
            }

        // With nothing buffered, GetPosition reports position_ as it is.
        src_.SetDataInBuffer(0);
        sourceLine_.stop();
        sourceLine_.close();
        sourceLine_ = null;

        // The sink is null after Pause, so "pausing" stays in place, and an error is not
        // reported over.
        if( sink_ != null && !sink_.IsError() )
            sink_.UpdateStatus( 4 ); // stopped

        System.err.println( "JDK13AudioPlayer.run() ends at pos " + src_.GetPosition() );
    }

    public void Stop()
    {
        System.err.println( "JDK13AudioPlayer.Stop()" );
        run_ = false;
        try
            {
                interrupt();
            } 
        catch( Exception ex ) 
            {
            }
    }

    private void setFormat()
    {
        try
            {
                // 8000 Hz, 16-bit, mono, signed, little-endian; the bytes-per-millisecond figure
                // in run relies on it.
                AudioFormat format = new AudioFormat( 8000.0f, 16, 1, true, false );

                DataLine.Info info = new DataLine.Info( SourceDataLine.class, format );
                sourceLine_ =( SourceDataLine ) AudioSystem.getLine( info );
                sourceLine_.open( format );
            } 
        catch( Exception e )
            {
                throw new IllegalArgumentException( "Bad AudioFormat: " + e );        
            } 
    }
    
    private SourceDataLine sourceLine_;

    /**
     * Volatile because Stop writes it from another thread while run reads it.
     */
    private volatile boolean run_ = false;

    private AudioTrack src_;
    private StatusSink sink_ = null;
    /**
     * 40 samples, 5 ms of audio.
     */
    private final int buff_len_ = 80;
}
