/*
 * MIDlet entry point: shows the GameCanvas on start, keeps a public paused flag, and stops the
 * canvas before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CreepIs extends MIDlet {
    public boolean paused = true;
    private GameCanvas canvas = new GameCanvas(this);

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        paused = false;
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean forced) {
        canvas.stop();
        notifyDestroyed();
    }
}
