/*
 * Buffers decoded audio between a network writer and a player, offering it as an InputStream of
 * bytes. Write, on the writer's thread, probes the first block for a header to choose a decoder,
 * then decodes each block into cache_, waiting while too much unplayed data is queued. read, on
 * the player's thread, finds the block holding position_, waits and signals the booster when
 * little data is ahead, and hands out one byte at a time. cache_ is both the block list and the
 * monitor both threads wait and notify on.
 */
package mibenor.audio;

import mibenor.decoder.Decoder;
import mibenor.decoder.DecoderFactory;
import mibenor.http.DataCache;
import mibenor.util.MemUtil;
import mibenor.util.StatusSink;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class AudioTrack extends InputStream implements DataCache
{
    /**
     * Water marks and positions are counted in decoded bytes.
     */
    private int lowwater_ = 16000;
    private int highwater_ = 1000000;
    /**
     * Offset of the next byte read returns, within the whole decoded stream.
     */
    private int position_ = 0;
    private int totalbytes_ = 0;
    /**
     * Stays -1 until the last block is written, then holds the stream's total length.
     */
    private int lastbyte_ = -1;
    private Decoder decoder_;

    /**
     * Decoded blocks in arrival order; they are kept, so any position can be located again from
     * block 0.
     */
    private final Vector cache_ = new Vector();

    private final byte[] header_ = new byte[48];

    private int nextreadblock_ = 0;
    private byte[] readdata_ = null;
    /**
     * Index into readdata_ of the next byte to return.
     */
    private int readblockpos_ = -1;
    private Decoder gsm_ = null;
    private StatusSink sink_ = null;
    private AudioPlayer receiver_ = null;
    private Booster booster_ = null;
    /**
     * Bytes the player has queued for output but not yet played, as reported by the player.
     */
    private int data_in_buffer_ = 0;

    private int blocksize_;
    
    public AudioTrack( int blocksize, StatusSink sink )
    {
        blocksize_ = blocksize;
        sink_ = sink;
    }

    public void SetReceiver( AudioPlayer receiver )
    {
        receiver_ = receiver;
    }
    
    public int BlockSize()
    {
        return blocksize_;
    }

    public void Write( byte[] data, boolean lastblock ) throws Exception
    {
        // Once anything has reported an error, incoming data is dropped.
        if( sink_.IsError() )
            return;

        byte[] decode_in = data;

        // Only the first block is probed for a header, and only if it has at least 48 bytes; a
        // shorter first block leaves gsm_ null and ends in the format error below.
        if( cache_.size() == 0 && data.length >= 48 )
            {
                DecoderFactory headerguess = new DecoderFactory();
                try
                    {
                        byte[] header = headerguess.GetHeader( data );
                        decode_in = new byte[ data.length - header.length ];
                        MemUtil.memcpy( decode_in, 0, data, header.length, data.length-header.length );
                        gsm_ = headerguess.GetDecoder( header );
                        gsm_.Reset();
                    }
                catch ( Exception e )
                    {
                        // no, we can't handle this format
                        if( sink_ != null )
                            {
                                sink_.UpdateStatus(5); // error
                                sink_.UpdateError(2); // format not supported
                            }
                        return;
                    }
            }

        if( gsm_ != null )
            {
                byte[] newdata = gsm_.Decode( decode_in );
                
                synchronized(cache_)
                    {
                        // The writer waits while more than highwater_ bytes lie ahead of the read
                        // position; notify in read lets it check again.
                        while ( totalbytes_ - position_ > highwater_ )
                            cache_.wait();

                        cache_.addElement( newdata );
                        totalbytes_ += newdata.length;
                        // lastbyte_ is what EndOfStream compares position_ with.
                        if( lastblock )
                            lastbyte_ = totalbytes_;

                        cache_.notify();
                    }
            }
        else
            {
                if( sink_ != null )
                    {
                        sink_.UpdateStatus(5); // error
                        sink_.UpdateError(2); // format not supported
                    }
            }
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream, on error or on interruption,
     * blocking until the data is present.
     */
    public int read() throws IOException
    {
        if( sink_.IsError() )
            return -1;

        int ret = -1;
        
        try
            {
                if( EndOfStream() )
                    {
                        // At end of stream the player is stopped, except when lastbyte_ is 0.
                        if( lastbyte_ != 0 &&
                            receiver_ != null )
                            receiver_.Stop();
                        
                        return -1;
                    }
                
                // A null readdata_ means the block is used up or reading has not begun, so the
                // block holding position_ is found again from block 0.
                if( readdata_ == null )
                    {
                        int pos = 0;
                        nextreadblock_ = 0;

                        if( sink_ != null )
                            sink_.UpdateStatus( 3 ); // loading

                        synchronized(cache_)
                            {
                                // With 1000-byte blocks and position_ 2500, pos runs 1000, 2000,
                                // 3000; the third block exceeds 2500, so readblockpos_ becomes
                                // 2500 - 2000 = 500.
                                while( pos <= position_ )
                                    {
                                        while( cache_.size() <= nextreadblock_ )
                                            {
                                                if( EndOfStream() )
                                                    {
                                                        if( receiver_ != null )
                                                            receiver_.Stop();
                                                        return -1;
                                                    }
                                                
                                                cache_.wait();
                                            }
                                        
                                        readdata_ = (byte[])cache_.elementAt( nextreadblock_ );
                                        nextreadblock_++;
                                        readblockpos_ = 0;
                                        
                                        int block_start = pos;
                                        pos += readdata_.length;
                                        if( pos > position_ )
                                            readblockpos_ = position_ - block_start;
                                    }
                                
                                cache_.notify();

                                // With lowwater_ 16000, total 20000 and position 10000, only 10000
                                // bytes lie ahead, so the booster is turned on and reading waits
                                // until the margin returns or the last block has arrived.
                                if( totalbytes_ - position_ < lowwater_ )
                                    {
                                        if( booster_ != null )
                                            booster_.Boost(true);
                                    }

                                while( totalbytes_ - position_ < lowwater_ )
                                    {
                                        if( EndOfStream() )
                                            {
                                                if( receiver_ != null )
                                                    receiver_.Stop();
                                                return -1;
                                            }
                                        
                                        if( lastbyte_ != -1 )
                                            break;

                                        cache_.wait();
                                    }

                                if( booster_ != null )
                                    booster_.Boost( false );

                                cache_.notify();

                            }   
                    }
            
                // Set on every byte, replacing the loading status set at each block change.
                if( sink_ != null )
                    sink_.UpdateStatus( 1 ); // playing

                ret = readdata_[readblockpos_];
            
                position_++;
                readblockpos_++;
                
                // Clearing the used block sends the next read through the lookup from block 0.
                if( readblockpos_ == readdata_.length )
                    readdata_ = null;
            }
        catch(Exception ex) 
            {   
                // Also reached when a player's Stop interrupts a wait here. The stream then ends
                // with -1, and the next read finds the block at position_ anew.
                System.err.println( ex.toString() );
                readdata_ = null;
                if( receiver_ != null )
                    receiver_.Stop();
                return -1;
            }

        // Masking keeps a data byte of 0xff from being read as -1, end of stream.
        return ( ret & 0xff );
    }

    public boolean EndOfStream()
    {
        // True only after the last block has arrived and reading has reached its end.
        return ( lastbyte_ != -1 && position_ >= lastbyte_ );
    }

    public int GetPosition()
    {
        if( EndOfStream() )
            return position_;

        // Bytes still queued in the player are not yet heard, e.g. position_ 32000 with 1600
        // queued reports 30400.
        return ( position_ - data_in_buffer_ ) ;
    }
    
    public void SetDataInBuffer( int bytes )
    {
        data_in_buffer_ = bytes;
    }
    
    public void SetPosition( int position )
    {
        // Only steers the next block lookup, as when set before the first read.
        position_ = position;
    }

    public void RewindBy( int bytes )
    {
        position_ -= bytes;
    }

    public int GetTotal()
    {
        return totalbytes_;
    }

    public void SetLowWater( int lowwater )
    {
        lowwater_ = lowwater;
    }

    public void SetHighWater( int highwater )
    {
        highwater_ = highwater;
    }
    
    public void SetBooster( Booster booster )
    {
        booster_ = booster;
    }
}
