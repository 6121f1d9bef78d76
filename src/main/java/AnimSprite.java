import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from the sheet path + ".png" and the animations that run through them, both listed in
 * path + ".txt": a line "f x y w h ax ay [label]" is the next frame (its region of the sheet, the
 * point of it drawn at the given position, and text drawn over it), a line "a ticks frame ..." the
 * next animation (each frame held for that many ticks).
 */
public final class AnimSprite {

    public int animId;
    public int flip;

    private Image sheet;
    private int[][] frames;
    private String[] labels;
    private int[][] anims;
    private int step = 1;
    private int ticks;
    private boolean finished;
    private int posX;
    private int posY;

    public AnimSprite(String path) {
        try {
            sheet = Image.createImage(path + ".png");
        } catch (IOException e) {
            throw new RuntimeException("missing resource " + path + ".png");
        }
        Vector frameLines = new Vector();
        Vector animLines = new Vector();
        String[] lines = DeckHelper.split(DeckHelper.readText(path + ".txt"), '\n');
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("f ")) {
                frameLines.addElement(lines[i]);
            } else if (lines[i].startsWith("a ")) {
                animLines.addElement(lines[i]);
            }
        }
        frames = new int[frameLines.size()][];
        labels = new String[frames.length];
        for (int i = 0; i < frames.length; i++) {
            String[] words = DeckHelper.split(((String) frameLines.elementAt(i)).trim(), ' ');
            frames[i] = numbers(words, 1, 7);
            labels[i] = words.length > 7 ? words[7] : null;
        }
        anims = new int[animLines.size()][];
        for (int i = 0; i < anims.length; i++) {
            String[] words = DeckHelper.split(((String) animLines.elementAt(i)).trim(), ' ');
            anims[i] = numbers(words, 1, words.length);
        }
    }

    private static int[] numbers(String[] words, int from, int to) {
        int[] result = new int[to - from];
        for (int i = from; i < to; i++) {
            result[i - from] = Integer.parseInt(words[i]);
        }
        return result;
    }

    /** Starts animation n; an animation already running goes on unless restart is set. */
    public void setAnimation(int n, boolean restart) {
        if (restart || n != animId) {
            animId = n;
            step = 1;
            ticks = 0;
            finished = false;
        }
    }

    /**
     * One tick. A looping animation starts over after its last frame; any other one stops there
     * and from then on says true.
     */
    public boolean update(boolean loop) {
        if (finished) {
            return true;
        }
        int[] anim = anims[animId];
        if (++ticks >= anim[0]) {
            ticks = 0;
            if (step + 1 < anim.length) {
                step++;
            } else if (loop) {
                step = 1;
            } else {
                finished = true;
            }
        }
        return finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** The running frame; at the setPosition point when x and y are both -1. */
    public void draw(Graphics g, int x, int y) {
        if (x == -1 && y == -1) {
            x = posX;
            y = posY;
        }
        drawFrame(g, x, y, anims[animId][step]);
    }

    public void drawFrame(Graphics g, int x, int y, int frame) {
        int[] f = frames[frame];
        int left = x - (flip == 1 ? f[2] - f[4] : f[4]);
        int top = y - f[5];
        if (f[2] > 0 && f[3] > 0) {
            g.drawRegion(sheet, f[0], f[1], f[2], f[3], flip == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    left, top, Graphics.TOP | Graphics.LEFT);
        }
        if (labels[frame] != null) {
            g.setFont(GameData.font);
            g.setColor(0xFFFFFF);
            g.drawString(labels[frame], left + f[2] / 2, top + (f[3] - GameData.font.getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The width of a frame. */
    public int charWidth(int frame) {
        return frames[frame][2];
    }

    public void release() {
        sheet = null;
        frames = null;
        anims = null;
    }
}
