import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A general's skill card in one of a seat's two slots. Its type is the general's index (0 to 21,
 * GameData.generalPaths); the message table holds the general's name and description under the
 * same index. Each general has one effect, used once per deal: in bidding (before the hero cards
 * show) the multiplier up one or jokerReserved on the user; in play both other seats pass their
 * next turn, autoPlay on the user, or the round ends at once (skipPending, or bonusPending with the
 * bid forced to 40).
 */
public final class CardSlot implements GameData {

    private static final byte RAISE = 0;
    private static final byte JOKER = 1;
    private static final byte TIMEOUT = 2;
    private static final byte AUTO_PLAY = 3;
    private static final byte SKIP = 4;
    private static final byte BONUS = 5;

    /** The effect of each general. The first of each starting pair works in bidding, the second in play. */
    private static final byte[] EFFECTS = {
        RAISE, AUTO_PLAY, JOKER, SKIP, TIMEOUT,
        RAISE, TIMEOUT, JOKER, BONUS, RAISE, SKIP,
        RAISE, TIMEOUT, BONUS, JOKER,
        SKIP, RAISE, TIMEOUT, BONUS, JOKER, AUTO_PLAY, RAISE
    };

    public static boolean firstTipShown = false;
    public static boolean secondTipShown = false;
    /** The id of the card the user's last pass threw away. */
    public static int[] discardIds = {0};

    public int type;
    public boolean used = false;
    private final int seat;
    private final AnimSprite card = new AnimSprite("/wujiangka");
    private Image icon;

    public CardSlot(int general, int seat) {
        this.type = general;
        this.seat = seat;
        card.setAnimation(GameCanvas.heroFrame, true);
    }

    public static boolean accepts(int viewSeat, int general) {
        for (int i = 0; i < groupIndices[viewSeat].length; i++) {
            if (groupIndices[viewSeat][i] == general) {
                return true;
            }
        }
        return false;
    }

    public static int cardId(int kind, int suit) {
        return kind * 4 + suit;
    }

    /** The user may use the card now: it is unused and its phase is the current one. */
    public boolean isReady() {
        return !used && (EFFECTS[type] >= TIMEOUT) == BattleScene.targetShown;
    }

    /** An AI seat uses the card now: as isReady, unless only the user may have its effect. */
    public boolean canActivate() {
        return isReady() && EFFECTS[type] != JOKER && EFFECTS[type] != AUTO_PLAY;
    }

    /** Steps the card-turn animation; true once it has ended. */
    public boolean advance() {
        return card.update(false);
    }

    public boolean isFinished() {
        return card.isFinished();
    }

    /** Uses the card: its effect takes hold. */
    public void activate() {
        used = true;
        switch (EFFECTS[type]) {
            case RAISE:
                if (BattleScene.weather < 5) {
                    BattleScene.weather++;
                }
                break;
            case JOKER:
                GameCanvas.players[seat].jokerReserved = true;
                break;
            case TIMEOUT:
                GameCanvas.players[(seat + 1) % 3].pendingTimeout = 1;
                GameCanvas.players[(seat + 2) % 3].pendingTimeout = 1;
                break;
            case AUTO_PLAY:
                GameCanvas.players[seat].autoPlay = true;
                break;
            case SKIP:
                GameCanvas.skipPending = true;
                break;
            default:
                GameCanvas.bonusPending = true;
                break;
        }
    }

    /** Uses the card if it is not used yet. No effect takes a second step, so nothing is left to do. */
    public boolean apply() {
        if (!used) {
            activate();
        }
        return false;
    }

    /** A new deal: the card is unused again, and the tip shown with it is not shown again. */
    public void clear() {
        if (used) {
            firstTipShown |= type == 11;
            secondTipShown |= type == 13;
        }
        used = false;
        card.setAnimation(GameCanvas.heroFrame, true);
    }

    /** The card turning over, then the general's name on it. */
    public void draw(Graphics g, int x, int y) {
        card.draw(g, x, y);
        if (card.isFinished()) {
            g.setFont(font);
            g.setColor(0xFFFF80);
            g.drawString(GameCanvas.messageBox.line(type, 0), x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The general's picture, centred on x, y. */
    public void drawIcon(Graphics g, int x, int y) {
        if (icon == null) {
            try {
                icon = Image.createImage(generalPaths[type] + ".png");
            } catch (IOException e) {
                throw new RuntimeException("missing resource " + generalPaths[type] + ".png");
            }
        }
        g.drawImage(icon, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawName(Graphics g, int x, int y) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(GameCanvas.messageBox.line(type, 0), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** What the card does, with the blinking prompt to go on. */
    public void drawDescription(Graphics g, int x, int y) {
        String text = GameCanvas.messageBox.line(type, 1);
        MenuOverlay.drawText(g, text, x, y, 170, font.getHeight() + 2, -1);
        MenuOverlay.dialog.draw(g, x + 163, y + 62);
    }

    /** The description's prompt blinks while it is shown. */
    public static void updateDescription() {
        MenuOverlay.dialog.update(true);
    }

    /** Tip id of the message table, in place of a description. */
    public static void drawTip(Graphics g, int id, int x, int y) {
        GameCanvas.messageBox.drawMessage(g, id, x, y, font.getHeight() + 2);
        MenuOverlay.dialog.draw(g, x + 163, y + 62);
    }
}
