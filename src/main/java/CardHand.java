/**
 * A set of indices into its owner seat's hand (GameCanvas.players[owner].hand), kept in ascending
 * order, with the combination they form. Types: 0 rocket, 1 bomb, 2 single, 3 pair, 4 triple,
 * 5 straight, 6 pair straight, 7 triple run, 9 four with two; -1 when none is known.
 */
public final class CardHand {

    public byte owner;
    public byte count;
    public byte[] indices = new byte[20];
    public byte type = -1;
    public byte value = -1;

    public CardHand(byte owner) {
        this.owner = owner;
    }

    public CardHand(CardHand other) {
        this(other.owner);
        count = other.count;
        System.arraycopy(other.indices, 0, indices, 0, count);
        type = other.type;
        value = other.value;
    }

    public void add(int index) {
        int at = count;
        while (at > 0 && indices[at - 1] > index) {
            indices[at] = indices[at - 1];
            at--;
        }
        indices[at] = (byte) index;
        count++;
    }

    public void remove(int index) {
        for (int i = 0; i < count; i++) {
            if (indices[i] == index) {
                System.arraycopy(indices, i + 1, indices, i, count - i - 1);
                count--;
                return;
            }
        }
    }

    public void clear() {
        count = 0;
        type = -1;
        value = -1;
    }

    public Card card(int i) {
        return GameCanvas.players[owner].hand[indices[i]];
    }

    /** Copies of the cards, in index order. */
    public Card[] toCards() {
        Card[] cards = new Card[count];
        for (int i = 0; i < count; i++) {
            cards[i] = new Card(card(i));
        }
        return cards;
    }

    /**
     * Sets type and value and says true when the cards form a rocket, bomb, single, pair, triple,
     * straight, pair straight or triple run. The value of a run is its lowest kind; the big joker
     * (53) is a single of value 14, one above the small joker.
     */
    public boolean identify() {
        type = -1;
        if (count == 0) {
            return false;
        }
        // The hand is sorted by id, so equal kinds stand together and kinds rise.
        byte low = card(0).kind;
        int same = 1;
        while (same < count && card(same).kind == low) {
            same++;
        }
        value = (byte) (low + (card(0).id == 53 ? 1 : 0));
        if (count == 2 && low == 13 && same == 2) {
            type = 0;
        } else if (same == count && count <= 4) {
            type = (byte) (count == 4 ? 1 : count + 1);
        } else if (count % same == 0 && card(count - 1).kind < 12
                && (same == 1 && count >= 5 || same == 2 && count >= 6 || same == 3)) {
            // Each step of the run must hold the same number of cards, one kind higher.
            for (int i = 0; i < count; i++) {
                if (card(i).kind != low + i / same) {
                    return false;
                }
            }
            type = (byte) (same + 4);
        }
        return type != -1;
    }
}
