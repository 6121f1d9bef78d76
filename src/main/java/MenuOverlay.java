import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Pages of text over the table, read from a text resource in which a line "@n" starts entry n and
 * a line "--" starts the entry's next page. The reader turns the pages with the confirm key.
 * Text is drawn with GameData.font and wrapped every width / GameData.charWidth characters.
 */
public final class MenuOverlay {

    /** The prompt drawn under a message until the confirm key is pressed. */
    public static final MenuOverlay dialog = new MenuOverlay();

    static {
        dialog.load("/messages.txt", 25);
    }

    private String[][] entries;
    private int entry;
    private int page;
    private boolean read;
    private int ticks;
    private int x;
    private int y;
    private int width = 240;
    private int height = 320;

    /** Loads the pages of one entry, or every entry when entry is -1. */
    public void load(String path, int entry) {
        String[] lines = DeckHelper.split(DeckHelper.readText(path), '\n');
        Vector all = new Vector();
        Vector pages = new Vector();
        StringBuffer text = new StringBuffer();
        int id = -1;
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i] : "@";
            if (!line.startsWith("@") && !line.equals("--")) {
                text.append(text.length() == 0 ? "" : "\n").append(line);
                continue;
            }
            if (id >= 0) {
                pages.addElement(text.toString());
            }
            text = new StringBuffer();
            if (line.startsWith("@")) {
                if (id >= 0) {
                    String[] done = new String[pages.size()];
                    pages.copyInto(done);
                    all.setElementAt(done, id);
                }
                pages = new Vector();
                if (i < lines.length) {
                    id = Integer.parseInt(line.substring(1).trim());
                    all.setSize(Math.max(all.size(), id + 1));
                }
            }
        }
        entries = new String[all.size()][];
        all.copyInto(entries);
        this.entry = entry;
        page = 0;
        read = false;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** One frame without a cursor: the prompt's blink, or a page turned. */
    public boolean update(boolean loop) {
        return update(loop, null);
    }

    /**
     * One frame: the confirm key turns the page. True once the reader has gone through the last
     * page, unless loop turns it back to the first. With a cursor the lines of the page are items
     * that up and down choose between (cursor[0]); confirm then takes one and says true.
     */
    public boolean update(boolean loop, int[] cursor) {
        ticks++;
        if (cursor != null) {
            int items = DeckHelper.split(entries[entry][page], '\n').length;
            if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(64)) {
                GameCanvas.moveCursor(cursor, -1, items);
            }
            if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(4096)) {
                GameCanvas.moveCursor(cursor, 1, items);
            }
            return GameCanvas.isReady();
        }
        if (!read && GameCanvas.isReady()) {
            if (page + 1 < entries[entry].length) {
                page++;
            } else if (loop) {
                page = 0;
            } else {
                read = true;
            }
        }
        return read;
    }

    /** 10 while more pages follow, 11 on the last page. */
    public byte getSelection() {
        return (byte) (page + 1 < entries[entry].length ? 10 : 11);
    }

    /** The page in its bounds, on a dark box when framed. */
    public void draw(Graphics g, boolean framed) {
        if (framed) {
            g.setColor(0x202840);
            g.fillRect(x, y, width, height);
            g.setColor(0xC0A060);
            g.drawRect(x, y, width - 1, height - 1);
        }
        drawText(g, entries[entry][page], x + 4, y + 4, width - 8, GameData.font.getHeight() + 2, -1);
    }

    /** The page's text ending at x (the prompt), shown every other half second. */
    public void draw(Graphics g, int x, int y) {
        if (ticks % 20 < 10) {
            g.setFont(GameData.font);
            g.setColor(0xFFFF80);
            g.drawString(entries[entry][page], x, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** The lines of the page as items, the one at cursor[0] marked. */
    public void drawItems(Graphics g, int[] cursor) {
        drawText(g, entries[entry][page], x + 16, y + 8, width - 20, GameData.font.getHeight() + 6, cursor[0]);
    }

    /** Entry id of the message table, wrapped to the panel; a "%" in it names the card thrown away. */
    public void drawMessage(Graphics g, int id, int x, int y, int lineHeight) {
        String text = entries[id][0];
        int at = text.indexOf('%');
        if (at >= 0) {
            text = text.substring(0, at) + Card.name(CardSlot.discardIds[0]) + text.substring(at + 1);
        }
        drawText(g, text, x, y, 170, lineHeight, -1);
    }

    /** Line n of entry id (0 is a general's name, the rest its description). */
    public String line(int id, int n) {
        return DeckHelper.split(entries[id][0], '\n')[n];
    }

    /** Draws text from x, y, breaking at new lines and wherever width is full; marks line mark. */
    public static void drawText(Graphics g, String text, int x, int y, int width, int lineHeight, int mark) {
        g.setFont(GameData.font);
        int perLine = Math.max(1, width / GameData.charWidth);
        String[] lines = DeckHelper.split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            g.setColor(i == mark ? 0xFFFF00 : 0xFFFFFF);
            if (i == mark) {
                g.drawString(">", x - 10, y, Graphics.TOP | Graphics.LEFT);
            }
            do {
                int n = Math.min(perLine, line.length());
                g.drawString(line.substring(0, n), x, y, Graphics.TOP | Graphics.LEFT);
                line = line.substring(n);
                y += lineHeight;
            } while (line.length() > 0);
        }
    }
}
