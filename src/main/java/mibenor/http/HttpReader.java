/*
 * Worker thread that streams a URL into a DataCache: run opens the connection through a
 * ThrottledInputStream capped at the given bandwidth, fills blocks of the cache's BlockSize and
 * passes each to Write, marking the last one. SetUrl and SetCache must be called before start, and
 * Boost toggles the throttle while running. A failed open reports status 5 and error 1 to the sink
 * and skips the loop.
 */
package mibenor.http;

import mibenor.audio.Booster;
import mibenor.util.StatusSink;
import mibenor.util.Stoppable;
import mibenor.util.ThrottledInputStream;

import java.net.URL;

public class HttpReader extends Stoppable implements Booster
{
    public HttpReader( int bandwidth, StatusSink sink )
	{
		super( "class HttpReader" );
		bandwidth_ = bandwidth;
		sink_ = sink;
	}
	
	public void run()
	{
		System.err.println( "HttpReader.run()" );
	
		run_ = true;

		try
		{
            in_ = new ThrottledInputStream(url_.openConnection().getInputStream(), bandwidth_, false);
        }
		catch ( Exception e )
		{
			System.err.println( e.toString() );
			run_ = false;
			if ( sink_ != null )
			{
				sink_.UpdateStatus( 5 );
				sink_.UpdateError( 1 );
			}
		}
			
		if ( null == cache_ )
		{
			run_ = false;
		}
		
		// The loop also ends when the sink, if there is one, reports an error.
		while ( run_ && ( null == sink_ || false == sink_.IsError() ) )
		{
            try
			{
				int inLen, i=0;
				inLen = cache_.BlockSize();
				byte b[] = new byte[inLen];

				while ( i < inLen && run_ )
				{
					int n = in_.read( b, i, inLen-i );
					
					if ( -1 == n )  
					{
						run_ = false;
					}
					else i += n;
				}

				// A short final block is trimmed: with BlockSize 4096 and 1000 bytes left, Write
				// gets a 1000-byte array.
				if ( i < inLen )
				{
				    byte newb[] = new byte[i];
				    for ( int j=0; j < i; j++ )
				        newb[j] = b[j];
				    b = newb;
				}

				cache_.Write( b, false == run_ );
				// A queued Stop clears run_ here, once the block is handed on.
				processCommands_( NONBLOCKING );
			} catch ( Exception e )
			{
				// Any read or Write failure ends the loop, and the stream is still closed below.
				run_ = false;
			}
		}
		if ( null != in_ )
		{
			try
            {
                in_.close();
            }
            catch ( Exception e )
			{
				System.err.println( e.toString() );
			}
            in_ = null;
		}
		System.err.println( "HttpReader.run() ends" );
	}

	public void SetCache( DataCache cache )
	{
		cache_ = cache;
	}
	
	public void SetUrl( String url )
	{
		try
		{
			url_ = new URL( url );
		}
		catch ( Exception e )
		{
			System.err.println(e.toString());
		}
	}
	
	public void Boost( boolean boost )
    {
        // in_ is null before the connection opens and after close, so a boost then has no effect.
        if ( in_ != null )
            in_.boost( boost );
    }

    private int bandwidth_;
	private URL url_;
	private ThrottledInputStream in_;
	private StatusSink sink_;
	private DataCache cache_ = null;
};
