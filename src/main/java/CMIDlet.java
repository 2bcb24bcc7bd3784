import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game canvas and runs its thread.
 */
public final class CMIDlet extends MIDlet {
    static CMIDlet instance;
    private Game game;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // The host calls startApp again after a pause; the canvas and its thread are made once.
        if (game == null) {
            game = new Game();
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
