package mibenor.decoder;

/**
 * Implementations keep state between Decode calls; Reset returns them to the start.
 */
public interface Decoder
{
    /*
     * Unpacks a given block of bytes and returns the result.
     */
    abstract public byte []Decode(byte in[]) throws Exception;
    
    /*
     * Resets internal state of the decoder to the initial state.
     */
    abstract public void Reset();
    
};
