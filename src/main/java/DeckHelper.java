import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

/**
 * The rules and the AI's helpers: random numbers, the trace, sorting, grouping a seat's cards into
 * combinations (players[owner].cardGroups[type], lowest value first), checking a play against the
 * hand on the table, and loading resources.
 */
public final class DeckHelper {

    private static final Random random = new Random();

    private DeckHelper() {
    }

    /** A random number that is never negative. */
    public static int nextRandom() {
        return random.nextInt() >>> 1;
    }

    public static boolean nextBoolean() {
        return (random.nextInt() & 1) == 0;
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static int power(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= base;
        }
        return result;
    }

    /** The cards ascending by id, nulls dropped. */
    public static Card[] sortHand(Card[] cards) {
        Card[] sorted = compactCards(cards);
        if (sorted == null) {
            return new Card[0];
        }
        for (int i = 1; i < sorted.length; i++) {
            Card card = sorted[i];
            int j = i;
            while (j > 0 && sorted[j - 1].id > card.id) {
                sorted[j] = sorted[j - 1];
                j--;
            }
            sorted[j] = card;
        }
        return sorted;
    }

    /** The cards in their order, nulls dropped; null when none is left. */
    public static Card[] compactCards(Card[] cards) {
        int n = 0;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                n++;
            }
        }
        if (n == 0) {
            return null;
        }
        Card[] result = new Card[n];
        n = 0;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                result[n++] = cards[i];
            }
        }
        return result;
    }

    private static Vector group(int owner, int type) {
        Vector[] groups = GameCanvas.players[owner].cardGroups;
        if (groups[type] == null) {
            groups[type] = new Vector();
        }
        return groups[type];
    }

    /** The deck's positions (0 to count - 1) of each kind, as [kind][n], with the count in [kind][0]. */
    private static int[][] byKind(CardHand deck) {
        int[][] kinds = new int[14][6];
        for (int i = 0; i < deck.count; i++) {
            int[] k = kinds[deck.card(i).kind];
            k[++k[0]] = i;
        }
        return kinds;
    }

    /** A hand of the deck's cards at the given positions. */
    private static CardHand take(CardHand deck, int[] positions, int n, int type, int value) {
        CardHand hand = new CardHand(deck.owner);
        for (int i = 0; i < n; i++) {
            hand.add(deck.indices[positions[i]]);
        }
        hand.type = (byte) type;
        hand.value = (byte) value;
        return hand;
    }

    /** The deck without the cards of the hands in the vector from position from on. */
    private static CardHand without(CardHand deck, Vector hands, int from) {
        CardHand rest = new CardHand(deck);
        for (int i = from; i < hands.size(); i++) {
            CardHand hand = (CardHand) hands.elementAt(i);
            for (int j = 0; j < hand.count; j++) {
                rest.remove(hand.indices[j]);
            }
        }
        return rest;
    }

    /**
     * Takes the rocket (type 0), bombs (1), triples (4) or pairs (3) out of the deck into the owner's
     * group of that type and returns what is left.
     */
    public static CardHand extractGroups(CardHand deck, int type) {
        Vector found = group(deck.owner, type);
        int from = found.size();
        int[][] kinds = byKind(deck);
        if (type == 0) {
            if (kinds[13][0] == 2) {
                found.addElement(take(deck, new int[] {kinds[13][1], kinds[13][2]}, 2, 0, 13));
            }
        } else {
            // Bombs take four of a kind, triples three and pairs two, the jokers never.
            int size = type == 1 ? 4 : type - 1;
            for (int k = 0; k < 13; k++) {
                if (kinds[k][0] >= size) {
                    int[] positions = new int[size];
                    System.arraycopy(kinds[k], 1, positions, 0, size);
                    found.addElement(take(deck, positions, size, type, k));
                }
            }
        }
        return without(deck, found, from);
    }

    /** Every card left in the deck becomes a single in the owner's group 2. */
    public static void extractSingles(CardHand deck) {
        Vector found = group(deck.owner, 2);
        CardHand[] singles = splitHand(deck);
        for (int i = 0; i < singles.length; i++) {
            found.addElement(singles[i]);
        }
    }

    /** Takes straights of five or more cards below the 2 into group 5 and returns what is left. */
    public static CardHand extractSingleArrays(CardHand deck) {
        Vector found = group(deck.owner, 5);
        int from = found.size();
        int[][] kinds = byKind(deck);
        int start = 0;
        while (start < 12) {
            int end = start;
            while (end < 12 && kinds[end][0] > 0) {
                end++;
            }
            if (end - start >= 5) {
                int[] positions = new int[end - start];
                for (int k = start; k < end; k++) {
                    positions[k - start] = kinds[k][kinds[k][0]--];
                }
                found.addElement(take(deck, positions, end - start, 5, start));
                // Another straight may run over the same kinds with the cards that are left.
                continue;
            }
            start = end + 1;
        }
        return without(deck, found, from);
    }

    /** Joins two or more triples of consecutive kinds in the seat's group 4 into runs in group 7. */
    public static void extractThreeArrays(int seat) {
        joinRuns(seat, 4, 7, 2);
    }

    /** Joins two equal straights in the seat's group 5 into a pair straight in group 6. */
    public static void extractDoubleArrays(int seat) {
        Vector straights = group(seat, 5);
        Vector found = group(seat, 6);
        for (int i = 0; i < straights.size(); i++) {
            CardHand a = (CardHand) straights.elementAt(i);
            for (int j = i + 1; j < straights.size(); j++) {
                CardHand b = (CardHand) straights.elementAt(j);
                if (a.value == b.value && a.count == b.count) {
                    CardHand pairs = mergeHands(a, b, a.owner);
                    pairs.type = 6;
                    found.addElement(pairs);
                    straights.removeElementAt(j);
                    straights.removeElementAt(i--);
                    break;
                }
            }
        }
    }

    /** Joins runs of at least min hands of consecutive values below the 2 from one group into another. */
    private static void joinRuns(int seat, int from, int to, int min) {
        Vector hands = group(seat, from);
        Vector found = group(seat, to);
        int i = 0;
        while (i < hands.size()) {
            int end = i + 1;
            while (end < hands.size() && ((CardHand) hands.elementAt(end)).value < 12
                    && ((CardHand) hands.elementAt(end)).value == ((CardHand) hands.elementAt(end - 1)).value + 1) {
                end++;
            }
            if (end - i >= min && ((CardHand) hands.elementAt(i)).value < 12) {
                CardHand[] run = new CardHand[end - i];
                for (int k = 0; k < run.length; k++) {
                    run[k] = (CardHand) hands.elementAt(i);
                    hands.removeElementAt(i);
                }
                CardHand joined = mergeAll(run, run[0].owner);
                joined.type = (byte) to;
                joined.value = run[0].value;
                found.addElement(joined);
            } else {
                i = end;
            }
        }
    }

    /** Both hands' indices, with b's type and value. */
    public static CardHand mergeHands(CardHand a, CardHand b, byte owner) {
        CardHand hand = new CardHand(b);
        hand.owner = owner;
        for (int i = 0; i < a.count; i++) {
            hand.add(a.indices[i]);
        }
        return hand;
    }

    /** All hands' indices, with the last one's type and value. */
    public static CardHand mergeAll(CardHand[] hands, byte owner) {
        CardHand hand = hands[hands.length - 1];
        for (int i = 0; i < hands.length - 1; i++) {
            hand = mergeHands(hands[i], hand, owner);
        }
        return hand;
    }

    /** One single-card hand per card, valued as CardHand.identify values a single. */
    public static CardHand[] splitHand(CardHand hand) {
        CardHand[] singles = new CardHand[hand.count];
        for (int i = 0; i < hand.count; i++) {
            singles[i] = take(hand, new int[] {i}, 1, -1, -1);
            singles[i].identify();
        }
        return singles;
    }

    /**
     * Whether the hand may be played on BattleScene.pendingDeal: anything leads; a rocket beats all;
     * a bomb beats any other type and a lower bomb; otherwise the same type and count, higher value.
     */
    public static boolean isValidPlay(CardHand hand) {
        CardHand table = BattleScene.pendingDeal;
        if (table == null || hand.type == 0) {
            return true;
        }
        if (table.type == 0) {
            return false;
        }
        if (hand.type == 1) {
            return table.type != 1 || hand.value > table.value;
        }
        return hand.type == table.type && hand.count == table.count && hand.value > table.value;
    }

    /**
     * The sprite if it is still loaded, else the one at path, loaded again. The font is not used:
     * the panel's digits are frames of the sprite itself.
     */
    public static AnimSprite loadSprite(String path, AnimSprite sprite, BitmapFont font) {
        return sprite != null ? sprite : new AnimSprite(path);
    }

    /** Nothing is kept from one round to the next. */
    public static void resetState() {
    }

    /** A UTF-8 text resource. */
    public static String readText(String path) {
        InputStream in = DeckHelper.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("missing resource " + path);
        }
        StringBuffer text = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
                text.append(buffer, 0, n);
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
        return text.toString();
    }

    /** The text's parts between the separator characters. */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                parts.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
