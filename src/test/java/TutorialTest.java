/*
 * Follows a first launch, where the intro flag is false, through the tutorial: the fixed tutorial
 * deal, the bid hint that opens the card view before bidding resumes, and the closing pages that
 * lead to the leader choice. Each test starts its own game with Phone.launch(false) and a first
 * frame, then drives it with one-frame key presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TutorialTest implements GameData {

    private static int[] ids(Card[] cards) {
        int[] ids = new int[cards.length];
        for (int i = 0; i < cards.length; i++) {
            ids[i] = cards[i].id;
        }
        return ids;
    }

    @Test
    public void theFirstLaunchDealsTheTutorialHand() throws Exception {
        Phone.launch(false);
        Phone.step(1);
        assertTrue(GameCanvas.tutorialMode);
        assertEquals(0, GameCanvas.players[0].viewSeat);
        // The tutorial deal is cardIndexGroups[0] in ascending id order, and the hero cards are
        // exactly slotIndices.
        int[] expected = cardIndexGroups[0].clone();
        Arrays.sort(expected);
        assertArrayEquals(expected, ids(GameCanvas.players[0].hand));
        assertArrayEquals(slotIndices, ids(BattleScene.heroCards));
    }

    @Test
    public void theBidHintLeadsToTheCardViewThenBiddingGoesOn() throws Exception {
        Phone.launch(false);
        Phone.step(1);
        BattleScene.currentPlayer = 0;
        GameCanvas.setState((byte) 0);
        Phone.step(1);
        // State 0 on the user's turn opens the hint, which two confirms take to sub-state 3.
        assertTrue(GameCanvas.hintMode);
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(3, GameCanvas.getSubState());
        Phone.step(10);
        Phone.press(-5);
        // After the card view, stepping to sub-state 5 and confirming uses the first slot, which
        // ends the hint and returns bidding to sub-state 0.
        Phone.stepTo(5);
        Phone.press(-5);
        assertTrue(GameCanvas.players[0].slots[0].used);
        Phone.step(1);
        assertFalse(GameCanvas.hintMode);
        assertEquals(0, GameCanvas.getSubState());
        Phone.press(-5);
        Phone.step(1);
        // The next confirm is a bid of its own, and passMask comes out as 1.
        assertEquals(1, CardPlayer.passMask);
    }

    @Test
    public void theClosingPagesLeadToTheLeaderChoiceAndTheFlagIsKept() throws Exception {
        Phone.launch(false);
        Phone.step(1);
        // instantEnd and scene 8 on state 3 skip the round straight to the closing pages.
        GameCanvas.instantEnd = true;
        GameCanvas.queueScene((byte) 8);
        GameCanvas.setState((byte) 3);
        Phone.step(1);
        Phone.press(-5);
        Phone.press(-5);
        // Two confirms through the pages must already have stored the intro flag.
        assertTrue(SceneFlow.isIntroShown());
        // On the leader choice, confirm starts a campaign without the tutorial.
        Phone.press(-5);
        Phone.step(1);
        assertFalse(GameCanvas.tutorialMode);
        // A full 17-card hand for seat 1 shows a normal campaign round was dealt.
        assertEquals(17, GameCanvas.players[1].hand.length);

        // The next launch opens on the leader choice: no round is dealt.
        Phone.canvas = new GameCanvas();
        Phone.step(1);
        assertEquals(-1, GameCanvas.getScene());
    }
}
