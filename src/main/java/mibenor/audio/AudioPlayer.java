package mibenor.audio;

import mibenor.util.StatusSink;

/**
 * Implementations are created by class name in AudioPlayerFactory, so each needs a public
 * no-argument constructor.
 */
public interface AudioPlayer
{
    /**
     * feed this player with data from this source
     */
    public void SetSource( AudioTrack src );

    /**
     * update play status to this sink
     */
    public void SetSink( StatusSink sink );
    
    /**
     * start playing the source
     */
    public void Start();

    /**
     * stop the audio player
     */
    public void Stop();

}
