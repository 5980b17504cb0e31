import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows the GameEngine canvas and runs its loop while the MIDlet is active. */
public final class RaceMIDlet extends MIDlet {
    private GameEngine engine;

    protected final void startApp() {
        // Built once: a restart after pauseApp keeps the engine and its race, and only starts a
        // new loop thread.
        if (this.engine == null) {
            try {
                this.engine = new GameEngine();
            } catch (java.io.IOException e) {
                // Without its art the game can't run.
                notifyDestroyed();
                return;
            }
        }
        Display.getDisplay(this).setCurrent(this.engine);
        this.engine.start();
    }

    protected final void pauseApp() {
        // Only clears the flag; the loop thread ends after its current tick.
        this.engine.stop();
    }

    protected final void destroyApp(boolean unconditional) {
        if (this.engine != null) {
            this.engine.stop();
        }
    }
}
