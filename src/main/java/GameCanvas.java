import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The canvas that runs the game, 240x320, full screen: a frame loop on its own thread that
 * updates, then paints, while the game is not paused; the keys as bits (1 up, 2 down, 4 left,
 * 8 right, 16 key 0, 32 to 8192 keys 1 to 9, 16384 *, 32768 #, 65536 left soft, 131072 right
 * soft, 262144 fire); the battle's phases (0 bidding, 3 play, 7 the in-game menu, 8 settlement)
 * and the screens the battle is left for (4 the leader choice, 8 the campaign's end).
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {

    /** The troops each seat starts a battle with. */
    public static final short START_TROOPS = 100;
    private static final byte BATTLE = 3;
    private static final byte CHOICE = 4;
    private static final byte END = 8;
    private static final String[] UNITS = {"", "分", "倍"};

    public static CardPlayer[] players = new CardPlayer[3];
    /** The Graphics being painted. */
    public static Graphics screen;
    public static volatile boolean paused = false;
    public static Player bgPlayer;
    public static Player sfxPlayer;

    public static AnimSprite panelSprite;
    public static AnimSprite hintArrow;
    public static AnimSprite effects;
    public static BitmapFont skillSprite;
    public static BitmapFont digitSprite;
    public static MenuOverlay messageBox;
    public static MenuOverlay bidHint;
    public static MenuOverlay playHint;
    public static MenuOverlay leftMenu;
    public static MenuOverlay rightMenu;
    private static MenuOverlay menu;
    /** The animations of /wujiangka: the card turning over, and one card swapped for the other. */
    public static int heroFrame = 0;
    public static int swapAnim = 1;

    public static boolean instantEnd = false;
    public static boolean skipPending = false;
    public static boolean bonusPending = false;
    public static boolean introShown = false;
    public static boolean tutorialMode = false;
    public static boolean hintMode = false;
    // Settings that nothing changes keep these values.
    public static boolean fastMode = false;
    public static boolean noHint = false;
    public static boolean showAllHands = false;
    public static boolean wideLayout = false;
    public static int overlayState = 0;
    public static int phaseCode = 0;

    /** Frames since the start, or since the in-game menu opened. */
    public static int frameTick = 0;
    public static int[] layerFrames = new int[2];
    /** The in-game menu's cursor. */
    public static int[] menuCursor = new int[1];
    /** The generals recruited in the last battle, for seat 0's two slots; -1 for none. */
    public static int[] selectedSlots = {-1, -1};

    private static byte view;
    private static byte scene;
    private static byte nextScene = -1;
    private static byte menuFrom;
    private static byte state;
    private static byte subState;
    private static int leader;
    private static final Object keyLock = new Object();
    private static int pressed;
    private static int held;
    private static int newPressed;

    public GameCanvas() {
        setFullScreenMode(true);
        scene = -1;
        leader = 0;
        for (byte i = 0; i < 3; i++) {
            players[i] = new CardPlayer(i);
        }
        panelSprite = new AnimSprite("/mianban");
        hintArrow = new AnimSprite("/jiantou");
        effects = new AnimSprite("/kuang");
        skillSprite = new BitmapFont("/jineng");
        digitSprite = new BitmapFont(null);
        messageBox = new MenuOverlay();
        messageBox.load("/messages.txt", -1);
        bidHint = hint(1);
        playHint = hint(2);
        menu = new MenuOverlay();
        menu.load("/messages.txt", 26);
        menu.setBounds(60, 135, 120, 50);
        try {
            bgPlayer = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
            bgPlayer.setLoopCount(-1);
            bgPlayer.start();
        } catch (Exception e) {
            bgPlayer = null;
            DeckHelper.log("No music: " + e);
        }
        introShown = SceneFlow.isIntroShown();
        if (introShown) {
            view = CHOICE;
        } else {
            // The first launch is the tutorial: the first leader with its starting generals.
            startCampaign();
            tutorialMode = true;
        }
        new Thread(this).start();
    }

    private static MenuOverlay hint(int entry) {
        MenuOverlay hint = new MenuOverlay();
        hint.load("/jiaoxue.bin", entry);
        hint.setBounds(45, 75, 150, 140);
        return hint;
    }

    public void run() {
        while (true) {
            if (!paused) {
                update();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame; paint waits for it, so that it never draws a half-dealt round. */
    static synchronized void update() {
        synchronized (keyLock) {
            pressed = newPressed;
            newPressed = 0;
        }
        frameTick++;
        if (view == CHOICE) {
            if (isKeyPressed(4) || isKeyPressed(256)) {
                leader = (leader + 2) % 3;
            }
            if (isKeyPressed(8) || isKeyPressed(1024)) {
                leader = (leader + 1) % 3;
            }
            if (isReady()) {
                startCampaign();
            }
            return;
        }
        if (view == END) {
            if (isReady()) {
                switchScene(CHOICE);
            }
            return;
        }
        if (nextScene != -1) {
            enterScene();
        }
        if (tutorialMode) {
            // Each hint shows until the card it leads to is used: slot 0 in bidding, slot 1 in play.
            hintMode = !players[0].slots[scene == 0 ? 0 : 1].used;
        }
        switch (scene) {
            case 0:
                BattleScene.runTurn();
                break;
            case 3:
                BattleScene.advanceTurn();
                break;
            case 7:
                if (menu.update(false, menuCursor)) {
                    if (menuCursor[0] == 0) {
                        scene = menuFrom;
                    } else {
                        SanGuo.app.notifyDestroyed();
                    }
                }
                break;
            case 8:
                BattleScene.handlePhase();
                break;
        }
        BattleScene.tickEffects();
        BattleScene.refreshBanner();
        players[0].showAvatar();
    }

    /** Enters the queued phase; entering bidding deals a new round. */
    private static void enterScene() {
        if (nextScene == 7) {
            menuFrom = scene;
        }
        scene = nextScene;
        nextScene = -1;
        if (scene != 0) {
            return;
        }
        setState((byte) 0);
        BattleScene.resetBattle();
        if (tutorialMode) {
            BattleScene.dealInitialCards();
        } else {
            BattleScene.redistributeCards(players);
        }
        BattleScene.loadResources();
        BattleScene.updateLanes();
    }

    /**
     * A new campaign with the user as the chosen leader: the seats take their leaders, each holds
     * its leader's cities with the capital first, and the first battle starts.
     */
    private static void startCampaign() {
        tutorialMode = false;
        hintMode = false;
        for (int i = 0; i < 3; i++) {
            CardPlayer player = players[i];
            player.setSeat(turnOrders[leader][i]);
            player.loadSprites();
            player.playedCards.removeAllElements();
            for (int row = 0; row < buttonTable.length; row++) {
                if (buttonTable[row][0] != player.viewSeat) {
                    continue;
                }
                PlayRecord city = new PlayRecord(buttonTable[row][2], player.viewSeat, buttonTable[row][5]);
                if (city.kind == 0) {
                    player.playedCards.insertElementAt(city, 0);
                } else {
                    player.playedCards.addElement(city);
                }
            }
        }
        selectedSlots[0] = -1;
        selectedSlots[1] = -1;
        switchScene(BATTLE);
    }

    /**
     * Leaves the battle for a screen: 4 the leader choice, 8 the campaign's end, or 3 the next
     * battle (troops back to the start value, generals back in the slots, then a new deal).
     */
    public static void switchScene(byte n) {
        view = n;
        if (n != BATTLE) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            players[i].turnPoints = START_TROOPS;
            players[i].passed = false;
            for (int k = 0; k < 2; k++) {
                players[i].slots[k] = new CardSlot(groupStarts[players[i].viewSeat] + k, i);
            }
        }
        for (int k = 0; k < 2; k++) {
            if (selectedSlots[k] >= 0) {
                players[0].slots[k] = new CardSlot(selectedSlots[k], 0);
            }
        }
        queueScene((byte) 0);
    }

    public static void queueScene(byte n) {
        nextScene = n;
    }

    public static int getScene() {
        return scene;
    }

    public static void setState(byte s) {
        state = s;
        subState = 0;
    }

    public static int getState() {
        return state;
    }

    public static void setSubState(byte s) {
        subState = s;
    }

    public static int getSubState() {
        return subState;
    }

    protected void paint(Graphics g) {
        synchronized (GameCanvas.class) {
            paintFrame(g);
        }
    }

    private static void paintFrame(Graphics g) {
        screen = g;
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        if (view == CHOICE) {
            drawTitle(g, 30, leaderNames[leader]);
            return;
        }
        if (view == END) {
            drawTitle(g, 31, leaderNames[leader]);
            return;
        }
        switch (scene == 7 ? menuFrom : scene) {
            case 0:
                BattleScene.renderBattle(g);
                break;
            case 3:
                BattleScene.renderDealPhase(g);
                break;
            case 8:
                // Once a battle has ended the seats hold no generals: its stage shows over the bare table.
                if (players[0].slots[0] != null) {
                    BattleScene.renderDealPhase(g);
                } else {
                    BattleScene.renderBackground(g);
                }
                BattleScene.renderPhase(g);
                break;
            default:
                return;
        }
        players[0].drawAvatar(g);
        if (scene == 7) {
            effects.draw(g, 120, 160);
            panelSprite.drawFrame(g, 120, 160, layerFrames[1]);
            menu.drawItems(g, menuCursor);
        }
    }

    /** The lines of message id over the screen, a "%" in the first standing for the leader's name. */
    private static void drawTitle(Graphics g, int id, String name) {
        String text = messageBox.line(id, 0);
        int at = text.indexOf('%');
        g.setFont(font);
        g.setColor(0xFFFF80);
        g.drawString(text.substring(0, at) + name + text.substring(at + 1), 120, 100, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(messageBox.line(id, 1), 120, 130, Graphics.TOP | Graphics.HCENTER);
    }

    /** A number at the top (kind 1 the bid, 2 the multiplier) or a seat's cards left (kind 0). */
    public static void drawCounter(int value, int x, int y, int kind, int centred) {
        screen.setFont(font);
        screen.setColor(0xFFFFFF);
        screen.drawString(value + UNITS[kind], x, y, Graphics.TOP | (centred == 1 ? Graphics.HCENTER : Graphics.LEFT));
    }

    /** The labels of the soft keys (messages 30 + label), -1 for none. */
    public static void drawSoftKeys(Graphics g, int left, int right) {
        if (left != -1) {
            drawSoftKey(g, left, 0);
        }
        if (right != -1) {
            drawSoftKey(g, right, 200);
        }
    }

    private static void drawSoftKey(Graphics g, int label, int x) {
        g.setColor(0x101010);
        g.fillRect(x, 302, 40, 18);
        g.setFont(font);
        g.setColor(0xFFFF80);
        g.drawString(messageBox.line(30 + label, 0), x + 20, 304, Graphics.TOP | Graphics.HCENTER);
    }

    /** Moves cursor[0] by step through count items; a count of -1 puts it back on the first. */
    public static void moveCursor(int[] cursor, int step, int count) {
        cursor[0] = count < 0 ? 0 : (cursor[0] + step + count) % count;
    }

    protected void keyPressed(int keyCode) {
        synchronized (keyLock) {
            newPressed |= keyBit(keyCode);
            held |= keyBit(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (keyLock) {
            held &= ~keyBit(keyCode);
        }
    }

    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 262144;
            case -6:
                return 65536;
            case -7:
                return 131072;
            case 42:
                return 16384;
            case 35:
                return 32768;
            default:
                return keyCode >= 48 && keyCode <= 57 ? 16 << (keyCode - 48) : 0;
        }
    }

    /** True in the frame the key went down. */
    public static boolean isKeyPressed(int bit) {
        return (pressed & bit) != 0;
    }

    /** True while the key is held. */
    public static boolean isKeyRepeated(int bit) {
        return (held & bit) != 0;
    }

    /** The confirm key, on the settlement screens. */
    public static boolean isReady() {
        return isKeyPressed(262144) || isKeyPressed(512);
    }
}
