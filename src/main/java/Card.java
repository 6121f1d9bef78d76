import javax.microedition.lcdui.Graphics;

/**
 * One of the 54 cards. Its id runs 0 to 53: kind id / 4 (0 is the 3, 11 the ace, 12 the 2, 13 the
 * jokers 52 and 53) and suit id % 4. It is drawn as a placeholder card, 35 px wide.
 */
public final class Card {

    public static final int WIDTH = 35;
    public static final int HEIGHT = 48;
    private static final String[] KINDS = {"3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2"};
    private static final String[] SUITS = {"黑桃", "红桃", "梅花", "方块"};

    public byte id;
    public byte kind;
    public byte suit;
    public byte owner = -1;
    public byte position;
    public boolean selected;
    public int x;
    public int y;

    public Card(byte id, byte kind, byte suit) {
        this.id = id;
        this.kind = kind;
        this.suit = suit;
    }

    public Card(Card card) {
        this(card.id, card.kind, card.suit);
        owner = card.owner;
        position = card.position;
        x = card.x;
        y = card.y;
    }

    /** Moves the card's top-left corner; -1 keeps that coordinate. */
    public void moveTo(int x, int y) {
        if (x != -1) {
            this.x = x;
        }
        if (y != -1) {
            this.y = y;
        }
    }

    /** The card's value and suit as text, e.g. "10" and "红桃", or "小王" / "大王" for 52 and 53. */
    public static String name(int id) {
        if (id >= 52) {
            return id == 52 ? "小王" : "大王";
        }
        return SUITS[id % 4] + KINDS[id / 4];
    }

    public void draw(Graphics g, boolean faceUp) {
        g.setColor(faceUp ? 0xFFFFFF : 0x3050A0);
        g.fillRect(x, y, WIDTH, HEIGHT);
        g.setColor(0x202020);
        g.drawRect(x, y, WIDTH - 1, HEIGHT - 1);
        if (!faceUp) {
            return;
        }
        // The value and suit stand in the left 20 px that the next card in a row leaves visible.
        g.setColor(suit % 2 == 1 || id == 53 ? 0xC00000 : 0x000000);
        g.setFont(GameData.font);
        if (kind == 13) {
            g.drawString(id == 52 ? "小" : "大", x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString("王", x + 2, y + 1 + GameData.font.getHeight(), Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.drawString(KINDS[kind], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(SUITS[suit].substring(0, 1), x + 2, y + 1 + GameData.font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
}
