import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Reads entries out of a resource pack in the jar. A pack is a short count N, then N+1 int
 * offsets counted from the end of that table, then the entries back to back: entry i runs from
 * offset i to offset i+1. All values are big-endian.
 */
public final class ResourceLoader
{
    /**
     * Returns entry resId of the pack "/" + fileName, or null when it can't be read.
     */
    public static byte[] loadBytes(String fileName, int resId, MIDlet midlet)
    {
        try {
            // A missing resource gives null here; the first read then throws, and the caller gets
            // null.
            InputStream in = midlet.getClass().getResourceAsStream("/" + fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            byte[] pack = out.toByteArray();

            int count = DataReader.readShort(pack, 0);
            // The count is signed, so a count above 32767 reads negative and every id is refused.
            if (resId < 0 || resId >= count) {
                return null;
            }
            // Offsets count from after the table: with count 2, base is 2 + 3 * 4 = 14.
            int base = 2 + (count + 1) * 4;
            int start = base + DataReader.readInt(pack, 2 + resId * 4);
            // Entry resId ends where entry resId + 1 starts, in the next table slot.
            int end = base + DataReader.readInt(pack, 6 + resId * 4);
            byte[] entry = new byte[end - start];
            System.arraycopy(pack, start, entry, 0, entry.length);
            return entry;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes entry resId of the pack into an Image, or null.
     */
    public static Image loadImage(String fileName, int resId, MIDlet midlet)
    {
        byte[] data = loadBytes(fileName, resId, midlet);
        if (data == null) {
            return null;
        }
        try {
            // Data that is no image makes createImage throw, which gives null as well.
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e) {
            return null;
        }
    }
}
