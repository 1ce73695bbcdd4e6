/*
 * Static helpers for arrays in the style of C memory routines: little-endian packing between int
 * and byte arrays, element-by-element copy, fill and compare with optional offsets, and unsigned
 * 32-bit arithmetic done by widening to long. Each shorter copy, fill or compare overload fills in
 * offset 0 or the full length and calls the longest form of that name, which does the work and,
 * for copy and fill, returns the destination array.
 */
package mibenor.util;

public class MemUtil
{

    /**
     * Writes each int as four bytes, least significant first: 0x01020304 becomes 04 03 02 01, and
     * the output is four times as long.
     */
    public static byte[] longsToBytes(int l[])
    {
        byte b[] = new byte[4*l.length];
        for (int i=0; i < l.length; i++)
        {
            b[4*i + 0] = (byte) ((l[i] >> 0) & 0xff);
            b[4*i + 1] = (byte) ((l[i] >> 8) & 0xff);
            b[4*i + 2] = (byte) ((l[i] >> 16) & 0xff);
            b[4*i + 3] = (byte) ((l[i] >> 24) & 0xff);
        }
        return b;
    }

    /**
     * Reads each group of four bytes least significant first, leaving 1 to 3 trailing bytes
     * unused; the top byte needs no mask because shifting by 24 pushes its sign bits out.
     */
    public static int[] bytesToLongs(byte b[])
    {
        int l[] = new int[b.length/4];
        for (int i=0; i < l.length; i++)
        {
            l[i] = (b[4*i + 0] & 0xff) << 0;
            l[i] |= (b[4*i + 1] & 0xff) << 8;
            l[i] |= (b[4*i + 2] & 0xff) << 16;
            l[i] |= b[4*i + 3] << 24;
        }
        return l;
    }

    /**
     * Keeps only the low 16 bits of each int, low byte first: 0x12345 gives 45 23.
     */
    public static byte[] shortsToBytes(int l[])
    {
        byte b[] = new byte[2*l.length];
        for (int i=0; i < l.length; i++)
        {
            b[2*i + 0] = (byte) ((l[i] >> 0) & 0xff);
            b[2*i + 1] = (byte) ((l[i] >> 8) & 0xff);
        }
        return b;
    }

    public static byte[] shortsToBytes(short l[])
    {
        byte b[] = new byte[2*l.length];
        for (int i=0; i < l.length; i++)
        {
            b[2*i + 0] = (byte) ((l[i] >> 0) & 0xff);
            b[2*i + 1] = (byte) ((l[i] >> 8) & 0xff);
        }
        return b;
    }

    /**
     * Joins byte pairs low byte first; the high byte is not masked, so results are signed, and
     * bytes ff ff give -1. An odd trailing byte is ignored.
     */
    public static int[] bytesToShorts(byte b[])
    {
        int l[] = new int[b.length/2];
        for (int i=0; i < l.length; i++)
        {
            l[i] = (b[2*i + 0] & 0xff) << 0;
            l[i] |= b[2*i + 1] << 8;
        }
        return l;
    }

    public static byte[] memcpy(byte dst[], byte src[], int num)
        throws IndexOutOfBoundsException
    {
        return memcpy(dst, 0, src, num);
    }

    public static int[] memcpy(int dst[], int src[], int num)
        throws IndexOutOfBoundsException
    {
        return memcpy(dst, 0, src, num);
    }

    public static long[] memcpy(long dst[], long src[], int num)
        throws IndexOutOfBoundsException
    {
        return memcpy(dst, 0, src, num);
    }

    public static byte[] memcpy(byte dst[], int idst, byte src[], int num)
        throws IndexOutOfBoundsException
    {
        return memcpy(dst, idst, src, 0, num);
    }

    public static int[] memcpy(int dst[], int idst, int src[], int num)
        throws IndexOutOfBoundsException
    {
        return memcpy(dst, idst, src, 0, num);
    }

    public static long[] memcpy(long dst[], int idst, long src[], int num)
        throws IndexOutOfBoundsException
    {
        return memcpy(dst, idst, src, 0, num);
    }

    public static byte[] memcpy(byte dst[], byte src[], int isrc, int num)
        throws IndexOutOfBoundsException
    {
        return memcpy(dst, 0, src, isrc, num);
    }

    public static int[] memcpy(int dst[], int src[], int isrc, int num)
        throws IndexOutOfBoundsException
    {
        return memcpy(dst, 0, src, isrc, num);
    }

    public static long[] memcpy(long dst[], long src[], int isrc, int num)
        throws IndexOutOfBoundsException
    {
        return memcpy(dst, 0, src, isrc, num);
    }

    /**
     * Copies from the first element to the last, so with one array as both dst and src it matches
     * System.arraycopy only when idst is at most isrc. An index past either end throws after the
     * earlier elements are written, and num of zero or less copies nothing.
     */
    public static byte[] memcpy(
      byte dst[], int idst,
      byte src[], int isrc, int num)
        throws IndexOutOfBoundsException
    {
        for (int i=0; i < num; i++)
            dst[i+idst] = src[i+isrc];
        return dst;
    }

    public static int[] memcpy(
      int dst[], int idst,
      int src[], int isrc, int num)
        throws IndexOutOfBoundsException
    {
        for (int i=0; i < num; i++)
            dst[i+idst] = src[i+isrc];
        return dst;
    }

    public static long[] memcpy(
      long dst[], int idst,
      long src[], int isrc, int num)
        throws IndexOutOfBoundsException
    {
        for (int i=0; i < num; i++)
            dst[i+idst] = src[i+isrc];
        return dst;
    }

    public static byte[] memset(byte dst[], byte val, int num)
        throws IndexOutOfBoundsException
    {
        return memset(dst, 0, val, num);
    }

    public static int[] memset(int dst[], int val, int num)
        throws IndexOutOfBoundsException
    {
        return memset(dst, 0, val, num);
    }

    public static long[] memset(long dst[], long val, int num)
        throws IndexOutOfBoundsException
    {
        return memset(dst, 0, val, num);
    }

    /**
     * Fills num elements from idst; as with memcpy, a range past the end throws after the elements
     * before it are set.
     */
    public static byte[] memset(byte dst[], int idst, byte val, int num)
        throws IndexOutOfBoundsException
    {
        for (int i=0; i < num; i++)
            dst[i+idst] = val;
        return dst;
    }

    public static int[] memset(int dst[], int idst, int val, int num)
        throws IndexOutOfBoundsException
    {
        for (int i=0; i < num; i++)
            dst[i+idst] = val;
        return dst;
    }

    public static long[] memset(long dst[], int idst, long val, int num)
        throws IndexOutOfBoundsException
    {
        for (int i=0; i < num; i++)
            dst[i+idst] = val;
        return dst;
    }

    /**
     * Compares the whole length of a, so b must be at least as long.
     */
    public static int memcmp(byte a[], byte b[])
        throws IndexOutOfBoundsException
    {
        return memcmp(a, b, 0, a.length);
    }

    public static int memcmp(int a[], int b[])
        throws IndexOutOfBoundsException
    {
        return memcmp(a, b, 0, a.length);
    }

    public static int memcmp(long a[], long b[])
        throws IndexOutOfBoundsException
    {
        return memcmp(a, b, 0, a.length);
    }

    public static int memcmp(byte a[], byte b[], int num)
        throws IndexOutOfBoundsException
    {
        return memcmp(a, b, 0, num);
    }

    public static int memcmp(int a[], int b[], int num)
        throws IndexOutOfBoundsException
    {
        return memcmp(a, b, 0, num);
    }

    public static int memcmp(long a[], long b[], int num)
        throws IndexOutOfBoundsException
    {
        return memcmp(a, b, 0, num);
    }

    /**
     * Both arrays are read at the same offsets starting at inow; the first differing element
     * decides by signed comparison, so byte 0x80 sorts below 0x01 and gives -1.
     */
    public static int memcmp(byte a[], byte b[], int inow, int num)
        throws IndexOutOfBoundsException
    {
        for (int i=0; i < num; i++)
        {
            if (a[i+inow] != b[i+inow])
                return ((a[i+inow]>b[i+inow])?1:-1);
        }
        return 0;
    }

    public static int memcmp(int a[], int b[], int inow, int num)
        throws IndexOutOfBoundsException
    {
        for (int i=0; i < num; i++)
        {
            if (a[i+inow] != b[i+inow])
                return ((a[i+inow]>b[i+inow])?1:-1);
        }
        return 0;
    }

    public static int memcmp(long a[], long b[], int inow, int num)
        throws IndexOutOfBoundsException
    {
        for (int i=0; i < num; i++)
        {
            if (a[i+inow] != b[i+inow])
                return ((a[i+inow]>b[i+inow])?1:-1);
        }
        return 0;
    }


    /**
     * Treats both ints as 0 to 4294967295 and truncates the sum back to int, which gives the same
     * bits as plain int addition.
     */
    public static int addUnsigned(int a, int b)
    {
        long a_ = (a < 0) ? a + 4294967296L : a;
        long b_ = (b < 0) ? b + 4294967296L : b;
        return (int) (a_ + b_);
    }

    public static int subUnsigned(int a, int b)
    {
        long a_ = (a < 0) ? a + 4294967296L : a;
        long b_ = (b < 0) ? b + 4294967296L : b;
        return (int) (a_ - b_);
    }

    /**
     * As with addUnsigned, the truncated product equals plain int multiplication.
     */
    public static int multUnsigned(int a, int b)
    {
        long a_ = (a < 0) ? a + 4294967296L : a;
        long b_ = (b < 0) ? b + 4294967296L : b;
        return (int) (a_*b_);
    }

    /**
     * Unlike plain int division, -2 divided by 2 here gives 2147483647, since -2 reads as
     * 4294967294; b of zero throws ArithmeticException.
     */
    public static int divUnsigned(int a, int b)
    {
        long a_ = (a < 0) ? a + 4294967296L : a;
        long b_ = (b < 0) ? b + 4294967296L : b;
        return (int) (a_/b_);
    }

    /**
     * Orders by unsigned value, so -1, read as 4294967295, is greater than 1 and the result is 1.
     */
    public static int compareUnsigned(int a, int b)
    {
        long a_ = (a < 0) ? a + 4294967296L : a;
        long b_ = (b < 0) ? b + 4294967296L : b;
        return ((a_ > b_) ? 1 : ((a_ < b_) ? -1 : 0));
    }

    /*
     * For positive b (mod 32) an unsigned right shift, like (a >>> b);
     * otherwise a left shift by -(b % 32).
     */
    public static int shiftUnsigned(int a, int b)
    {
        int mask[] = {
            0x0, 0x1, 0x3, 0x7,
            0xf, 0x1f, 0x3f, 0x7f,
            0xff, 0x1ff, 0x3ff, 0x7ff,
            0xfff, 0x1fff, 0x3fff, 0x7fff,
            0xffff, 0x1ffff, 0x3ffff, 0x7ffff,
            0xfffff, 0x1fffff, 0x3fffff, 0x7fffff,
            0xffffff, 0x1ffffff, 0x3ffffff, 0x7ffffff,
            0xfffffff, 0x1fffffff, 0x3fffffff, 0x7fffffff
        };
        // b % 32 keeps the sign of b, so a multiple of 32 returns a unchanged and negative b
        // shifts left. For a = -16 and b = 4, a >> 4 is 0xffffffff and mask[28] clears the top
        // four bits to give 0x0fffffff.
        if ((b % 32) <= 0)
            return a << -(b % 32);
        else
            return (a >> (b % 32)) & mask[(32 - (b % 32))];
    }

}
