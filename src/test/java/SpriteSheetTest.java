/*
 * SpriteSheet is exercised with sheets built from hand-written short arrays through blob and
 * parseData, with images attached directly. Each sheet is drawn into a black 128x128 target whose
 * pixels are then read back. box, which finds the bounding box of one colour, is also what
 * GameTest uses to find the sprite on screen. One test loads the real pack, and the host is shared
 * through GameTest.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SpriteSheet's loading, measuring and drawing, drawn into the host's images and read back.
 */
public class SpriteSheetTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // This starts the same Headless host that GameTest uses, so the MIDlet and the image
        // support exist whichever test class runs first.
        GameTest.start();
    }

    /** A sheet blob: a header line, then the values as shorts (flags as two shorts). */
    private static byte[] blob(int[] values) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // parseData receives a header line ending in a newline, with the shorts after it.
        out.writeBytes("TEST\n");
        for (int i = 0; i < values.length; i++) {
            // writeShort is big-endian, the order DataReader reads, and a value such as -5 is
            // written as its low 16 bits.
            out.writeShort(values[i]);
        }
        return bytes.toByteArray();
    }

    private static SpriteSheet sheet(int[] values, Image image) throws IOException
    {
        SpriteSheet sheet = new SpriteSheet();
        assertTrue(sheet.parseData(blob(values)));
        // The image is set directly so that drawing can be tested without a pack.
        sheet.image = image;
        return sheet;
    }

    private static Image plain(int w, int h)
    {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = 0xFFFFFF;
        }
        // The image is opaque and all white, so box finds its drawn area by the colour 0xFFFFFF.
        return Image.createRGBImage(rgb, w, h, false);
    }

    private static int[] pixels(Image image)
    {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Dropping the alpha lets pixels compare equal to plain RGB values.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** Left, top, width and height of the pixels of one colour; width 0 when there are none. */
    static int[] box(Image image, int colour)
    {
        int w = image.getWidth();
        int[] rgb = pixels(image);
        int left = w, top = rgb.length, right = -1, bottom = -1;
        // Pixel i sits at column i % w and row i / w; with w 128, i = 1290 is (10,10).
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == colour) {
                left = Math.min(left, i % w);
                right = Math.max(right, i % w);
                top = Math.min(top, i / w);
                bottom = Math.max(bottom, i / w);
            }
        }
        return new int[] {left, top, right - left + 1, bottom - top + 1};
    }

    private static Image target()
    {
        // The target is filled black so that anything drawn shows as non-zero.
        Image target = Image.createImage(128, 128);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        return target;
    }

    @Test
    public void loadsTheSheetOutOfThePack()
    {
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadFromResource(MIDletMM.m_MIDlet, "sprites.pak", 0);
        sheet.loadImage(MIDletMM.m_MIDlet, "sprites.pak", 1);
        // The real pack is expected to hold two animations, with flags 4 on animation 1 and a
        // 32x16 image. Entry 2 is past the count, and a missing file yields null.
        assertEquals(2, sheet.getAnimationCount());
        assertEquals(4, sheet.getAnimFlags(1));
        assertEquals(32, sheet.image.getWidth());
        assertEquals(16, sheet.image.getHeight());
        assertNull(ResourceLoader.loadBytes("sprites.pak", 2, MIDletMM.m_MIDlet));
        assertNull(ResourceLoader.loadImage("missing.pak", 0, MIDletMM.m_MIDlet));

        // release and unloadImage are both expected to drop the image.
        sheet.release();
        assertNull(sheet.image);
        sheet.loadImage(MIDletMM.m_MIDlet, "sprites.pak", 1);
        sheet.unloadImage();
        assertNull(sheet.image);
    }

    @Test
    public void measuresAndQueriesParts() throws IOException
    {
        // Frames 20x6 and 8x12; animation 0 has parts at dx -5 and 10, animation 1 is turned
        SpriteSheet sheet = sheet(new int[] {2, 0, 0, 20, 6, 0, 0, 8, 12,
            2, 2, 0, 0, 0, -5, 0, 1, 10, 3, 1, 0, 4, 0, 0, 0,
            1, 2, 7, 8, 9, 10}, null);
        // The width spans the parts' x ranges: -5 to 15 for the 20-wide frame and 10 to 18 for the
        // 8-wide one, so 23. The height of 15 comes from 0 to 6 and from 3 to 15.
        assertEquals(23, sheet.measureWidth(0));
        assertEquals(15, sheet.measureHeight(0));
        // The flag 4 in animation 1 turns its 20x6 frame, so the animation measures 6 wide and 20
        // high.
        assertEquals(6, sheet.measureWidth(1));
        assertEquals(20, sheet.measureHeight(1));
        // Part 1 of animation 0 gives 12, the height of frame 1, and the turned frame 0 gives 20.
        assertEquals(12, sheet.getPartExtent(0, 1));
        assertEquals(20, sheet.getPartExtent(1, 0));
        assertEquals(-5, sheet.getPartDx(0, 0));
        assertEquals(3, sheet.getPartDy(0, 1));
        // A part index past the animation's two parts reads as 0.
        assertEquals(0, sheet.getPartDx(0, 2));
        assertEquals(10, sheet.getPointY(0, 1));
    }

    @Test
    public void parsesZeroCountsAndRefusesATruncatedBlob() throws IOException
    {
        SpriteSheet sheet = new SpriteSheet();
        // Zero frames, zero animations and zero point sets parse to an empty sheet.
        assertTrue(sheet.parseData(blob(new int[] {0, 0, 0})));
        assertEquals(0, sheet.getAnimationCount());
        assertEquals(0, sheet.getPointSetCount());

        // This holds one 4x4 frame, animation 0 with one part, animation 1 with none, and one
        // point set holding one point.
        int[] oneFrameTwoAnims = {1, 0, 0, 4, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1};
        assertTrue(sheet.parseData(blob(oneFrameTwoAnims)));
        // Animation 1 has no parts, so both of its sizes are 0.
        assertEquals(0, sheet.measureWidth(1));
        assertEquals(0, sheet.measureHeight(1));
        assertEquals(1, sheet.getPointSetCount());
        // Parsing again replaces the earlier counts rather than adding to them.
        assertTrue(sheet.parseData(blob(new int[] {0, 0, 0})));
        assertEquals(0, sheet.getAnimationCount());
        assertEquals(0, sheet.getPointSetCount());

        int[] truncated = new int[oneFrameTwoAnims.length - 1];
        System.arraycopy(oneFrameTwoAnims, 0, truncated, 0, truncated.length);
        // Without its last short the point set is one value short, and parseData must report
        // false.
        assertFalse(sheet.parseData(blob(truncated)));
    }

    /**
     * Each transform draws the 16x8 frame at (32,16) of a 64x32 image whose pixels tell their own
     * place: dest (i,j) must hold source (u,v) as the transform maps it.
     */
    @Test
    public void drawsEachTransformOfAFrameAwayFromTheOrigin()
    {
        int[] rgb = new int[64 * 32];
        for (int i = 0; i < rgb.length; i++) {
            // Each pixel carries its own column in red and its row in green, with blue 0x80, so a
            // pixel read back names the source pixel it came from.
            rgb[i] = ((i % 64) << 16) | ((i / 64) << 8) | 0x80;
        }
        Image image = Image.createRGBImage(rgb, 64, 32, false);
        int w = 16, h = 8;
        // The first three transforms keep the 16x8 size, and the last four swap width and height;
        // the switch below gives each one's source pixel for dest (i,j).
        int[] transforms = {1, 2, 8, 2 | 0x10, 4, 0x10, 2 | 4};
        for (int t = 0; t < transforms.length; t++) {
            Image target = target();
            // The 16x8 region at (32,16) in the source is drawn with its top-left at (10,10) in
            // the target.
            SpriteSheet.drawRegion(target.getGraphics(), image, 10, 10, 32, 16, w, h, Graphics.LEFT | Graphics.TOP, transforms[t]);
            boolean turned = t >= 3;
            int dw = turned ? h : w;
            int dh = turned ? w : h;
            int[] out = pixels(target);
            for (int j = 0; j < dh; j++) {
                for (int i = 0; i < dw; i++) {
                    int u, v;
                    switch (t) {
                        case 0: u = i; v = h - 1 - j; break;
                        case 1: u = w - 1 - i; v = j; break;
                        case 2: u = w - 1 - i; v = h - 1 - j; break;
                        case 3: u = j; v = i; break;
                        case 4: u = j; v = h - 1 - i; break;
                        case 5: u = w - 1 - j; v = i; break;
                        default: u = w - 1 - j; v = h - 1 - i; break;
                    }
                    assertEquals("transform " + transforms[t] + " at " + i + "," + j,
                        ((32 + u) << 16) | ((16 + v) << 8) | 0x80, out[(10 + j) * 128 + 10 + i]);
                }
            }
            // The pixel just past the drawn height, and the one just past the drawn width, must
            // still be black.
            assertEquals(0, out[(10 + dh) * 128 + 10]);
            assertEquals(0, out[10 * 128 + 10 + dw]);
        }
    }

    @Test
    public void drawingNeverWidensTheCallersClip()
    {
        Image target = target();
        Graphics g = target.getGraphics();
        // Under a 20x10 clip at (10,5), a 100x40 white draw must fill exactly the clip and leave
        // the clip unchanged.
        g.setClip(10, 5, 20, 10);
        SpriteSheet.drawRegion(g, plain(100, 40), 0, 0, 0, 0, 100, 40, Graphics.LEFT | Graphics.TOP, 0);
        assertEquals(10, g.getClipX());
        assertEquals(20, g.getClipWidth());
        int[] box = box(target, 0xFFFFFF);
        assertEquals(10, box[0]);
        assertEquals(5, box[1]);
        assertEquals(20, box[2]);
        assertEquals(10, box[3]);
    }

    @Test
    public void anchorsTurnedAnimationsAndFramesOnTheirDrawnSize() throws IOException
    {
        // Frames 50x10 and 5x60, one animation of both, flag 4
        SpriteSheet sheet = sheet(new int[] {2, 0, 0, 50, 10, 0, 0, 5, 60,
            1, 2, 0, 4, 0, 0, 0, 1, 0, 0, 0}, plain(64, 64));
        Image target = target();
        // Turned, the frames are 10x50 and 60x5, so the animation is 60x50; anchored
        // HCENTER|BOTTOM at (64,100), that puts its left at 34 and its top at 50.
        sheet.drawAnimation(target.getGraphics(), 0, 64, 100, Graphics.HCENTER | Graphics.BOTTOM);
        int[] box = box(target, 0xFFFFFF);
        assertEquals(34, box[0]);
        assertEquals(50, box[1]);
        assertEquals(60, box[2]);
        assertEquals(50, box[3]);

        target = target();
        // Only the 10x50 turned frame is placed here, so centring on (60,40) gives a left of 55
        // and a top of 15.
        sheet.drawAnimFrame(target.getGraphics(), 0, 60, 40, Graphics.HCENTER | Graphics.VCENTER, 4);
        box = box(target, 0xFFFFFF);
        assertEquals(55, box[0]);
        assertEquals(15, box[1]);
        assertEquals(10, box[2]);
        assertEquals(50, box[3]);
    }
}
