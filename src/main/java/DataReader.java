/**
 * Reads big-endian values out of a byte array.
 */
public final class DataReader
{
    public static short readShort(byte[] data, int offset)
    {
        // Bytes 0x12 and 0x34 give 0x1234; masking each with 0xFF keeps its sign from spreading.
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static int readInt(byte[] data, int offset)
    {
        // The first byte lands in the top eight bits.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
            | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
