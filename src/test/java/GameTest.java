/*
 * The game is started once in the Headless host from a temporary jad, and the tests are named so
 * that their order carries the game from name entry through play and pause to exit. Each test
 * leaves the game in the state the next one starts from. Since the game thread keeps rendering,
 * every check polls through waitFor instead of reading once. Keys are fed straight to
 * GameCanvas.instance and held until the frame loop has taken them, and the sprite is found by its
 * colour in the host's display image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * What the game does, run in order through the real MIDlet in MicroEmulator's Headless host; the
 * game thread runs on while the tests drive GameCanvas.instance and read the host's screen back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    /**
     * This lets waitFor poll a check that can itself wait, as spriteBox does.
     */
    interface Condition
    {
        boolean holds() throws InterruptedException;
    }

    private static final int SPRITE = 0x30C030;
    private static boolean started;

    @BeforeClass
    public static synchronized void start() throws Exception
    {
        // SpriteSheetTest also calls start, so the flag, together with synchronized, keeps the
        // host from being launched twice.
        if (started) {
            return;
        }
        started = true;
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // MIDlet-Version is what test1 expects to see as "VERSION: 2.3.4", and MIDlet-1 names
        // MIDletMM as the class to run.
        out.write("MIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 2.3.4\nMIDlet-1: Game, , MIDletMM\n");
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "MIDletMM"});
        // The tests begin only after loading has finished and name entry (state 4) is showing.
        waitFor(new Condition() { public boolean holds() { return GameLogic.getState() == 4; } });
    }

    static void waitFor(Condition condition) throws InterruptedException
    {
        // Polls every 5 ms and fails the test with "timed out" after 5 seconds.
        long deadline = System.currentTimeMillis() + 5000L;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5L);
        }
    }

    private static Image screen()
    {
        return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    }

    /**
     * The sprite's box on screen: left, top, width, height. A frame erases the sprite before it
     * draws it again, so this reads until it sees one.
     */
    private static int[] spriteBox() throws InterruptedException
    {
        final int[][] box = new int[1][];
        waitFor(new Condition() { public boolean holds() {
            box[0] = SpriteSheetTest.box(screen(), SPRITE);
            // A width above 0 means some sprite-coloured pixel was seen; otherwise the read fell
            // between an erase and a draw, so the loop reads again.
            return box[0][2] > 0;
        } });
        return box[0];
    }

    /** Presses and holds a key until the frame loop has taken it. */
    private static void press(int code) throws InterruptedException
    {
        GameCanvas.instance.keyPressed(code);
        // The key counts as taken once anyKeyHeld turns false, and tap releases it only after
        // that, so the loop sees the press before the release.
        waitFor(new Condition() { public boolean holds() { return !GameCanvas.anyKeyHeld(); } });
    }

    private static void tap(int code) throws InterruptedException
    {
        press(code);
        GameCanvas.instance.keyReleased(code);
    }

    @Test
    public void test1LoadingReachesNameScreen()
    {
        assertTrue(GameState.loaded);
        assertEquals("VERSION: 2.3.4", new String(GameCanvas.textBuffer));
    }

    @Test
    public void test2NameTypedByMultiTap() throws Exception
    {
        // Two taps of '2' (code 50) and one of '3' (code 51) are expected to spell "BD", and code
        // -5 then confirms the name.
        tap(50);
        tap(50);
        tap(51);
        tap(-5);
        waitFor(new Condition() { public boolean holds() { return GameLogic.getState() == 5; } });
        assertEquals("BD", GameCanvas.statusText);
    }

    @Test
    public void test3SpriteMovesAndTurns() throws Exception
    {
        // Animation 0 first shows as 32x16. Code -4 should then move it one 4-pixel step right,
        // '5' (code 53) switch to the 16x32 animation, and -5 wrap back to the first.
        waitFor(new Condition() { public boolean holds() throws InterruptedException { return spriteBox()[2] == 32; } });
        final int[] before = spriteBox();
        assertEquals(16, before[3]);
        tap(-4);
        waitFor(new Condition() { public boolean holds() throws InterruptedException { return spriteBox()[0] == before[0] + 4; } });
        tap(53);
        waitFor(new Condition() { public boolean holds() throws InterruptedException { return spriteBox()[2] == 16; } });
        assertEquals(32, spriteBox()[3]);
        tap(-5);
        waitFor(new Condition() { public boolean holds() throws InterruptedException { return spriteBox()[2] == 32; } });
    }

    @Test
    public void test4HeldKeyRepeatsUnlessTurnedOff() throws Exception
    {
        final int start = spriteBox()[0];
        // With repeat off, holding the key should move the sprite once, 4 pixels left, and then
        // 800 ms of checks must see it stay there.
        GameConfig.noKeyRepeat = true;
        press(-3);
        waitFor(new Condition() { public boolean holds() throws InterruptedException { return spriteBox()[0] == start - 4; } });
        long end = System.currentTimeMillis() + 800L;
        while (System.currentTimeMillis() < end) {
            assertEquals(start - 4, spriteBox()[0]);
            Thread.sleep(20L);
        }
        GameCanvas.instance.keyReleased(-3);
        GameConfig.noKeyRepeat = false;

        // With repeat on again, holding the key should move the sprite at least four steps, 16
        // pixels.
        press(-3);
        waitFor(new Condition() { public boolean holds() throws InterruptedException { return spriteBox()[0] <= start - 16; } });
        GameCanvas.instance.keyReleased(-3);
    }

    @Test
    public void test5HiddenInPlayPausesUntilAKey() throws Exception
    {
        final int[] before = spriteBox();
        // Hiding during play is expected to pause the game and switch to state 6 before hideNotify
        // returns.
        GameCanvas.instance.hideNotify();
        assertTrue(GameCanvas.paused);
        assertEquals(6, GameLogic.getState());
        // A key pressed while hidden must not resume play: the state is still 6 after the screen
        // is shown again.
        GameCanvas.instance.keyPressed(-4);
        waitFor(new Condition() { public boolean holds() { return !GameCanvas.anyKeyHeld(); } });
        GameCanvas.instance.keyReleased(-4);

        GameCanvas.instance.showNotify();
        // A key is taken once the loop has drawn a frame again: until then it clears held keys
        waitFor(new Condition() { public boolean holds() { return !GameLogic.redraw; } });
        assertEquals(6, GameLogic.getState());
        tap(-4);
        waitFor(new Condition() { public boolean holds() { return GameLogic.getState() == 5; } });
        // Resuming drops the key that resumed, so the sprite's x position is unchanged.
        assertEquals(before[0], spriteBox()[0]);
    }

    @Test
    public void test6RequestRedrawClearsTheScreenNow()
    {
        Image screen = screen();
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        // A white square is painted at (0,150), and requestRedraw must black it out and clear
        // redraw before it returns.
        g.fillRect(0, 150, 4, 4);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 1, 151, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        GameCanvas.instance.requestRedraw();
        screen.getRGB(pixel, 0, 1, 1, 151, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        assertFalse(GameLogic.redraw);
    }

    @Test
    public void test9RightSoftKeyEndsTheMidlet() throws Exception
    {
        // This runs last by name. Code -7 is expected to end the MIDlet, after which the host no
        // longer reports it as current and shouldExit is true.
        tap(-7);
        waitFor(new Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != MIDletMM.m_MIDlet; } });
        assertTrue(GameLogic.shouldExit());
    }
}
