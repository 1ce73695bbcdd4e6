/*
 * Picks an AudioPlayer implementation by the running VM's version and creates it by class name,
 * returning null when that fails.
 */
package mibenor.audio;

public class AudioPlayerFactory 
{
    public static AudioPlayer createAudioPlayer()
    {
        AudioPlayer ret = null;

        String version = "";

        try
            {
                version = System.getProperty( "java.version" );
            } 
        catch( Exception ex ) 
            {
                // A null version selects the older player below.
                version = null;
            }

        if( version != null && version.length() >= 3 )
            {
                // Only the first three characters are compared, e.g. "1.8.0_292" gives 1.8, which
                // is at least 1.3 and picks JDK13AudioPlayer, while "1.2.2" gives 1.2 and picks
                // SunAudioPlayer.
                version = version.substring( 0, 3 );
                System.err.println( "VM Version: " + version );
            }


        String class_name;
        
        if( version != null && Double.valueOf( version ).doubleValue() >= 1.3 )
            class_name = "mibenor.audio.player.JDK13AudioPlayer";
        else
            class_name = "mibenor.audio.player.SunAudioPlayer";

        try
            {
                // Any failure, such as a missing class or a failed constructor, is printed, and
                // null is returned.
                ret = (AudioPlayer)(Class.forName( class_name ).newInstance());
            }
        catch( Exception ex )
            {
                System.err.println( ex.toString() );
            }

        return ret;
    }
}
