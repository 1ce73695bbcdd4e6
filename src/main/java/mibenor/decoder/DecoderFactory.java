/*
 * Checks that a byte array starts with a RIFF WAVE header whose 20-byte fmt chunk has '1' at byte
 * 20, walks the chunks to the data chunk, and returns a copy of every byte before that chunk's
 * payload. GetHeader prints any failure to standard error and returns null rather than throwing.
 * GetDecoder calls GetHeader without using its result and returns a new GSMDecoder built with
 * true, or null if an exception escapes.
 */
package mibenor.decoder;

import mibenor.util.MemUtil;

public class DecoderFactory
{
	public Decoder GetDecoder(byte data[])
	{
		GSMDecoder decoder = null;
		System.err.println( "GetDecoder()" );
		try
		{
			GetHeader(data);
			decoder = new GSMDecoder( true );
		}
		catch ( Exception exe )
		{
			System.err.println( "Exe: " + exe.toString() );
		}
		return decoder;
	}

	public byte []GetHeader(byte [] data)
		throws Exception
	{
		try
		{
			int length = data.length;

			/*
			 * Ensure the data follows the Microsoft WAV decoder standard.
			 */
			int riffSize, offset;
			
			if ( length < 20 )
				throw new Exception( "Not a valid RIFF header" );

			if ( 'R' != data[0] ||
			     'I' != data[1] ||
			     'F' != data[2] ||
			     'F' != data[3] )
			{
				throw new Exception( "Not a RIFF file" );
			}
			
			riffSize  = data[4];
			riffSize |= data[5] << 8;
			riffSize |= data[6] << 16;
			riffSize |= data[7] << 24;
			
			if ( 'W' != data[8] ||
			     'A' != data[9] ||
			     'V' != data[10] ||
			     'E' != data[11] )
			{
				throw new Exception( "Not a WAVE file" );
			}

			if ( 'f' != data[12] ||
			     'm' != data[13] ||
			     't' != data[14] ||
			     ' ' != data[15] )
			{
				throw new Exception(
					"format chunk not at expected position"
					);
			}

			// The fmt length is little-endian at bytes 16 to 19, and only 20 is accepted, so the
			// chunk after it starts at offset 40.
			int fmtLength  = data[16];
			fmtLength |= data[17] << 8;
			fmtLength |= data[18] << 16;
			fmtLength |= data[19] << 24;
			
			if ( 20 != fmtLength )
			{
				throw new Exception( "incompatible gsm format" );
			}

			if ( length < ( 20 + fmtLength ) )
			{
				throw new Exception( "corrupt gsm format chunk" );
			}

			if ( '1' != data[20] )
			{
				throw new Exception( "not gsm49 format" );
			}
			
			/*
			 * Find data chunk.  Should be at offset
			 * 20+fmtLength, but be prepared to scan through
			 * the wav file looking for it...
			 */
			offset = 20 + fmtLength;
			
			String chunk = "";
			int chunkSizeInt = fmtLength;

			// Each pass reads an 8-byte chunk head: a 4-character tag and a little-endian unsigned
			// size. It then steps past the chunk, and a non-data chunk whose size runs past the
			// array end stops the scan.
			while ( 0 != chunk.compareTo( "data" ) )
			{
				if ( length < ( offset + 8 ) )
				{
					throw new Exception( "data chunk not found" );
				}

				chunk = new String( data, offset, 4 );

				chunkSizeInt = data[offset+4] & 0xff;
				chunkSizeInt |= ( data[offset+4+1] & 0xff ) << 8;
				chunkSizeInt |= ( data[offset+4+2] & 0xff ) << 16;
				chunkSizeInt |= ( data[offset+4+3] & 0xff ) << 24;

				if ( 0 != chunk.compareTo( "data" ) &&
				     ( chunkSizeInt < 0 ||
				       chunkSizeInt > length - offset - 8 ) )
				{
					throw new Exception( "data chunk not found" );
				}

				offset += chunkSizeInt + 8;
			}
			
			if ( 0 != chunk.compareTo( "data" ) )
			{
				throw new Exception( "data chunk not found" );
			}

			// header ends where the data chunk's payload begins
			byte header[] = new byte[offset-chunkSizeInt];

			// offset now points just past the data payload, so subtracting its size gives where
			// the payload starts: a data chunk at 40 with size 1000 leaves offset 1048 and a
			// 48-byte header.
			MemUtil.memcpy( header, 0, data, 0, offset-chunkSizeInt );
			
			return header;
		}
		catch ( Exception e )
		{
			System.err.println( e.toString() );
		}

		return null;
	}

};
