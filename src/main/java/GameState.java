/**
 * Shared game state read by the canvas and the sprite drawing code.
 */
public final class GameState
{
    public static byte mode;
    public static byte scene;
    /**
     * Set once GameLogic has passed loading state 3.
     */
    public static boolean loaded;
}
