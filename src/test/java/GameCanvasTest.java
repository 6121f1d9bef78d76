/*
 * Checks the MIDlet lifecycle against real time, and the bid passing and pause menu through
 * stepped frames. The lifecycle test counts how far GameCanvas.frameTick moves during a sleep,
 * which needs the frame thread running and GameCanvas.paused cleared. The other tests start a
 * campaign and step single frames, reading passMask, currentPlayer and the scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameCanvasTest {

    /**
     * Counts frames in wall-clock time, so the result depends on the frame thread's timing.
     */
    private static int framesIn(int millis) throws InterruptedException {
        int before = GameCanvas.frameTick;
        Thread.sleep(millis);
        return GameCanvas.frameTick - before;
    }

    @Test
    public void theMidletShowsItsCanvasAndStopsAndResumesItsFrames() throws Exception {
        Phone.start();
        GameCanvas.paused = false;
        GameCanvas canvas = SanGuo.canvas;
        assertSame(canvas, Display.getDisplay(SanGuo.app).getCurrent());
        assertTrue(framesIn(400) > 2);

        SanGuo.app.pauseApp();
        // Waits for any frame already in progress to finish before counting, so a late tick does
        // not spoil the zero.
        Thread.sleep(100);
        assertEquals(0, framesIn(400));

        SanGuo.app.startApp();
        assertSame(canvas, SanGuo.canvas);
        assertTrue(framesIn(400) > 2);
        // Pauses frames again so that later tests can step them by hand.
        GameCanvas.paused = true;
    }

    /** Steps while the seats that have bid are still the given ones (an AI takes a dozen frames). */
    private static void stepWhile(int passMask) {
        // At most 30 frames, so a seat that never bids ends the loop instead of hanging.
        for (int i = 0; i < 30 && CardPlayer.passMask == passMask; i++) {
            Phone.step(1);
        }
    }

    @Test
    public void aBidPassesFromSeatToSeat() throws Exception {
        Phone.campaign(0);
        for (int i = 0; i < 3; i++) {
            GameCanvas.players[i].slots[0].activate();
        }
        BattleScene.currentPlayer = 1;
        GameCanvas.players[1].bidLevel = 1;
        GameCanvas.setState((byte) 0);
        stepWhile(0);
        // Seat 1's AI has bid; the bid passes to seat 0, the user, at sub-state 0.
        assertEquals(2, CardPlayer.passMask);
        assertEquals(0, BattleScene.currentPlayer);
        assertEquals(0, GameCanvas.getSubState());

        // The user's bid starts at the lowest one still open.
        GameCanvas.players[0].bidLevel = 0;
        Phone.step(1);
        // In round 1 the lowest open bid is 1; in a later round r it is r + 1.
        assertEquals(BattleScene.round == 1 ? 1 : BattleScene.round + 1, GameCanvas.players[0].bidLevel);
        Phone.press(-5);
        Phone.step(1);
        assertEquals(3, CardPlayer.passMask);
        assertEquals(2, BattleScene.currentPlayer);

        stepWhile(3);
        assertEquals(7, CardPlayer.passMask);
        Phone.step(2);
        assertEquals(3, GameCanvas.getScene());
        // Once all three seats have bid, the starting player holds a 20-card hand.
        assertEquals(20, GameCanvas.players[BattleScene.startPlayer].hand.length);
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuAndResumeKeepsTheBid() throws Exception {
        Phone.campaign(0);
        Phone.step(3);
        byte seat = BattleScene.currentPlayer;
        Card[] hand = GameCanvas.players[1].hand;
        Phone.press(-6);
        Phone.step(1);
        assertEquals(7, GameCanvas.getScene());
        Phone.step(5);
        assertEquals(seat, BattleScene.currentPlayer);

        Phone.press(-5);
        assertEquals(0, GameCanvas.getScene());
        assertEquals(seat, BattleScene.currentPlayer);
        // The same hand array object is still seat 1's, so resuming did not deal again.
        assertSame(hand, GameCanvas.players[1].hand);
    }
}
