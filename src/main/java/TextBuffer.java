/**
 * One shared StringBuffer for building text without new buffers each time.
 */
public final class TextBuffer
{
    public static final StringBuffer buffer = new StringBuffer();

    public static void reset()
    {
        // setLength(0) keeps the capacity, so refilling allocates nothing until the text outgrows
        // it.
        buffer.setLength(0);
    }
}
