/*
 * Exercises the general cards held in the seats' CardSlot objects during bidding and play. Tests
 * set BattleScene and GameCanvas statics directly to reach a turn, then either press keys and step
 * frames as the user or call a seat's updateTurn as the AI. They check the slot's used and ready
 * flags, the weather a card sets, the pass and timeout fields it gives other seats, and a card
 * that ends the round at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardSlotTest {

    /** A campaign for the first leader, seat 0 to bid, no card used yet. */
    private static CardPlayer userToBid() throws Exception {
        Phone.campaign(0);
        BattleScene.currentPlayer = 0;
        BattleScene.weather = 0;
        GameCanvas.setState((byte) 0);
        return GameCanvas.players[0];
    }

    @Test
    public void theUserUsesABiddingCardAndBiddingGoesOn() throws Exception {
        CardPlayer user = userToBid();
        Phone.press(-7);
        assertEquals(3, GameCanvas.getSubState());
        Phone.step(10);
        Phone.press(-5);
        Phone.stepTo(5);
        // The first confirm after reaching sub-state 5 does not yet use the card; the second one
        // does.
        assertFalse(user.slots[0].used);
        Phone.press(-5);
        assertTrue(user.slots[0].used);
        assertEquals(1, BattleScene.weather);
        assertEquals(0, GameCanvas.getSubState());
        Phone.press(-5);
        Phone.step(1);
        // Bit 0 of passMask marks seat 0 as having bid, and the bid moves on to seat 2.
        assertEquals(1, CardPlayer.passMask);
        assertEquals(2, BattleScene.currentPlayer);
    }

    @Test
    public void anAiPlayCardMakesBothOtherSeatsPass() throws Exception {
        Phone.campaign(0);
        BattleScene.targetShown = true;
        BattleScene.currentPlayer = 1;
        GameCanvas.setSubState((byte) 0);
        CardPlayer ai = GameCanvas.players[1];
        // Seat 1's first slot is used up first so that updateTurn takes the second one.
        ai.slots[0].activate();
        assertTrue(ai.slots[1].canActivate());
        ai.updateTurn();
        assertTrue(ai.slots[1].used);
        assertEquals(1, GameCanvas.players[0].pendingTimeout);
        assertEquals(0, ai.pendingTimeout);
        // The two seats other than the AI each get a pending timeout of 1, the AI itself 0.
        assertEquals(1, GameCanvas.players[2].pendingTimeout);

        // The user's turn passes, throwing a card away under autoPlay, then seat 2's.
        CardPlayer user = GameCanvas.players[0];
        user.autoPlay = true;
        GameCanvas.players[2].slots[1].activate();
        int cards = user.cardCount;
        BattleScene.currentPlayer = 0;
        GameCanvas.queueScene((byte) 3);
        GameCanvas.setState((byte) 5);
        Phone.step(2);
        assertEquals(11, GameCanvas.getSubState());
        // Under autoPlay the user's turn throws one card away and ends at sub-state 11.
        assertEquals(cards - 1, user.cardCount);
        Phone.press(-5);
        Phone.step(4);
        assertEquals(2, BattleScene.currentPlayer);
        // Bounded at 100 frames so a stuck seat 2 fails the assertion below instead of hanging the
        // test.
        for (int i = 0; i < 100 && BattleScene.currentPlayer == 2; i++) {
            Phone.step(1);
        }
        assertEquals(1, BattleScene.currentPlayer);
        assertEquals(cards - 1, user.cardCount);
    }

    @Test
    public void theUsersBonusCardEndsTheRoundAtOnce() throws Exception {
        Phone.campaign(0);
        BattleScene.weather = 2;
        BattleScene.targetShown = true;
        BattleScene.currentPlayer = 0;
        CardPlayer user = GameCanvas.players[0];
        // Slot 1 holds a general of type 13 and is made the active slot.
        user.slots[1] = new CardSlot(13, 0);
        user.activeIndex = 1;
        GameCanvas.queueScene((byte) 3);
        GameCanvas.setState((byte) 5);
        Phone.step(10);
        Phone.press(-5);
        Phone.step(10);
        assertEquals(8, GameCanvas.getScene());
        assertTrue(GameCanvas.instantEnd);
        // The round ends on the user's play alone: damage 160 with seat 0 as last attacker, and
        // seat 0 ends above its starting troops.
        assertEquals(160, BattleScene.damage);
        assertEquals(0, BattleScene.lastAttacker);
        assertTrue(GameCanvas.players[0].turnPoints > GameCanvas.START_TROOPS);
    }

    @Test
    public void anAiTakesNoUserEffectAndANewDealReadiesACard() throws Exception {
        Phone.campaign(0);
        BattleScene.targetShown = true;
        CardSlot autoPlay = new CardSlot(1, 1);
        // A slot given to seat 1 is ready, but while targetShown is true the AI cannot activate
        // it.
        assertTrue(autoPlay.isReady());
        assertFalse(autoPlay.canActivate());
        BattleScene.targetShown = false;
        CardSlot joker = new CardSlot(2, 1);
        assertTrue(joker.isReady());
        assertFalse(joker.canActivate());

        joker.activate();
        assertTrue(GameCanvas.players[1].jokerReserved);
        // Activating reserves the joker on seat 1 and leaves the slot not ready until clear
        // readies it again.
        assertFalse(joker.isReady());
        joker.clear();
        assertTrue(joker.isReady());
    }
}
