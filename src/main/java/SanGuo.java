import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SanGuo extends MIDlet {
    public static SanGuo app;
    public static GameCanvas canvas;

    /**
     * Runs at launch and again on every resume, so the setup below stays behind the null check to
     * avoid building a second canvas.
     */
    protected void startApp() throws MIDletStateChangeException {
    	GameCanvas.paused = false; // Set flag to indicate game is not in paused state
    	if (canvas == null) { // Create the canvas only on the first start
    		app = this;
            canvas = new GameCanvas(); // Create game canvas
            Display.getDisplay(this).setCurrent(canvas); // Display the main screen
        }
    }

    protected void pauseApp() {
    	GameCanvas.paused = true; 
        notifyPaused(); 
        try {
            if (GameCanvas.bgPlayer != null) {
            	GameCanvas.bgPlayer.stop();
            }
            if (GameCanvas.sfxPlayer != null) {
            	GameCanvas.sfxPlayer.stop();
            }
        }
        catch (Exception ex) {
            // A failing stop is only printed. The MIDlet has already reported itself paused.
            ex.printStackTrace();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
