import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas.
 */
public class GameMIDlet extends MIDlet {

    private GameView view;

    protected void startApp() {
        if (view == null) {
            view = new GameView(this);
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(view);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the program; the canvas's loop calls it when it stops. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
