import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The stage shown after a settled round (1 the battle goes on, 2 the next battle, 3 the campaign
 * is won; messages 27 to 29) and the intro flag, kept in the MIDlet's record store.
 */
public final class SceneFlow {

    private static final String STORE = "sanguo";
    /** The frames a stage takes to come in, and as many again until it has run its course. */
    private static final int STEP_TICKS = 15;

    private static int stage;
    private static int ticks;

    private SceneFlow() {
    }

    public static void setStage(int n) {
        stage = n;
        ticks = 0;
    }

    public static int currentStage() {
        return stage;
    }

    /** Steps the stage one frame; true once it has reached step (1 come in, 2 run its course). */
    public static boolean isStage(int step) {
        ticks++;
        return ticks >= step * STEP_TICKS;
    }

    /** The stage's text on a band that slides in from the left. */
    public static void drawStage(Graphics g) {
        int left = Math.min(0, (ticks - STEP_TICKS) * 16);
        g.setColor(0x602020);
        g.fillRect(left, 130, 240, 40);
        g.setFont(GameData.font);
        g.setColor(0xFFFF80);
        g.drawString(GameCanvas.messageBox.line(26 + stage, 0), left + 120, 142, Graphics.TOP | Graphics.HCENTER);
    }

    public static void setIntro(boolean shown) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = {(byte) (shown ? 1 : 0)};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            DeckHelper.log("intro flag not kept: " + e);
        }
    }

    public static boolean isIntroShown() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            boolean shown = store.getNumRecords() > 0 && store.getRecord(1)[0] == 1;
            store.closeRecordStore();
            return shown;
        } catch (RecordStoreException e) {
            return false;
        }
    }
}
