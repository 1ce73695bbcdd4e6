package mibenor.http;

public interface DataCache 
{
	/*
	 * Hands a filled buffer to the cache; lastBuffer is set
	 * when no more data will follow.
	 */
	public void Write( byte data[], boolean lastBuffer )
		throws Exception;
	/**
	 * HttpReader allocates and fills a buffer of this many bytes per Write.
	 */
	public int BlockSize();
};
