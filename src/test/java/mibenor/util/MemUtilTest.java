/*
 * Checks that ints turned into bytes and back come out unchanged, at 32 and 16 bits, using bytes
 * with the high bit set. Because -2 returns as -2, the 16-bit read is sign-extended.
 */
package mibenor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

public class MemUtilTest
{
    @Test
    void BytesToLongsAndShortsInvertLongsAndShortsToBytes()
    {
        int longs[] = { 255, 0x8080, 0x12ff80ff, -2 };
        assertArrayEquals( longs, MemUtil.bytesToLongs( MemUtil.longsToBytes( longs ) ) );
        int shorts[] = { 0x7f80, 0xff, -2 };
        assertArrayEquals( shorts, MemUtil.bytesToShorts( MemUtil.shortsToBytes( shorts ) ) );
    }
}
