import javax.microedition.media.Manager;

/**
 * Plays GameConfig.pendingSound as a short tone.
 */
public class Sound {

    public void play() {
        int sound = GameConfig.pendingSound;
        if (sound == 0) {
            return;
        }
        GameConfig.pendingSound = 0;
        if (GameConfig.soundVolume <= 0) {
            return;
        }
        try {
            // 1 intro, 3 win, 4 lost, 5 and 11 capture, 7 crowned or suit done: a note each.
            Manager.playTone(60 + sound * 2, 150, GameConfig.soundVolume);
        } catch (Exception e) {
            GameUtil.log("No audio: " + e);
        }
    }

    public void pause() {
    }

    public void release() {
    }
}
