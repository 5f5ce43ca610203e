package monkey;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet. Creates the game canvas on the first start, shows it full screen and starts its
 * loop; a pause or a later start reaches the canvas as suspend and resume.
 */
public final class Monkey extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (this.screen == null) {
            // More games opens the address the application names, and shows only then.
            GameScreen.exitUrl = this.getAppProperty("MIDlet-Info-URL");
            GameScreen.skipAllowed = GameScreen.exitUrl != null;
            this.screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(this.screen);
            this.screen.start();
        } else {
            this.screen.resume();
        }
    }

    protected void pauseApp() {
        if (this.screen != null) {
            this.screen.suspend();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * The flag ends the game loop on its next pass. Then the MIDlet tells the platform it is gone.
     */
    public void quitApp() {
        GameScreen.exitRequested = true;
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    public void exitToURL(String url) {
        // A failed or refused request is only printed, and the program quits either way.
        try {
            this.platformRequest(url);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.quitApp();
    }
}
