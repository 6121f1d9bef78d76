/*
 * Tests the card rules: how a set of cards is named as a combination with a type, count and value,
 * which plays beat the one on the table, how an AI seat sorts its hand into groups, and how a deal
 * shares out the deck. Card ids are built as new Card(id, id / 4, id % 4), so ids 0 to 3 share
 * value 0 and ids 52 and 53 both get 13. Tests either check the rule helpers directly on seat 1 or
 * run a campaign and press the key on the user's turn, then read BattleScene.pendingDeal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {

    @Before
    public void setUp() throws Exception {
        Phone.launch(true);
    }

    /** Gives seat 1 the cards with these ids and returns a hand of all of them. */
    private static CardHand hand(int... ids) {
        Card[] cards = new Card[ids.length];
        // The hand stores indices into seat 1's card array, not card ids, so the cards must be
        // placed in players[1].hand for identify to see them.
        CardHand hand = new CardHand((byte) 1);
        for (int i = 0; i < ids.length; i++) {
            cards[i] = new Card((byte) ids[i], (byte) (ids[i] / 4), (byte) (ids[i] % 4));
            hand.add(i);
        }
        GameCanvas.players[1].hand = cards;
        return hand;
    }

    private static void assertType(int type, int value, int... ids) {
        CardHand hand = hand(ids);
        // identify must return true exactly when a type is expected; type -1 means the cards are
        // rejected.
        assertEquals(type != -1, hand.identify());
        assertEquals(type, hand.type);
        if (type != -1) {
            assertEquals(value, hand.value);
        }
    }

    @Test
    public void identifiesEachCombination() {
        // Two jokers are type 0, four of a kind type 1, and then single, pair, triple, a five-card
        // run, three pairs in a row and two triples in a row.
        assertType(0, 13, 52, 53);
        assertType(1, 0, 0, 1, 2, 3);
        assertType(2, 1, 5);
        assertType(3, 1, 4, 5);
        assertType(4, 2, 8, 9, 10);
        assertType(5, 0, 0, 4, 8, 12, 16);
        assertType(6, 0, 0, 1, 4, 5, 8, 9);
        assertType(7, 0, 0, 1, 2, 4, 5, 6);
        assertType(-1, 0, 0, 4);
        assertType(-1, 0, 0, 4, 8, 12);
        // Ids 32 to 48 have values 8 to 12, so a five-card run that reaches value 12 must be
        // rejected.
        assertType(-1, 0, 32, 36, 40, 44, 48);
        assertType(-1, 0, 0, 1, 4, 8, 12);
        assertType(-1, 0, 0, 1, 2, 4, 5);
    }

    /** The user holds the cards with these ids, all selected, on its turn to play on the table. */
    private static CardPlayer userHolds(CardHand table, int... ids) throws Exception {
        Phone.campaign(0);
        CardPlayer user = GameCanvas.players[0];
        user.hand = new Card[ids.length];
        user.workingHand = new CardHand((byte) 0);
        for (int i = 0; i < ids.length; i++) {
            user.hand[i] = new Card((byte) ids[i], (byte) (ids[i] / 4), (byte) (ids[i] % 4));
            user.workingHand.add(i);
        }
        BattleScene.currentPlayer = 0;
        // The table hand to beat, or null for an empty table, is set before the battle scene is
        // queued.
        BattleScene.pendingDeal = table;
        GameCanvas.queueScene((byte) 3);
        Phone.step(1);
        // Sub-state 3 is set after one frame so the next key press is read as the user playing the
        // selected cards.
        GameCanvas.setSubState((byte) 3);
        return user;
    }

    /** The user plays the cards with these ids, as its whole hand, on an empty table. */
    private static CardHand userPlays(boolean jokerReserved, int... ids) throws Exception {
        userHolds(null, ids).jokerReserved = jokerReserved;
        Phone.press(-5);
        // Null here means the play was refused and nothing reached the table.
        return BattleScene.pendingDeal;
    }

    @Test
    public void theUsersMixedHandsAreRecognised() throws Exception {
        CardHand triple = userPlays(false, 0, 1, 2, 4);
        assertEquals(4, triple.type);
        assertEquals(0, triple.value);
        // With jokerReserved set, cards 0,1,2,4,5 come out as type 1, and the flag is cleared
        // after the play.
        assertEquals(1, userPlays(true, 0, 1, 2, 4, 5).type);
        assertFalse(GameCanvas.players[0].jokerReserved);
        assertEquals(9, userPlays(false, 0, 1, 2, 3, 4, 8).type);
        assertEquals(7, userPlays(false, 0, 1, 2, 4, 5, 6, 8, 12).type);
        assertNull(userPlays(false, 0, 1, 4, 8));
    }

    @Test
    public void anAiLookAtTheUsersCardsLeavesItsMixedHandsAlone() throws Exception {
        CardPlayer user = userHolds(null, 0, 1, 2, 4);
        // What an AI's "analyze user deck" leaves in the user's groups.
        DeckHelper.extractSingles(DeckHelper.extractGroups(new CardHand(user.workingHand), 4));
        Phone.press(-5);
        assertEquals(4, BattleScene.pendingDeal.type);
    }

    @Test
    public void theBigJokerBeatsTheSmallOne() throws Exception {
        // The table holds a single of value 13 from seat 2 and the user holds only id 53, which
        // also has value 13.
        userHolds(played(2, 1, 13), 53);
        BattleScene.dealtCards = new Card[] {new Card((byte) 52, (byte) 13, (byte) 0)};
        // Both jokers have value 13, so the win shown by owner 0 must come from telling id 53
        // apart from id 52.
        Phone.press(-5);
        assertEquals(0, BattleScene.pendingDeal.owner);
        // An AI ranks its singles the same way.
        hand(5, 53);
        GameCanvas.players[1].dealCards();
        // Seat 1 with ids 5 and 53 gets singles of value 1 and 14, so the big joker is ranked
        // above value 13.
        assertGroup(2, 1, 1, 1, 14);
    }

    private static CardHand played(int type, int count, int value) {
        CardHand hand = new CardHand((byte) 2);
        hand.type = (byte) type;
        hand.count = (byte) count;
        hand.value = (byte) value;
        return hand;
    }

    @Test
    public void anAiThatCannotFollowPassesOnce() throws Exception {
        Phone.campaign(0);
        CardPlayer ai = GameCanvas.players[1];
        hand(5, 9, 13);
        ai.dealCards();
        // Set after dealCards; the turn against a single of value 12 has to leave one fewer card
        // counted.
        ai.cardCount = 3;
        ai.autoPlay = true;
        BattleScene.currentPlayer = 1;
        BattleScene.pendingDeal = played(2, 1, 12);
        GameCanvas.setSubState((byte) 3);
        ai.updateTurn();
        assertEquals(2, ai.cardCount);
    }

    @Test
    public void playsBeatOnlyWhatTheyShould() {
        BattleScene.pendingDeal = null;
        assertTrue(DeckHelper.isValidPlay(played(3, 2, 0)));
        BattleScene.pendingDeal = played(1, 4, 12);
        // A type 0 play beats four of a kind, and a lower four of a kind of value 5 does not beat
        // one of value 12.
        assertTrue(DeckHelper.isValidPlay(played(0, 2, 13)));
        assertFalse(DeckHelper.isValidPlay(played(1, 4, 5)));
        BattleScene.pendingDeal = played(1, 4, 5);
        assertTrue(DeckHelper.isValidPlay(played(1, 4, 6)));
        BattleScene.pendingDeal = played(7, 8, 3);
        // Against two triples of count 8, four of a kind wins; another run of triples must match
        // the count and be higher in value, so count 6, or an equal value 3, loses.
        assertTrue(DeckHelper.isValidPlay(played(1, 4, 0)));
        assertFalse(DeckHelper.isValidPlay(played(7, 6, 4)));
        assertTrue(DeckHelper.isValidPlay(played(7, 8, 4)));
        assertFalse(DeckHelper.isValidPlay(played(7, 8, 3)));
        BattleScene.pendingDeal = played(0, 2, 13);
        assertFalse(DeckHelper.isValidPlay(played(1, 4, 12)));
    }

    private static void assertGroup(int type, int... countsAndValues) {
        Vector group = GameCanvas.players[1].cardGroups[type];
        // countsAndValues holds pairs of count and value, one pair per group entry, in group
        // order; a group with no pairs must be empty.
        assertEquals("group " + type, countsAndValues.length / 2, group.size());
        for (int i = 0; i < group.size(); i++) {
            CardHand hand = (CardHand) group.elementAt(i);
            assertEquals(type, hand.type);
            assertEquals(countsAndValues[2 * i], hand.count);
            assertEquals(countsAndValues[2 * i + 1], hand.value);
        }
    }

    @Test
    public void groupsAnAiHandLowestFirst() {
        // Values here: four 0s, a 3, three 5s, three 6s, 7 to 11 once each, two 12s and both
        // jokers.
        hand(0, 1, 2, 3, 13, 20, 21, 22, 24, 25, 26, 28, 32, 36, 40, 44, 48, 49, 52, 53);
        GameCanvas.players[1].dealCards();
        assertGroup(0, 2, 13);
        assertGroup(1, 4, 0);
        assertGroup(4);
        // The triples of 5 and 6 join into one type 7 group of 6 cards, and 7 to 11 form the
        // five-card run, so only 3 is left as a single.
        assertGroup(7, 6, 5);
        assertGroup(5, 5, 7);
        assertGroup(6);
        assertGroup(3, 2, 12);
        assertGroup(2, 1, 3);

        // Two equal straights become a pair straight.
        hand(0, 1, 4, 5, 8, 9, 12, 13, 16, 17, 30);
        GameCanvas.players[1].dealCards();
        assertGroup(6, 10, 0);
        assertGroup(5);
        assertGroup(2, 1, 7);
    }

    @Test
    public void dealsEachCardOnce() {
        BattleScene.resetBattle();
        // The bonus set before the deal has to be used up by it, back to 0.
        CardPlayer.extraBonus = 2;
        BattleScene.redistributeCards(GameCanvas.players);
        assertEquals(0, CardPlayer.extraBonus);
        boolean[] seen = new boolean[54];
        int aces = 0;
        for (int i = 0; i < 3; i++) {
            // Three seats of 17 cards plus the three hero cards cover all 54 ids, each seen at
            // most once.
            assertEquals(17, GameCanvas.players[i].hand.length);
            for (int j = 0; j < 17; j++) {
                Card card = GameCanvas.players[i].hand[j];
                assertFalse(seen[card.id]);
                seen[card.id] = true;
                aces += i == 0 && card.kind == 11 ? 1 : 0;
            }
        }
        for (int i = 0; i < 3; i++) {
            assertFalse(seen[BattleScene.heroCards[i].id]);
            seen[BattleScene.heroCards[i].id] = true;
        }
        // After the deal with the bonus, seat 0 must hold at least three cards of kind 11.
        assertTrue(aces >= 3);
    }
}
