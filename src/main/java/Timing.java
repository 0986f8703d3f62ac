/**
 * Waits, in frames.
 */
public class Timing {
    /**
     * Counted in frames: GameConfig.fps frames make one second.
     */
    public static final int WAIT_AT_THE_END_SECONDS = GameConfig.fps * 2;
    public static final int WAIT_AT_THE_END_SHORT_SECONDS = GameConfig.fps;
}
