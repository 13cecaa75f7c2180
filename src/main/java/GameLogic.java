/*
 * Runs the game as a state machine on static fields: init fills the eight-character name with
 * spaces and enters state 0, and each render call then does one step of the current state. Keys
 * arrive only through GameCanvas.consumeKey with bit masks. Loading brings in the sheet from pack
 * entries 0 and 1 and centres the sprite, name entry fills the name, and play moves and turns the
 * sprite. setState also raises redraw, so the next render first clears the whole screen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game's own logic, advanced and drawn once a frame by render. States 0 to 3 load the sprite
 * sheet one step a frame, 4 is name entry, 5 play and 6 paused.
 */
public final class GameLogic
{
    public static boolean redraw;
    private static byte state;
    private static boolean exitRequested;
    private static SpriteSheet sheet;
    private static char[] name;
    private static int anim;
    private static int spriteX;
    private static int spriteY;

    private static final String PACK = "sprites.pak";
    private static final int NAME_LENGTH = 8;
    private static final int STEP = 4;

    // Masks as GameCanvas.keyToMask gives them; digits n are 1 << n
    private static final int KEY_DIGITS = 1023;
    /**
     * Each direction joins two bits, so two keys act the same way: here digit 2 (1 << 2) also
     * moves up, 8 down, 4 left and 6 right.
     */
    private static final int KEY_UP = 4096 | 4;
    private static final int KEY_DOWN = 8192 | 256;
    private static final int KEY_LEFT = 16384 | 16;
    private static final int KEY_RIGHT = 32768 | 64;
    private static final int KEY_FIRE = 65536;
    /**
     * Digit 5 and fire both step the animation in play; fire alone also confirms the name.
     */
    private static final int KEY_NEXT = 65536 | 32;
    private static final int KEY_SOFT_LEFT = 131072;
    private static final int KEY_SOFT_RIGHT = 262144;

    public static void init()
    {
        sheet = new SpriteSheet();
        name = new char[NAME_LENGTH];
        for (int i = 0; i < NAME_LENGTH; i++) {
            name[i] = ' ';
        }
        // setState is used rather than a bare assignment so that the first render clears the
        // screen.
        setState((byte) 0);
    }

    public static int getState()
    {
        return state;
    }

    public static void setState(byte newState)
    {
        state = newState;
        // The loading states 0 to 2 assign state directly, so they leave redraw alone and do not
        // clear between their steps.
        redraw = true;
    }

    /**
     * Drops held keys and key repeat, so nothing pressed before acts after.
     */
    public static void reset()
    {
        GameCanvas.clearPressedKeys();
        GameCanvas.clearKeyRepeat();
    }

    public static boolean shouldExit()
    {
        return exitRequested;
    }

    public static void render(Graphics g, int width, int height)
    {
        if (redraw) {
            redraw = false;
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
        }
        // The right soft key is honoured only from name entry onwards (state 4 and up), and that
        // frame then draws nothing more.
        if (state >= 4 && GameCanvas.consumeKey(KEY_SOFT_RIGHT)) {
            exitRequested = true;
            return;
        }
        g.setColor(0xFFFFFF);
        switch (state) {
            case 0:
                // The sheet's data is entry 0 of the pack and its image is entry 1, loaded on
                // separate frames with the loading text drawn after each.
                sheet.loadFromResource(MIDletMM.m_MIDlet, PACK, 0);
                drawLoading(g, width, height);
                state = 1;
                break;
            case 1:
                sheet.loadImage(MIDletMM.m_MIDlet, PACK, 1);
                drawLoading(g, width, height);
                state = 2;
                break;
            case 2:
                // The sprite starts at the centre, for example (120,160) on a 240x320 screen.
                spriteX = width >> 1;
                spriteY = height >> 1;
                drawLoading(g, width, height);
                state = 3;
                break;
            case 3:
                GameState.loaded = true;
                GameCanvas.resetTextInput();
                setState((byte) 4);
                break;
            case 4:
                // The name is edited only when a digit mask was consumed and a last key index is
                // known.
                if (GameCanvas.consumeKey(KEY_DIGITS) && GameCanvas.lastKeyIndex >= 0) {
                    GameCanvas.applyTextInput(name);
                }
                if (GameCanvas.consumeKey(KEY_FIRE | KEY_SOFT_LEFT)) {
                    // trim drops the padding spaces from init, so a name typed as B then D becomes
                    // "BD".
                    GameCanvas.statusText = new String(name).trim();
                    GameState.scene = 1;
                    setState((byte) 5);
                    // This break skips drawing the name field, because setState has already asked
                    // for a full clear on the next frame.
                    break;
                }
                g.setColor(0x000000);
                // Only the 40-pixel band under the label is blacked out, so a changed name is
                // redrawn without clearing the whole screen.
                g.fillRect(0, height >> 1, width, 40);
                g.setColor(0xFFFFFF);
                g.drawString("NAME:", 8, height >> 1, Graphics.LEFT | Graphics.TOP);
                g.drawChars(name, 0, name.length, 8, (height >> 1) + 20, Graphics.LEFT | Graphics.TOP);
                break;
            case 5:
                play(g);
                break;
            case 6:
                // Any held key resumes play, and reset drops that key first so it does not also
                // act in play.
                if (GameCanvas.anyKeyHeld()) {
                    reset();
                    setState((byte) 5);
                    break;
                }
                g.drawString("PAUSED", width >> 1, height >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    private static void drawLoading(Graphics g, int width, int height)
    {
        g.drawChars(GameCanvas.textBuffer, 0, GameCanvas.textBuffer.length, 8, height >> 1, Graphics.LEFT | Graphics.TOP);
        // A mark that moves with the loader thread's tick
        g.setColor(0x000000);
        g.fillRect(0, (height >> 1) + 20, width, 4);
        g.setColor(0xFFFFFF);
        // tick * 8 modulo width keeps the 8-pixel mark on screen; with width 240, tick 31 gives
        // 248 % 240 = 8.
        g.fillRect((GameCanvas.tick * 8) % width, (height >> 1) + 20, 8, 4);
    }

    /**
     * Each press moves the sprite one step, fire steps to the next animation. The old sprite is
     * erased before the new one is drawn.
     */
    private static void play(Graphics g)
    {
        // The old sprite is erased using the current animation's size, before any key can change
        // anim or the position, so the erase covers what the last frame drew.
        g.setColor(0x000000);
        int w = sheet.measureWidth(anim);
        int h = sheet.measureHeight(anim);
        g.fillRect(spriteX - (w >> 1), spriteY - (h >> 1), w, h);

        if (GameCanvas.consumeKey(KEY_UP)) {
            spriteY -= STEP;
        }
        if (GameCanvas.consumeKey(KEY_DOWN)) {
            spriteY += STEP;
        }
        if (GameCanvas.consumeKey(KEY_LEFT)) {
            spriteX -= STEP;
        }
        if (GameCanvas.consumeKey(KEY_RIGHT)) {
            spriteX += STEP;
        }
        if (GameCanvas.consumeKey(KEY_NEXT)) {
            // Wraps back to 0 after the last animation, so with two animations anim goes 0, 1, 0.
            anim = (anim + 1) % sheet.getAnimationCount();
        }

        sheet.drawAnimation(g, anim, spriteX, spriteY, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xFFFFFF);
        // statusText holds the trimmed name set when name entry ended.
        g.drawString(GameCanvas.statusText, 4, 4, Graphics.LEFT | Graphics.TOP);
    }
}
