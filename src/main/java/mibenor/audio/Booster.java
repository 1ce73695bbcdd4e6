/*
 * AudioTrack calls Boost(true) when short of data, and Boost(false) afterwards.
 */
package mibenor.audio;

public interface Booster
{
    public void Boost( boolean onoff );    
}
