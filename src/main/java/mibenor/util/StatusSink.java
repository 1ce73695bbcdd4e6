package mibenor.util;

public interface StatusSink 
{
	/*
	 * Reports the current stream status
	 */
    public void UpdateStatus(int status);
    public void UpdateError(int error);
    /**
     * HttpReader checks this before each block and stops reading once it is true.
     */
    public boolean IsError();
};
