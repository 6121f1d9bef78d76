import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal cells drawn one at a time (path + ".png"), and numbers drawn with the device
 * font in cells of the same kind. A font made without a path has no strip.
 */
public final class BitmapFont {

    private Image strip;

    public BitmapFont(String path) {
        if (path == null) {
            return;
        }
        try {
            strip = Image.createImage(path + ".png");
        } catch (IOException e) {
            throw new RuntimeException("missing resource " + path + ".png");
        }
    }

    /** Cell number cell of the strip, cellWidth wide, with its top-left corner at x, y. */
    public void drawFrame(Graphics g, int cell, int x, int y, int cellWidth) {
        g.drawRegion(strip, cell * cellWidth, 0, cellWidth, strip.getHeight(), 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** The digits of n, one cell of cellWidth each, from x, y on. */
    public void drawNumber(Graphics g, int n, int x, int y, int cellWidth) {
        String digits = String.valueOf(n);
        g.setFont(GameData.font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < digits.length(); i++) {
            g.drawString(digits.substring(i, i + 1), x + i * cellWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
