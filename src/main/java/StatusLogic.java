/*
 * Keeps the current playback status and error as integer codes and turns them into the strings the
 * applet reports. The track and the players write codes through StatusSink, and the applet reads
 * the text.
 */
import mibenor.util.StatusSink;

public class StatusLogic implements StatusSink
{
    public void UpdateStatus( int status )
    {
        // Every status change clears the error, so status 5 must be set before the error code, as
        // in UpdateStatus(5) then UpdateError(2); the reverse order would leave no error text.
        error_ = 0;
        status_ = status;
    }

    public void UpdateError( int error )
    {
        error_ = error;
    }

    public String GetStatus()
    {
        // Codes other than 1 to 5, including the initial 0, read as "empty".
        String ret = "empty";

        if( status_ == 1 )
            ret = "playing";
        else if( status_ == 2 )
            ret = "pausing";
        else if( status_ == 3 )
            ret = "loading";
        else if( status_ == 4 )
            ret = "stopped";
        else if( status_ == 5 )
            ret = "error";

        return ret;
    }


    public String GetError()
    {
        // Codes outside 1 to 3, including the 0 left by any status change, give an empty string.
        String ret = "";

        if( error_ == 1 )
            ret = "missing audio file";
        else if( error_ == 2 )
            ret = "audio file format not supported";
        else if( error_ == 3 )
            ret = "missing audio player";
            
        return ret;
    }


    public boolean IsError()
    {
        return ( status_ == 5 ) ;
    }

    private int status_ = 0;
    private int error_ = 0;
}
