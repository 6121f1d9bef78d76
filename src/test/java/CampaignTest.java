/*
 * Drives whole campaign rounds through the game's own frame loop and checks the campaign state
 * left behind. Each test starts a campaign for one leader through Phone.campaign, then reads the
 * seats' PlayRecord lists (cities), slot types (generals) and turnPoints (troops). The helper
 * settle fakes the end of a played round by setting the bid's winner, the last attacker and the
 * damage, then queues scene 8 and steps two frames. The rest of each test presses keys and steps
 * frames to follow the stage that comes after the settled round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Implements GameData only to reach its tables (turnOrders, buttonTable, groupStarts,
 * groupIndices) without a prefix.
 */
public class CampaignTest implements GameData {

    /**
     * The most recently added city of a seat; the playedCards vectors hold PlayRecord elements in
     * these tests.
     */
    private static PlayRecord last(int seat) {
        return (PlayRecord) GameCanvas.players[seat].playedCards.lastElement();
    }

    /** Seat landlord took the bid; lastAttacker made the last play. */
    private static void settle(int landlord, int lastAttacker, int damage) {
        for (int i = 0; i < 3; i++) {
            GameCanvas.players[i].highlighted = i == landlord;
            // Each non-landlord's previousSeat is the other non-landlord: with landlord 1, seat 0
            // gets 3-0-1 = 2 and seat 2 gets 3-2-1 = 0.
            GameCanvas.players[i].previousSeat = (byte) (i == landlord ? -1 : 3 - i - landlord);
        }
        // As after a played round, the general's card has come in and shows the slot's general.
        while (!BattleScene.heroCard.update(false)) {
        }
        BattleScene.lastAttacker = (byte) lastAttacker;
        BattleScene.damage = damage;
        GameCanvas.queueScene((byte) 8);
        GameCanvas.setState((byte) 0);
        Phone.step(2);
    }

    @Test
    public void aLeaderStartsWithItsCitiesGeneralsAndTroops() throws Exception {
        Phone.campaign(1);
        for (int i = 0; i < 3; i++) {
            CardPlayer seat = GameCanvas.players[i];
            assertEquals(turnOrders[1][i], seat.viewSeat);
            // The first city of every leader has kind 0, a capital.
            assertEquals(0, ((PlayRecord) seat.playedCards.firstElement()).kind);
            int cities = 0;
            for (int row = 0; row < buttonTable.length; row++) {
                // Counts the buttonTable rows whose first column is this leader, one per city it
                // should start with.
                cities += buttonTable[row][0] == seat.viewSeat ? 1 : 0;
            }
            assertEquals(cities, seat.playedCards.size());
            assertEquals(seat.viewSeat, last(i).owner);
            assertEquals(groupStarts[seat.viewSeat], seat.slots[0].type);
            assertEquals(groupStarts[seat.viewSeat] + 1, seat.slots[1].type);
            assertEquals(GameCanvas.START_TROOPS, seat.turnPoints);
        }
        assertEquals(0, GameCanvas.getScene());
    }

    @Test
    public void aLostRoundCostsTheLandlordDoubleAndTheBattleGoesOn() throws Exception {
        Phone.campaign(0);
        settle(1, 0, 6);
        assertEquals(GameCanvas.START_TROOPS + 6, GameCanvas.players[0].turnPoints);
        // The landlord pays twice the damage, 6 × 2 = 12, and each of the other two seats gains 6.
        assertEquals(GameCanvas.START_TROOPS - 12, GameCanvas.players[1].turnPoints);
        assertEquals(GameCanvas.START_TROOPS + 6, GameCanvas.players[2].turnPoints);
        assertEquals(1, GameCanvas.getState());

        Phone.press(-5);
        assertEquals(4, GameCanvas.getState());
        Phone.step(40);
        assertEquals(0, GameCanvas.getScene());
        // The troop loss stays after the stage plays out and the table returns to scene 0.
        assertEquals(GameCanvas.START_TROOPS - 12, GameCanvas.players[1].turnPoints);
    }

    @Test
    public void beatingBothRivalsTakesACityOfEachAndRecruitsOnlyOwnGenerals() throws Exception {
        Phone.campaign(0);
        int cities = GameCanvas.players[0].playedCards.size();
        // Puts a general in each rival's newest city: group 0's third general with seat 1, group
        // 1's with seat 2.
        last(1).pendingSlot = groupIndices[0][2];
        last(2).pendingSlot = groupIndices[1][2];
        GameCanvas.players[1].turnPoints = 5;
        GameCanvas.players[2].turnPoints = 5;
        // Damage 5 against rivals holding 5 troops leaves both of them out of the battle.
        settle(0, 0, 5);
        assertTrue(GameCanvas.players[1].passed && GameCanvas.players[2].passed);
        assertEquals(2, GameCanvas.getState());
        assertEquals(cities + 2, GameCanvas.players[0].playedCards.size());
        assertEquals(0, last(0).owner);
        assertEquals(groupIndices[0][2], GameCanvas.selectedSlots[0]);
        // Only the group 0 general is recruited into selectedSlots; the group 1 general stays held
        // in the taken city.
        assertEquals(-1, GameCanvas.selectedSlots[1]);
        assertEquals(groupIndices[1][2], last(0).pendingSlot);

        // Stage 2: the next battle, with fresh troops and the recruited general in slot 0.
        Phone.press(-5);
        Phone.step(40);
        assertEquals(0, GameCanvas.getScene());
        assertEquals(groupIndices[0][2], GameCanvas.players[0].slots[0].type);
        for (int i = 0; i < 3; i++) {
            assertEquals(GameCanvas.START_TROOPS, GameCanvas.players[i].turnPoints);
            assertFalse(GameCanvas.players[i].passed);
        }
    }

    @Test
    public void rivalsDownToTheirCapitalsEndTheCampaign() throws Exception {
        Phone.campaign(2);
        for (int i = 1; i < 3; i++) {
            // Cuts each rival's cities down to two so that this round's loss leaves them at their
            // capitals.
            GameCanvas.players[i].playedCards.setSize(2);
            GameCanvas.players[i].turnPoints = 1;
        }
        settle(0, 0, 5);
        Phone.press(-5);
        Phone.step(20);
        // The stage's band over the table: the campaign is won.
        assertEquals(0x602020, Phone.pixel(5, 135));
        Phone.step(20);
        // The end: a key goes back to the leader choice, which starts a new campaign.
        Phone.press(-5);
        Phone.press(-5);
        Phone.step(1);
        assertEquals(0, GameCanvas.getScene());
        assertEquals(GameCanvas.START_TROOPS, GameCanvas.players[1].turnPoints);
        // The new campaign gives seat 1 fresh troops and more cities than one.
        assertTrue(GameCanvas.players[1].playedCards.size() > 1);
    }
}
