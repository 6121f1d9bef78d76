import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once on MicroEmulator's headless device, then runs new games on it with the
 * frame loop held, one frame (update, then paint) at a time.
 */
final class Phone {

    private static Image screen;
    static GameCanvas canvas;

    private Phone() {
    }

    static void start() throws Exception {
        if (SanGuo.canvas == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclassloader", "system", "SanGuo"});
            for (int i = 0; i < 100 && GameCanvas.frameTick < 2; i++) {
                Thread.sleep(50);
            }
        }
    }

    /** A new game as on a launch with the intro flag as given, its loop held. */
    static GameCanvas launch(boolean introShown) throws Exception {
        start();
        GameCanvas.paused = true;
        Thread.sleep(120);
        SceneFlow.setIntro(introShown);
        screen = Image.createImage(240, 320);
        canvas = new GameCanvas();
        return canvas;
    }

    /** A new game past the tutorial: the given leader chosen, its first round dealt. */
    static void campaign(int leader) throws Exception {
        launch(true);
        for (int i = 0; i < leader; i++) {
            press(-4);
        }
        press(-5);
        step(1);
    }

    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            GameCanvas.update();
            canvas.paint(screen.getGraphics());
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** One frame with the key down. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        step(1);
        canvas.keyReleased(keyCode);
    }

    /** Steps until the sub-state is the given one, at most a hundred frames. */
    static void stepTo(int subState) {
        for (int i = 0; i < 100 && GameCanvas.getSubState() != subState; i++) {
            step(1);
        }
    }
}
