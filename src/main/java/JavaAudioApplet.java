import mibenor.audio.AudioPlayer;
import mibenor.audio.AudioPlayerFactory;
import mibenor.audio.AudioTrack;
import mibenor.http.HttpReader;

import java.applet.Applet;

/**
 * An applet that reads audio data via an HTTP connection and
 * plays it through an AudioPlayer.
 */
public class JavaAudioApplet extends Applet
{
    /**
     * Reads the applet parameters.
     *
     * See <a href="HttpReader.html">HttpReader</a>,  
     * <a href="AudioPlayer.html">AudioPlayer</a>, and 
     * its subclasses <a href="SunAudioPlayer.html">SunAudioPlayer</a>,
     * and <a href="JDK13AudioPlayer.html">JDK13AudioPlayer</a>.
     * <br>
     * The following parameters are supported:
     *<ul>
     * <li>lowwater: the low water mark for playing, in seconds; when the buffer is below this value, the player will be blocked to wait for more data
     * <li>highwater: the high water mark for caching, in seconds; when the buffer is above this value, the HTTP client will be blocked from reading further data
     * <li>maxbandwidth: 8bit sample per second, default 8000
     *</ul>
     */
    public void init() 
    {

        // Each water mark is given in seconds and stored in bytes of decoded audio: "1.5" becomes
        // 1.5 * 16000 = 24000. A value that is not a number throws NumberFormatException out of
        // init.
        String s;
        if( ( s = getParameter("lowwater") ) != null )
            lowwater_ = (int)( Float.valueOf(s).floatValue() * bps_ );
        
        if( ( s = getParameter("highwater") ) != null )
            highwater_ = (int)( Float.valueOf(s).floatValue() * bps_ );
        
        // Integer.parseInt accepts only whole numbers, so "8000.5" throws.
        if( ( s = getParameter("maxbandwidth") ) != null )
            SetBandwidth( s );

        // Keeps highwater >= lowwater. Otherwise the reader could wait for more buffered bytes
        // than the writer is allowed to hold.
        if( lowwater_ > highwater_ )
            highwater_ = lowwater_;
    }
    
    /** 
     * start to play 
     *
     * @param url the network connection url
     * @param start the starting position, in seconds 
     */ 
    public void Play(String url, String start)
    {
        // Ends any previous reader and player threads before their fields are replaced.
        Stop();

        audio_track_ = new AudioTrack( blocksize_, status_logic_ );
        http_reader_ = new HttpReader( bandwidth_, status_logic_ );
        
        player_ = AudioPlayerFactory.createAudioPlayer();

        if( player_ == null )
            {
                status_logic_.UpdateStatus( 5 ); // error
                status_logic_.UpdateError( 3 ); // missing audio player
                return;
            }

        // Converts the start time from seconds to a byte offset: "2.5" becomes 40000.
        int init_pos = (int)( Float.valueOf(start).floatValue() * bps_ );
        
        // Rounds up to an even offset, so two-byte samples start on a sample boundary.
        if( init_pos % 2 != 0 ) 
            init_pos++;

        // All links are made before either thread starts, so neither thread sees a half-wired
        // track.
        audio_track_.SetPosition( init_pos );
        audio_track_.SetReceiver(player_);
        audio_track_.SetLowWater(lowwater_);
        audio_track_.SetHighWater(highwater_);
        audio_track_.SetBooster(http_reader_);
        http_reader_.SetCache( audio_track_ );
        http_reader_.SetUrl(url);
        player_.SetSource( audio_track_ );
        player_.SetSink( status_logic_ );

        // Status 0 reads as "empty" until the track reports loading or playing.
        status_logic_.UpdateStatus( 0 );
        
        // The reader starts first, so data is already arriving when the player blocks in read.
        http_reader_.start();
        player_.Start();
    }
    
    /** pause playing.
     */
    public void Pause()
    {
        if( player_ != null )
            {
                // The sink is detached first, so the stopping player's final "stopped" update
                // cannot overwrite "pausing".
                player_.SetSink( null );
                player_.Stop();
                // The HTTP reader keeps running while paused, and fills the track up to the high
                // water mark.
                player_ = null;
                status_logic_.UpdateStatus( 2 ); // pausing
                
            }
    }
    
    /** resume from pause with a new player, unless the track has ended.
     */
    public void Resume() 
    {
        // After Stop the track is null, so Resume does nothing and Play must be used.
        if( audio_track_ != null &&
            !audio_track_.EndOfStream() )
            {
                // A fresh player is built, because a thread that has run cannot be started again.
                Pause();

                player_ = AudioPlayerFactory.createAudioPlayer();
                
                if( player_ == null )
                    {
                        status_logic_.UpdateStatus( 5 ); // error
                        status_logic_.UpdateError( 3 ); // missing audio player
                        return;
                    }

                audio_track_.SetReceiver(player_);
                player_.SetSource( audio_track_ );
                player_.SetSink( status_logic_ );
                player_.Start();
            }
    }
    
    /** stop, terminating all threads. To play again, Play constructs a completely new AudioTrack.
     */
    public void Stop()
    {
        if( http_reader_ != null )
            {
                http_reader_.stop();
                http_reader_ = null;
            }

        if( player_ != null )
            {
                player_.Stop();
                player_ = null;
            }

        audio_track_ = null;
        status_logic_.UpdateStatus( 4 ); // stopped
    }

    /** get the offset of playing, in seconds
     * @return seconds as a string representation of double
     */
    public String GetOffsetTime()
    {
        double time = 0;
        if( audio_track_ != null )
            time = audio_track_.GetPosition();
        
        // Bytes to seconds: 40000 / 16000 gives "2.5".
        return String.valueOf( time / bps_ );
    }

    /** total time of audio data received so far, in seconds
     * @return seconds as a string representation of double
     */
    public String GetBufferTime()
    {
        double total = 0;
        if( audio_track_ != null )
            total = audio_track_.GetTotal();
        
        return String.valueOf( total / bps_ );
    }

    /** get current status
     * @return empty, playing, pausing, loading, stopped, error
     */
    public String GetStatus()
    {
        return status_logic_.GetStatus();
    }

    /** get current error
     * @return errors
     */
    public String GetError()
    {
        return status_logic_.GetError();
    }

    /** get control information
     * @return GetOffsetTime(), GetBufferTime(), GetStatus() and GetError(), each followed by ";"
     */
    public String GetAll()
    {
        return GetOffsetTime()+";"+GetBufferTime()+";"+GetStatus()+";"+GetError()+";";
    }

    /** set block size
     */
    public void SetBlockSize( String s )
    {
        // Affects only tracks created by later calls to Play.
        blocksize_ = Integer.parseInt( s );
    }
    
    /** set bandwidth
     */
    public void SetBandwidth( String s )
    {
        bandwidth_ = Integer.parseInt( s );
    }


    private int blocksize_ = 1024;
    private int bandwidth_ = 8000;

    /**
     * Water marks are byte counts; 16000 is one second of audio.
     */
    private int lowwater_ = 16000;
    private int highwater_ = 1000000;
    /**
     * 16000 bytes per second: 8000 samples of two bytes each, as JDK13AudioPlayer opens its line.
     */
    private final double bps_ = 8 * 2000.0;
    private AudioPlayer player_ = null;
    private HttpReader http_reader_ = null;
    private AudioTrack audio_track_ = null;
    private StatusLogic status_logic_ = new StatusLogic();

}
