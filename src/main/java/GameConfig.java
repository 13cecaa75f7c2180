/**
 * Switches read by the game; the tests change noKeyRepeat while the game runs.
 */
public final class GameConfig
{
    // When false, a held key is re-sent by the frame loop (auto-repeat).
    public static boolean noKeyRepeat = false;
}
