/*
 * Runs a full-screen MIDlet canvas that drives a game through GameLogic. The constructor copies a
 * version string into textBuffer and initializes GameLogic, then starts two threads. One advances
 * tick and repaints every 200 ms while GameLogic.getState() is below 4. The other is run, which
 * paints about every 33 ms until GameLogic.shouldExit(). Key events set bits in the shared static
 * mask pressedKeys, which game code polls and clears through the static helpers, and the main loop
 * re-sends a held key to give auto-repeat. Digit keys also feed a multi-tap text entry that cycles
 * characters inside a caller's char buffer.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Off-screen image, created only when the canvas is not double-buffered; while it is null,
     * paint renders straight into the screen Graphics.
     */
    private static Image backBuffer;
    /**
     * Seeded with the current time in the constructor.
     */
    public static Random random;
    public static boolean paused;
    public static short screenWidth;
    public static short screenHeight;
    public static short centerX;
    public static short centerY;
    public static GameCanvas instance;
    /**
     * Advanced every 200 ms by the constructor's helper thread; as a short it wraps to negative
     * after 32767.
     */
    public static short tick = 0;
    /**
     * Time in ms after which the main loop re-sends repeatKey; 0 means no repeat is pending.
     */
    private static long repeatDeadline;
    private static int repeatKey;
    /**
     * Holds "VERSION: " followed by the MIDlet-Version property, copied out of TextBuffer.buffer
     * by the constructor.
     */
    public static char[] textBuffer;
    public static String statusText;
    public static boolean ready;
    /**
     * One bit per held key, as produced by keyToMask; for example, holding 2 and star gives 4 |
     * 2048 = 2052.
     */
    private static int pressedKeys;
    /**
     * Time of the last multi-tap edit; a press more than 1000 ms later starts a new character.
     */
    private static long lastCharTime;
    /**
     * Digit of the last key passed to keyToMask, or -1 for any non-digit key; it selects the row
     * of keyChars.
     */
    public static byte lastKeyIndex;
    /**
     * Digit that made the last multi-tap edit, or -1 when the next digit must move to a new
     * position.
     */
    public static byte lastCharIndex;
    /**
     * Index in the caller's buffer being edited; -1 before the first edit.
     */
    public static byte charPosition;
    /**
     * Row n lists the characters that digit key n cycles through, ending with the digit itself.
     */
    private static final char[][] keyChars = {
        {' ', '0'},
        {'-', '.', '?', '!', '[', ']', '1'},
        {'A', 'B', 'C', '2'},
        {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6'},
        {'P', 'Q', 'R', 'S', '7'},
        {'T', 'U', 'V', '8'},
        {'W', 'X', 'Y', 'Z', '9'}
    };

    public GameCanvas()
    {
        instance = this;
        this.setFullScreenMode(true);
        String version = MIDletMM.m_MIDlet.getAppProperty("MIDlet-Version");
        TextBuffer.reset();
        TextBuffer.buffer.insert(0, "VERSION: ");
        TextBuffer.buffer.append(version);
        // The array is sized to the buffer's exact length, so it holds only the version text.
        textBuffer = new char[TextBuffer.buffer.length()];
        TextBuffer.buffer.getChars(0, TextBuffer.buffer.length(), textBuffer, 0);

        GameLogic.init();
        random = new Random(System.currentTimeMillis());

        // Advances tick and repaints until the logic state reaches 4
        new Thread(new Runnable() {
            public final void run() {
                try {
                    while (GameLogic.getState() < 4) {
                        GameCanvas.tick++;
                        GameCanvas.this.repaint();
                        // Sets the 200 ms pace of tick and of the repaints.
                        Thread.sleep(200);
                    }
                    System.gc();
                } catch (Exception e) {
                }
            }
        }).start();

        // The main loop starts only after GameLogic.init has run, so its first frame sees
        // initialized logic.
        new Thread(this).start();
    }

    /**
     * The size is fixed at 176x208 whatever the real display is, and initScreen takes its screen
     * values from these two methods.
     */
    public final int getWidth()
    {
        return 176;
    }

    public final int getHeight()
    {
        return 208;
    }

    private void initScreen() {
        screenHeight = (short) this.getHeight();
        screenWidth = (short) this.getWidth();
        // Halves by shifting: 176 >> 1 = 88 and 208 >> 1 = 104.
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        Display.getDisplay(MIDletMM.m_MIDlet);
        if (!this.isDoubleBuffered()) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }
    }

    public final void resume(){
        resumeDisplay();
    }

    public final void pause() {
        suspendDisplay();
    }

    public static void yieldCpu(){
        System.gc();
        Thread.yield();
    }

    public final void showNotify(){
        paused = false;
    }

    public final void hideNotify() {
        suspendDisplay();
    }

    /**
     * Resume game display, mark not paused, and make this canvas current unless it already is:
     * the host notifies again on every setCurrent.
     */
    private void resumeDisplay(){
        System.gc();
        paused = false;
        if (Display.getDisplay(MIDletMM.m_MIDlet).getCurrent() != this) {
            Display.getDisplay(MIDletMM.m_MIDlet).setCurrent(this);
        }
    }

    /**
     * Mark paused, clear the current display, and in scene 1 once loaded switch the logic to state 6.
     */
    private static void suspendDisplay(){
        paused = true;
        Display.getDisplay(MIDletMM.m_MIDlet).setCurrent(null);
        if (GameState.scene == 1 && GameState.loaded) {
            GameLogic.setState((byte) 6);
            GameLogic.reset();
        }
    }

    public final void run()
    {
        try {
            // Runs on the main-loop thread before the first frame, so paint sees screen sizes and
            // backBuffer once frames start.
            initScreen();
            while (true) {
                // While paused, the loop keeps forcing state 6 in loaded scene 1 and keeps
                // discarding held keys, so presses made while hidden do not act after a resume.
                if (paused) {
                    if (GameState.scene == 1 && GameState.loaded) {
                        GameLogic.setState((byte) 6);
                        GameLogic.reset();
                    }
                    clearPressedKeys();
                    Thread.yield();
                    continue;
                }

                long frameStart = System.currentTimeMillis();

                // Auto-repeat re-sends the held key once its deadline passes. keyPressed then
                // moves the deadline on. The lock keeps a keyReleased from landing in between.
                synchronized (this) {
                    if (repeatDeadline > 0L && frameStart > repeatDeadline) {
                        keyPressed(repeatKey);
                    }
                }

                if (GameLogic.shouldExit()) {
                    MIDletMM.m_MIDlet.destroyApp(true);
                    return;
                }
                this.repaint();
                this.serviceRepaints();
                // Yields until 33 ms have passed since frameStart, capping the loop near 30 frames
                // per second; a slower frame goes on at once.
                while (System.currentTimeMillis() - frameStart < 33L) {
                    Thread.yield();
                }
            }
        }
        catch (Exception ex) {
        }
        catch (OutOfMemoryError ex2) {
        }
    }

    /**
     * Flags GameLogic for a redraw, then paints synchronously before returning.
     */
    public final void requestRedraw()
    {
        GameLogic.redraw = true;
        this.repaint();
        this.serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        // Renders into backBuffer when it exists and then copies it to the screen in one
        // drawImage.
        Graphics target = backBuffer != null ? backBuffer.getGraphics() : g;
        GameLogic.render(target, screenWidth, screenHeight);
        if (backBuffer != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Adds the key's bit, and unless repeat is off, schedules a re-send. A fresh press waits 500
     * ms, and each call while a deadline is set waits 250 ms, including the loop's own re-sends.
     * So a held key repeats at about 500 ms and then every 250 ms, to the 33 ms step of the loop.
     */
    public final synchronized void keyPressed(int code)
    {
        int mask = keyToMask(code);
        if (mask != 0) {
            pressKeys(mask);
        }
        if (!GameConfig.noKeyRepeat) {
            repeatKey = code;
            if (repeatDeadline == 0L) {
                repeatDeadline = System.currentTimeMillis() + 500L;
            }
            else {
                repeatDeadline = System.currentTimeMillis() + 250L;
            }
        }
    }

    /**
     * Clears that key's bit and cancels any pending repeat, even if another key is still held.
     */
    public final synchronized void keyReleased(int code)
    {
        clearKeys(keyToMask(code));
        clearKeyRepeat();
    }

    public static void clearKeyRepeat()
    {
        repeatDeadline = 0L;
    }

    /**
     * Maps a key code to a bit mask, and sets lastKeyIndex for digits 0-9.
     * Negative codes are device-specific keys.
     */
    private static int keyToMask(int code)
    {
        lastKeyIndex = -1;
        switch (code) {
            case KEY_NUM0: lastKeyIndex = 0; return 1;
            case KEY_NUM1: lastKeyIndex = 1; return 2;
            case KEY_NUM2: lastKeyIndex = 2; return 4;
            case KEY_NUM3: lastKeyIndex = 3; return 8;
            case KEY_NUM4: lastKeyIndex = 4; return 16;
            case KEY_NUM5: lastKeyIndex = 5; return 32;
            case KEY_NUM6: lastKeyIndex = 6; return 64;
            case KEY_NUM7: lastKeyIndex = 7; return 128;
            case KEY_NUM8: lastKeyIndex = 8; return 256;
            case KEY_NUM9: lastKeyIndex = 9; return 512;
            case -1: return 4096;
            case -6: return 131072;
            case -2: return 8192;
            case -3: return 16384;
            case -5: return 65536;
            case -7: return 262144;
            case -8: return 524288;
            case -11: return 1048576;
            case -4: return 32768;
            case KEY_POUND: return 1024;
            case KEY_STAR: return 2048;
            default: return 0;
        }
    }

    public static int getPressedKeys()
    {
        return pressedKeys;
    }

    public static void clearPressedKeys()
    {
        pressedKeys = 0;
    }

    /**
     * Synchronized like pressKeys, so a read-modify-write of pressedKeys from one thread is not
     * lost to another.
     */
    public static synchronized void clearKeys(int mask)
    {
        pressedKeys &= ~mask;
    }

    public static boolean isKeyHeld(int mask)
    {
        return (pressedKeys & mask) != 0;
    }

    public static boolean anyKeyHeld()
    {
        return pressedKeys != 0;
    }

    /**
     * Reports whether any bit of mask is held and, if so, clears those bits so the press is
     * handled only once.
     */
    public static boolean consumeKey(int mask)
    {
        if (isKeyHeld(mask)) {
            clearKeys(mask);
            return true;
        }
        return false;
    }

    /**
     * Returns next character in cycle for current lastKeyIndex group.
     */
    private static char nextChar(int ch)
    {
        if (lastKeyIndex == -1) {
            return '\0';
        }
        for (int i = 0; i < keyChars[lastKeyIndex].length; i++) {
            if (ch == keyChars[lastKeyIndex][i]) {
                int next = i + 1;
                if (next >= keyChars[lastKeyIndex].length) {
                    next = 0;
                }
                return keyChars[lastKeyIndex][next];
            }
        }
        return keyChars[lastKeyIndex][0];
    }

    public static void resetTextInput()
    {
        // With charPosition at -1, the next applyTextInput moves to index 0 before writing.
        charPosition = -1;
        lastCharIndex = -1;
    }

    /**
     * Multi-tap edit of buf. For a buffer of spaces after resetTextInput, pressing 2 moves to
     * index 0 and writes 'A'. Pressing 2 again within a second gives 'B' at the same index.
     * Pressing 3 then moves to index 1 and writes 'D'. At the last index a different key does not
     * move, and the character there is replaced in place.
     */
    public static void applyTextInput(char[] buf)
    {
        long now = System.currentTimeMillis();
        // After a pause longer than a second, lastCharIndex is cleared, so even the same digit
        // moves on to the next position.
        if (now > lastCharTime + 1000L) {
            lastCharIndex = -1;
        }
        if (charPosition >= buf.length) {
            return;
        }
        if (lastCharIndex != lastKeyIndex && charPosition < buf.length - 1) {
            charPosition++;
        }
        if (charPosition >= 0) {
            buf[charPosition] = nextChar(buf[charPosition]);
            lastCharIndex = lastKeyIndex;
            lastCharTime = System.currentTimeMillis();
        }
    }

    /**
     * Synchronized with clearKeys so bits set here and bits cleared there do not overwrite each
     * other.
     */
    public static synchronized void pressKeys(int mask)
    {
        pressedKeys |= mask;
    }
}
