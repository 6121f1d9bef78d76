/*
 * Runs one three-seat card battle over the seats in GameCanvas.players, keeping all state in
 * static fields that the update and render methods share. resetBattle rebuilds the 54-card pile,
 * and then dealInitialCards or redistributeCards fill the hands and set three hero cards aside.
 * runTurn is called each frame until a start player takes the hero cards, then advanceTurn is
 * called each frame while turns move from seat s to (s + 2) % 3. When a hand ends, advanceTurn
 * computes damage and queues settlement, which handlePhase steps through states 0 to 4 while
 * renderPhase draws the matching stats panel.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScene implements GameData {

    /**
     * Two piles of 54 slots: index 1 is the deck that resetBattle builds and collectCards refills,
     * index 0 takes table cards moved there by drawPendingCards.
     */
    public static Card[][] cardPiles = new Card[2][54];
    /**
     * Three cards kept aside; they are copies, so drawing or moving them never moves the pile
     * cards they came from.
     */
    public static Card[] heroCards = new Card[3];
    /**
     * Its count says how many leading entries of dealtCards drawPendingCards must move; both
     * fields are cleared together once that many have moved.
     */
    public static CardHand pendingDeal;
    public static Card[] dealtCards;
    /**
     * Counts cards that collectCards returned to pile 1; only resetBattle sets it back to zero.
     */
    public static int cardsMoved = 0;

    /**
     * Seat index 0 to 2 whose turn it is; each hand-over uses (seat + 2) % 3, so turns run 0, 2,
     * 1, 0.
     */
    public static byte currentPlayer = 0;
    public static byte startPlayer = 0;
    /**
     * Level shown top-left and the first factor of damage; advanceTurn forces it to 40 when a
     * bonus ends the hand.
     */
    public static byte round = 1;
    /**
     * Exponent of the multiplier 2^weather; resetBattle sets it to 0, which makes the multiplier
     * 1.
     */
    public static byte weather = 1;
    /**
     * Set to round * 2^weather when a hand ends; handlePhase and renderPhase double it for
     * highlighted seats.
     */
    public static int damage = 0;
    /**
     * redistributeCards sets this to 2 only when seat 0's viewSeat is 2.
     */
    public static byte skillState = 1;

    /**
     * Seat whose hand ended the round, or -1 before that; seat i counts as a winner when this
     * equals i or i's previousSeat.
     */
    public static byte lastAttacker = -1;
    /**
     * Passed to Card.draw for the hero cards; runTurn sets it to true once the start player has
     * taken them.
     */
    public static boolean targetShown = false;


    public static AnimSprite banner = null;
    public static AnimSprite frame = null;
    public static AnimSprite panel = null;
    public static AnimSprite leftBadge = null;
    public static AnimSprite rightBadge = null;
    public static AnimSprite heroCard = null;
    public static AnimSprite numberFont = null;

    public static BitmapFont smallFont = null;
    /**
     * skillPlayer, skillIndex and skillFrame stay -1 when no skill effect shows; tickEffects
     * counts skillTimer down and resets the other three to -1 once it reaches zero.
     */
    public static int skillPlayer = -1;
    public static int skillTimer = 0;
    public static int skillIndex = -1;
    public static int skillFrame = -1;
    /**
     * loadResources also stores this sprite in numberFont; handlePhase state 4 releases it and
     * sets it to null, which is why renderPhase state 4 tests for null.
     */
    public static AnimSprite statsPanel = null;
    public static BitmapFont statsFont = null;

    /**
     * Starts at -1 so the first cyclic step picks entry 0; with three paths the sequence is 0, 1,
     * 2, 0.
     */
    static int nameIndex = -1;

    /**
     * This is Prepare Step for Cards
     */
    public static void resetBattle() {

        // Drops any table cards still waiting from the previous battle before the piles are
        // rebuilt.
        pendingDeal = null;
        dealtCards = null;
        weather = 0;
        round = 1;
        damage = 0;
        cardsMoved = 0;
        // The opening seat is taken from nextRandom() % 3.
        currentPlayer = (byte) (DeckHelper.nextRandom() % 3);
        CardPlayer.passMask = 0;
        int i;
        // Card i is built from i, i / 4 and i % 4, so card 45 gets 11 and 1; every table slot is
        // emptied in the same pass.
        for (i = 0; i < 54; i++) {
            cardPiles[1][i] = new Card((byte) i,
                    (byte) (i / 4), (byte) (i % 4));
            cardPiles[0][i] = null;
        }

        // Each seat gets a fresh 17-slot hand, its two slots cleared and its per-battle flags and
        // counters reset.
        for (i = 0; i < 3; i++) {
            GameCanvas.players[i].hand = new Card[17];
            for (int j = 0; j < 2; j++) {
                if (GameCanvas.players[i].slots[j] != null) {
                    GameCanvas.players[i].slots[j].clear();
                }
            }
            GameCanvas.players[i].jokerReserved = false;
            GameCanvas.players[i].autoPlay = false;
            GameCanvas.players[i].changed = false;
            GameCanvas.players[i].playedHand = null;
            GameCanvas.players[i].pendingTimeout = 0;
            GameCanvas.players[i].lastAction = 0;
        }
        lastAttacker = -1;
        targetShown = false;
        // The banner is only built when missing; the cyclic step on nameIndex moves to the next
        // path and wraps to 0 after the last one.
        if (banner == null) {
            String name =
                    seasonPaths[nameIndex += nameIndex >= seasonPaths.length - 1 ? -nameIndex : 1];
            banner = new AnimSprite(name);
        }
    }

    /**
     * This is Prepare Step for divide Card to Determine Locate of Cards
     */
    public static void dealInitialCards() {
        // Seat 0's hand has 20 slots and the others 17; the fill loop below writes
        // cardIndexGroups[i].length entries, so each group must fit its seat's hand.
        GameCanvas.players[0].hand = new Card[20];
        GameCanvas.players[1].hand = new Card[17];
        GameCanvas.players[2].hand = new Card[17];
        heroCards = new Card[3];
        int i;
        for (i = 0; i < 3; i++) {
            // The hero cards are copies of the pile cards at slotIndices, laid out at x 160, 175
            // and 190 along the top edge.
            heroCards[i] = new Card(cardPiles[1][slotIndices[i]]);
            heroCards[i].moveTo(160 + 15 * i, 0);
        }
        for (i = 0; i < 3; i++) {
            for (int j = 0; j < cardIndexGroups[i].length; j++) {
                // Each card is moved rather than shared: its pile slot is nulled, so a card is
                // never in a hand and in pile 1 at once.
                GameCanvas.players[i].hand[j] = cardPiles[1][cardIndexGroups[i][j]];
                cardPiles[1][cardIndexGroups[i][j]] = null;
            }
            GameCanvas.players[i].hand = DeckHelper.sortHand(GameCanvas.players[i].hand);
            GameCanvas.players[i].cardCount = (byte) GameCanvas.players[i].hand.length;
            for (int j = 0; j < GameCanvas.players[i].hand.length; j++) {
                // Ten cards per row 20 px apart from x 15, rows 40 px apart, and each seat's band
                // 100 px higher than the one before; seat 1 card 12 lands at (55, 160).
                GameCanvas.players[i].hand[j].moveTo(15 + 20 * (j % 10), 220 + 40 * (j / 10) - i * 100);
            }
        }
    }

    /**
     * This is Prepare Step for Having Skills of Heroes
     *
     * @param players  The order of this players are based on the seat of Player
     */
    public static void redistributeCards(CardPlayer[] players) {
        // The round-robin deal below indexes seats 0 to 2, so any other array size leaves the
        // cards untouched.
        if (players.length != 3) {
            return;
        }
        int i;
        Card[] deckBuffer = null;
        int bufferCount = 0;
        // 300 random swaps shuffle pile 1 in place, and each swap's two indices are logged.
        for (int j = 0; j < 300; j++) {
            i = DeckHelper.nextRandom() % cardPiles[1].length;
            int second = DeckHelper.nextRandom() % cardPiles[1].length;
            Card temp = cardPiles[1][i];
            cardPiles[1][i] = cardPiles[1][second];
            cardPiles[1][second] = temp;
            DeckHelper.log("First:" + i + ",Second:" + second);
        }
        int resIndex = 0;
        // Seat 0's viewSeat selects a prelude. When the prelude fires, chosen cards go straight
        // into seat 0's hand and every other card goes into deckBuffer, which leaves pile 1 all
        // null.
        switch (GameCanvas.players[0].viewSeat) {
            case 0:
                // With two or more bonus points, up to three cards of kind 11 go straight to the first seat
                resIndex = 0;
                if (CardPlayer.extraBonus >= 2) {
                    DeckHelper.log("Liu Bei Use Skill");
                    // The bonus earned by consecutive losses in handlePhase is spent here, so the
                    // next battle needs two more losses to trigger it again.
                    CardPlayer.extraBonus = 0;
                    deckBuffer = new Card[cardPiles[1].length - 3];
                    for (i = 0; i < cardPiles[1].length; i++) {
                        if (cardPiles[1][i].kind == 11 && resIndex != 3) {
                            GameCanvas.players[0].hand[resIndex++] =
                                    cardPiles[1][i];
                            cardPiles[1][i] = null;
                        } else {
                            deckBuffer[bufferCount++] = cardPiles[1][i];
                            cardPiles[1][i] = null;
                        }
                    }
                }
                break;
            case 1:
                // When two random coin flips both succeed, every card of kind 0 goes straight to the first seat
                resIndex = 0;
                if (DeckHelper.nextBoolean() && DeckHelper.nextBoolean()) {
                    DeckHelper.log("Cao Cao Use Skill");
                    deckBuffer = new Card[cardPiles[1].length - 4];
                    for (i = 0; i < cardPiles[1].length; i++) {
                        if (cardPiles[1][i].kind == 0) {
                            GameCanvas.players[0].hand[resIndex++] =
                                    cardPiles[1][i];
                            cardPiles[1][i] = null;
                        } else {
                            deckBuffer[bufferCount++] = cardPiles[1][i];
                            cardPiles[1][i] = null;
                        }
                    }
                }
                break;
            case 2:
                DeckHelper.log("Sun Quan Use Skill");
                // This branch only records the state; cards are then dealt as if no prelude had
                // run.
                skillState = 2;
                break;
            default:
                break;
        }
        // When no prelude took cards, the shuffled pile itself becomes the buffer and pile 1 is
        // replaced by an empty array, so after dealing every card is in a hand or among the hero
        // cards.
        if (deckBuffer == null) {
            deckBuffer = cardPiles[1];
            cardPiles[1] = new Card[cardPiles[1].length];
        }
        int[] seatCounts = {0, 0, 0};
        int seatIterator = 0;
        int currentSeat = 0;
        // Deals all but the last three buffer entries to seats 0, 1, 2 in turn; seatCounts tracks
        // each seat's first empty slot, so cards placed by a prelude are skipped instead of
        // overwritten.
        for (i = 0; i < deckBuffer.length - 3; i++) {
            currentSeat = seatIterator % 3;
            seatIterator++;
            while (seatCounts[currentSeat] < players[currentSeat].hand.length
                    && players[currentSeat].hand[seatCounts[currentSeat]] != null) {
                seatCounts[currentSeat]++;
            }
            // This seat's hand is full: retry the same card with the next seat
            if (seatCounts[currentSeat] >= players[currentSeat].hand.length) {
                i--;
                continue;
            }
            // The owner is stamped with the receiving seat before the card leaves the buffer.
            deckBuffer[i].owner = (byte) currentSeat;
            players[currentSeat].hand[seatCounts[currentSeat]] = deckBuffer[i];
            deckBuffer[i] = null;
        }
        // Each hand is sorted and laid out on the same grid that dealInitialCards uses.
        for (i = 0; i < 3; i++) {
            players[i].hand =
                    DeckHelper.sortHand(players[i].hand);
            players[i].cardCount = (byte) players[i].hand.length;
            for (int j = 0; j < players[i].hand.length; j++) {
                players[i].hand[j].moveTo(15 + 20 * (j % 10), 220 + 40 * (j / 10) - i * 100);
            }
        }
        heroCards = new Card[3];
        for (i = 0; i < 3; i++) {
            // The three buffer entries the deal loop never reached become the hero-card copies;
            // with a 54-entry buffer these are indices 51 to 53.
            heroCards[i] = new Card(deckBuffer[deckBuffer.length - 3 + i]);
            heroCards[i].moveTo(160 + 15 * i, 0);
        }
    }

    /**
     * Asks seats 0, 1 and 2, in that order, to deal their cards.
     */
    public static void updateLanes() {
        int i;
        for (i = 0; i < 3; i++) {
            GameCanvas.players[i].dealCards();
        }
    }

    // Moves the dealt cards into the free slots of pile 0
    public static void drawPendingCards() {
        // With no deal pending, or a deal of zero cards, the table stays as it is.
        if (pendingDeal == null || pendingDeal.count == 0) {
            return;
        }
        int resIndex = 0;
        // Fills the free slots of pile 0 from the start, marking each card with owner -1. If pile
        // 0 runs out of free slots before count cards have moved, pendingDeal and dealtCards stay
        // set.
        for (int i = 0; i < cardPiles[0].length; i++) {
            if (cardPiles[0][i] != null) {
                continue;
            }
            cardPiles[0][i] = dealtCards[resIndex++];
            cardPiles[0][i].owner = -1;
            if (resIndex >= pendingDeal.count) {
                dealtCards = null;
                pendingDeal = null;
                break;
            }
        }
    }

    // Refills the empty slots of pile 1 with cards taken from pile 0
    private static void collectCards() {
        int j;
        // For each empty slot in pile 1, the first card found in pile 0 is moved in; once pile 0
        // is empty the inner scan finds nothing and the remaining slots stay null.
        for (int i = 0; i < cardPiles[1].length; i++) {
            if (cardPiles[1][i] != null) {
                continue;
            }
            for (j = 0; j < cardPiles[0].length; j++) {
                if (cardPiles[0][j] != null) {
                    cardPiles[1][i] = cardPiles[0][j];
                    cardPiles[0][j] = null;
                    cardsMoved++;
                    break;
                }
            }
        }
    }

    // ---- Scene Operation ----

    public static void runTurn() {
        // Seats 1 and 2 are polled for their animation state; the returned values are discarded.
        for (int i = 1; i < 3; i++) {
            GameCanvas.players[i].isAnimationDone();
        }
        int i;
        if (CardPlayer.hasPassed(-1)) {
            // The start player leads and receives the three hero cards
            skillIndex = 7;
            // Sets the pass bits of the two seats other than the start player; with startPlayer 1
            // the mask is -1 & ~2 & 7 = 5, bits 0 and 2.
            CardPlayer.passMask = (byte) (-1
                    & ~(1 << startPlayer) & 7);
            currentPlayer = startPlayer;
            for (i = 0; i < 3; i++) {
                if (i == startPlayer) {
                    GameCanvas.players[i].previousSeat = -1;
                } else {
                    // Each non-start seat's previousSeat becomes the other non-start seat; with
                    // startPlayer 0, seat 1 gets 2 and seat 2 gets 1. This is the pairing that
                    // handlePhase uses to share wins.
                    GameCanvas.players[i].previousSeat = (byte) ((i + 1) % 3 == startPlayer ? (i + 2) % 3 : (i + 1) % 3);
                }
                GameCanvas.players[i].reset(i == startPlayer);
            }
            // Outside tutorial mode the start player's first 17 cards are copied into a 20-slot
            // hand, owned copies of the hero cards fill slots 17 to 19, and the hand is re-sorted
            // and laid out again.
            if (!GameCanvas.tutorialMode) {
                Card[] expanded = new Card[20];
                System.arraycopy(GameCanvas.players[startPlayer].hand, 0, expanded, 0, 17);
                GameCanvas.players[startPlayer].hand = expanded;
                for (i = 0; i < 3; i++) {
                    GameCanvas.players[startPlayer].hand[17 + i] = new Card(heroCards[i]);
                    GameCanvas.players[startPlayer].hand[17 + i].owner = startPlayer;
                }
                GameCanvas.players[startPlayer].hand = DeckHelper.sortHand(GameCanvas.players[startPlayer].hand);
                for (i = 0; i < GameCanvas.players[startPlayer].hand.length; i++) {
                    GameCanvas.players[startPlayer].hand[i].moveTo(15 + 20 * (i % 10), 220 + 40 * (i / 10) - startPlayer * 100);
                }
            }
            GameCanvas.players[startPlayer].dealCards();
            targetShown = true;
            // Queues scene 3 with state 5 once the lead is fixed.
            GameCanvas.queueScene((byte) 3);
            GameCanvas.setState((byte) 5);
        } else {
            // An active seat is driven by updateInput, any other seat by updateAi.
            if (GameCanvas.players[currentPlayer].active) {
                GameCanvas.players[currentPlayer].updateInput();
            } else {
                GameCanvas.players[currentPlayer].updateAi();
            }
            // A seat signals the end of its move through changed; the state goes back to 0 and the
            // flag is cleared before the turn moves on.
            if (GameCanvas.players[currentPlayer].changed) {
                GameCanvas.setState((byte) 0);
                GameCanvas.players[currentPlayer].changed = false;
                currentPlayer = (byte) ((currentPlayer + 2) % 3);
            }
        }
        // The key check runs on every frame, whichever branch was taken.
        handleKeyTrigger();
    }

    public static void renderBattle(Graphics g) {
        renderBackground(g);
        // Draws round and the multiplier 2^weather side by side; weather 2 shows 4.
        GameCanvas.drawCounter(round, 20, 10, 1, 0);
        GameCanvas.drawCounter(DeckHelper.power(2, weather), 65, 10, 2, 0);
        int i;
        // Only seats 1 and 2 get a label.
        for (i = 1; i < 3; i++) {
            GameCanvas.players[i].drawLabel(g);
        }
        for (i = 0; i < 3; i++) {
            if (GameCanvas.players[i].active) {
                GameCanvas.players[i].drawAll(g);
            }
        }
        for (i = 0; i < heroCards.length; i++) {
            heroCards[i].draw(g, targetShown);
        }
        // The current seat draws a deck bar when it is active and an overlay otherwise.
        if (GameCanvas.players[currentPlayer].active) {
            GameCanvas.players[currentPlayer].drawDeckBar(g);
        } else {
            GameCanvas.players[currentPlayer].drawOverlay(g);
        }
        int scene = GameCanvas.getScene();
        int state = GameCanvas.getState();
        // The overlay is drawn only in scene 0 or 2 while the state is 0.
        if ((scene == 0 || scene == 2)
                && state == 0) {
            renderOverlay(g);
        }
    }

    public static void advanceTurn() {
        int i;
        // Polls seats 2 and 1 for their animation state, discarding the results as runTurn does.
        for (i = 2; i >= 1; i--) {
            GameCanvas.players[i].isAnimationDone();
        }
        // If Other Players have passed the turn, this means that the Following Player can choose which kind of cards he want to play.
        if (CardPlayer.allOthersPassed(currentPlayer)) {
            // Clears the table when the other seats have passed: pending cards go to pile 0, then
            // pile 0 refills pile 1, then every pass bit is cleared.
            skillIndex = 7;
            drawPendingCards();
            collectCards();
            CardPlayer.passMask = 0;
        }
        // An active seat is driven by updateSelection, any other seat by updateTurn.
        if (GameCanvas.players[currentPlayer].active) {
            GameCanvas.players[currentPlayer].updateSelection();
        } else {
            GameCanvas.players[currentPlayer].updateTurn();
        }
        // Because && binds tighter than ||, this reads (changed and state not 6) or skipPending or
        // bonusPending, so either flag forces handling even when no move was made.
        if (GameCanvas.players[currentPlayer].changed
                && GameCanvas.getState() != 6
                || GameCanvas.skipPending
                || GameCanvas.bonusPending) {
            // The hand ends when the seat has no cards left or a skip or bonus flag is set;
            // otherwise the turn is simply handed on below.
            if (GameCanvas.players[currentPlayer].cardCount == 0
                    || GameCanvas.skipPending
                    || GameCanvas.bonusPending) {
                // instantEnd is true when the ending seat is active or its previousSeat partner is
                // active.
                if (GameCanvas.players[currentPlayer].active
                        || GameCanvas.players[currentPlayer].previousSeat != -1
                        && GameCanvas.players[GameCanvas.players[currentPlayer].previousSeat].active) {
                    GameCanvas.instantEnd = true;
                } else {
                    GameCanvas.instantEnd = false;
                }
                // A skip or a bonus always ends instantly, and each flag is consumed so it fires
                // once; a bonus also raises round to 40 before damage is computed.
                if (GameCanvas.skipPending) {
                    GameCanvas.instantEnd = true;
                    GameCanvas.skipPending = false;
                }
                if (GameCanvas.bonusPending) {
                    round = 40;
                    GameCanvas.instantEnd = true;
                    GameCanvas.bonusPending = false;
                }
                lastAttacker = currentPlayer;
                // The bid level times the multiplier, e.g. 40 * 4 = 160 for a bonus after one raise.
                damage =
                        (round * DeckHelper.power(2, weather));
                // When seat 0 is highlighted, seats 1 and 2 both play animation 4 on an instant
                // end and 2 otherwise. Otherwise seat 0's partner plays the other animation from
                // the one the remaining seat plays.
                if (GameCanvas.players[0].highlighted) {
                    if (GameCanvas.instantEnd) {
                        GameCanvas.players[1].avatar.setAnimation(4, true);
                        GameCanvas.players[2].avatar.setAnimation(4, true);
                    } else {
                        GameCanvas.players[1].avatar.setAnimation(2, true);
                        GameCanvas.players[2].avatar.setAnimation(2, true);
                    }
                } else {
                    for (i = 1; i < 3; i++) {
                        if (i == GameCanvas.players[0].previousSeat) {
                            GameCanvas.players[i].avatar.setAnimation((GameCanvas.instantEnd ? 2 : 4), true);
                            continue;
                        }
                        GameCanvas.players[i].avatar.setAnimation((GameCanvas.instantEnd ? 4 : 2), true);
                    }
                }
                // Settlement is queued as scene 8; the tutorial starts it at the menu state 3,
                // otherwise at state 0.
                GameCanvas.queueScene((byte) 8);
                if (GameCanvas.tutorialMode) {
                    GameCanvas.setState((byte) 3);
                } else {
                    GameCanvas.setState((byte) 0);
                }
                return;
            }
            // Both counters drop by one only when a move hands the turn on without ending the
            // hand, and they stop at zero.
            if (GameCanvas.players[currentPlayer].pendingTimeout > 0) {
                GameCanvas.players[currentPlayer].pendingTimeout--;
            }
            if (GameCanvas.players[currentPlayer].lastAction > 0) {
                GameCanvas.players[currentPlayer].lastAction--;
            }
            GameCanvas.players[currentPlayer].changed = false;
            // The turn passes to (seat + 2) % 3 and that seat's pass bit is cleared so it can act
            // again.
            currentPlayer = (byte) ((currentPlayer + 2) % 3);
            CardPlayer.clearPassed(
                    currentPlayer);
        }
        handleKeyTrigger();
    }

    public static void renderDealPhase(Graphics g) {
        int i;
        renderBackground(g);
        GameCanvas.drawCounter(round, 20, 10, 1, 0);
        GameCanvas.drawCounter(DeckHelper.power(2, weather), 65, 10, 2, 0);
        for (i = 1; i < 3; i++) {
            GameCanvas.players[i].drawLabel(g);
        }
        if (dealtCards != null) {
            // Cards are centred seven to a row: a row of n is 20 * (n - 1) + Card.WIDTH wide and
            // starts at half of what is left of 240 px. With five cards and width W, the row
            // starts at (160 - W) / 2.
            int startXHead = (240 - (20 * (Math.min(7, dealtCards.length) - 1) + Card.WIDTH)) >> 1;
            int startXTail = (240 - (20 * (Math.max(dealtCards.length - 7, 0) - 1) + Card.WIDTH)) >> 1;
            for (i = 0; i < dealtCards.length; i++) {
                int posX;
                if (i >= 7) {
                    posX = startXTail + (i - 7) * 20;
                } else {
                    posX = startXHead + i * 20;
                }
                // The first seven cards sit at y 100 and later ones at y 140, each shifted right
                // by 20 px per card past the seventh.
                int posY = i / 7 * 40 + 100;
                dealtCards[i].moveTo(posX, posY);
                dealtCards[i].draw(g, true);
            }
        }
        // Active seats draw everything, the others only their frame.
        for (i = 0; i < 3; i++) {
            if (GameCanvas.players[i].active) {
                GameCanvas.players[i].drawAll(g);
                continue;
            }
            GameCanvas.players[i].drawFrame(g);
        }
        for (i = 0; i < heroCards.length; i++) {
            heroCards[i].draw(g, targetShown);
        }
        // The overlay and skill effect are hidden in states 9, 0 and 1.
        if (GameCanvas.getState() != 9 && GameCanvas.getState() != 0 && GameCanvas.getState() != 1) {
            renderOverlay(g);
            renderSkillEffect(g);
        }
    }

    /**
     * Draws the banner centred at (120, 160) with frames 35 and 36 of the frame sprite over it.
     */
    public static void renderBackground(Graphics g) {
        banner.draw(g, 120, 160);
        frame.drawFrame(g, 120, 320, 35);
        frame.drawFrame(g, 0, 0, 36);
    }

    private static void renderOverlay(Graphics g) {
        // Only owners 1 and 2 have a badge, and other values draw nothing.
        if (pendingDeal != null
                && pendingDeal.owner != -1
                && pendingDeal.owner != 0) {
            switch (pendingDeal.owner) {
                case 1:
                    leftBadge.draw(g, -1, -1);
                    break;
                case 2:
                    rightBadge.draw(g, -1, -1);
                    break;
            }
        }
        // noHint gates only slot 0; a ready slot 1 still counts when hints are off.
        boolean pick =
                (!GameCanvas.noHint && GameCanvas.players[currentPlayer].slots[0] != null
                        && GameCanvas.players[currentPlayer].slots[0].isReady())
                        || (GameCanvas.players[currentPlayer].slots[1] != null
                        && GameCanvas.players[currentPlayer].slots[1].isReady());
        // An active seat with a ready slot sees the animated panel, otherwise the fixed frame 11.
        if (GameCanvas.players[currentPlayer].active
                && pick) {
            panel.draw(g, 240, 320);
        } else {
            panel.drawFrame(g, 240, 320, 11);
        }
        // While a skill effect runs, its label shows frame 1 for seat 2 and frame 0 for every
        // other seat.
        if (skillPlayer != -1
                && skillIndex != -1) {
            panel.drawFrame(g, 90, 80,
                    skillPlayer == 2 ? 1 : 0);
        }
        // Phase code 7 shows the soft keys 6 and 7 in place of panel frame 5.
        if (GameCanvas.phaseCode == 7) {
            GameCanvas.drawSoftKeys(g, 6, 7);
        } else {
            panel.drawFrame(g, 0, 320, 5);
        }
    }

    public static void renderSkillEffect(Graphics g) {
        if (skillPlayer == -1
                || skillIndex == -1) {
            return;
        }
        // The frame is chosen once per effect, as viewSeat plus 0 or 3 at random, so viewSeat 1
        // gives 1 or 4. It is kept until tickEffects resets it to -1.
        if (skillFrame == -1) {
            skillFrame =
                    GameCanvas.players[skillPlayer].viewSeat
                            + (DeckHelper.nextBoolean() ? 0 : 3);
        }
        GameCanvas.skillSprite.drawFrame(g, frameTable[skillIndex][skillFrame], 60, 70, 14);
    }

    // Steps through the end-of-round settlement states
    public static void handlePhase() {

        int i;

        switch (GameCanvas.getState()) {
            case 0:
                // A seat wins when lastAttacker is itself or its previousSeat partner, so the two
                // paired seats share a result.
                for (i = 0; i < 3; i++) {
                    boolean won =
                            lastAttacker == i
                                    || lastAttacker == GameCanvas.players[i].previousSeat;
                    // extraBonus counts consecutive losses of active seats and resets on any win;
                    // redistributeCards spends it once it reaches 2.
                    if (GameCanvas.players[i].active) {
                        if (!won) {
                            CardPlayer.extraBonus++;
                        } else {
                            CardPlayer.extraBonus = 0;
                        }
                    }
                    // Winners gain and losers lose damage, doubled when the seat is highlighted;
                    // with damage 160 a highlighted loser changes by -320.
                    int delta = damage
                            * (GameCanvas.players[i].highlighted ? 2 : 1);
                    delta *= (won ? 1 : -1);
                    GameCanvas.players[i].turnPoints += delta;

                    // A seat that has passed, or whose points fall to zero or below, is pinned at
                    // 0 and marked passed, so it never goes negative.
                    if (!GameCanvas.players[i].passed
                            && GameCanvas.players[i].turnPoints > 0) {
                        continue;
                    }
                    GameCanvas.players[i].turnPoints = 0;
                    GameCanvas.players[i].passed = true;
                }
                // The first seat that is active and at zero ends the match. The opponent with more
                // points is the recipient (a tie goes to seat (i + 2) % 3), takes the last played
                // record from each other seat whose isLastCard is false, and the state moves to 2.
                for (i = 0; i < 3; i++) {
                    if (GameCanvas.players[i].active
                            && GameCanvas.players[i].turnPoints == 0) {
                        int recipient = GameCanvas.players[(i + 1) % 3].turnPoints > GameCanvas.players[(i + 2) % 3].turnPoints ? (i + 1) % 3 : (i + 2) % 3;
                        int nextIdx = (recipient + 1) % 3;
                        if (!GameCanvas.players[nextIdx].isLastCard()) {
                            GameCanvas.players[recipient].playedCards.addElement(GameCanvas.players[nextIdx].playedCards.lastElement());
                            GameCanvas.players[nextIdx].playedCards.removeElement(GameCanvas.players[nextIdx].playedCards.lastElement());
                            ((PlayRecord) GameCanvas.players[recipient].playedCards.lastElement()).owner = GameCanvas.players[recipient].viewSeat;
                        }
                        int prevIdx = (recipient + 2) % 3;
                        if (!GameCanvas.players[prevIdx].isLastCard()) {
                            GameCanvas.players[recipient].playedCards.addElement(GameCanvas.players[prevIdx].playedCards.lastElement());
                            GameCanvas.players[prevIdx].playedCards.removeElement(GameCanvas.players[prevIdx].playedCards.lastElement());
                            ((PlayRecord) GameCanvas.players[recipient].playedCards.lastElement()).owner = GameCanvas.players[recipient].viewSeat;
                        }
                        GameCanvas.selectedSlots[0] = -1;
                        GameCanvas.selectedSlots[1] = -1;
                        GameCanvas.setState((byte) 2);
                        return;
                    }

                    // An inactive seat still holding points sends settlement to state 1, which
                    // ends via stage 1 in state 4.
                    if (GameCanvas.players[i].active
                            || GameCanvas.players[i].turnPoints <= 0) {
                        continue;
                    }
                    GameCanvas.setState((byte) 1);
                    return;
                }
                // Reached only when neither case above fired: seat 0 takes the last records from
                // seats 1 and 2 in turn and reads each one's pendingSlot.
                int heldGeneral;
                if (!GameCanvas.players[1].isLastCard()) {
                    GameCanvas.players[0].playedCards.addElement(GameCanvas.players[1].playedCards.lastElement());
                    GameCanvas.players[1].playedCards.removeElement(GameCanvas.players[1].playedCards.lastElement());
                    ((PlayRecord) GameCanvas.players[0].playedCards.lastElement()).owner = GameCanvas.players[0].viewSeat;
                }
                // If seat 1 had nothing to give, this reads seat 0's own last record instead.
                heldGeneral = ((PlayRecord) GameCanvas.players[0].playedCards.lastElement()).pendingSlot;
                // A held slot is preselected only when CardSlot accepts it for seat 0's viewSeat,
                // and the record's pendingSlot is then cleared so it is not offered twice.
                if (heldGeneral != -1
                        && CardSlot.accepts(GameCanvas.players[0].viewSeat, heldGeneral)) {
                    GameCanvas.selectedSlots[0] = heldGeneral;
                    ((PlayRecord) GameCanvas.players[0].playedCards.lastElement()).pendingSlot = -1;
                } else {
                    GameCanvas.selectedSlots[0] = -1;
                }
                if (!GameCanvas.players[2].isLastCard()) {
                    GameCanvas.players[0].playedCards.addElement(GameCanvas.players[2].playedCards.lastElement());
                    GameCanvas.players[2].playedCards.removeElement(GameCanvas.players[2].playedCards.lastElement());
                    ((PlayRecord) GameCanvas.players[0].playedCards.lastElement()).owner = GameCanvas.players[0].viewSeat;
                }
                heldGeneral = ((PlayRecord) GameCanvas.players[0].playedCards.lastElement()).pendingSlot;
                if (heldGeneral != -1 && CardSlot.accepts(GameCanvas.players[0].viewSeat, heldGeneral)) {
                    GameCanvas.selectedSlots[1] = heldGeneral;
                    ((PlayRecord) GameCanvas.players[0].playedCards.lastElement()).pendingSlot = -1;
                } else {
                    GameCanvas.selectedSlots[1] = -1;
                }
                GameCanvas.setState((byte) 2);
                return;
            case 1:
                // Waits for GameCanvas to report ready before setting stage 1 and moving to state
                // 4.
                if (GameCanvas.isReady()) {
                    SceneFlow.setStage(1);
                    GameCanvas.setState((byte) 4);
                } else {
                    return;
                }
                return;
            case 2:
                if (!GameCanvas.isReady()) {
                    return;
                }
                // Every slot of every seat is cleared before the next stage is chosen.
                int x = 0;
                while (x < 3) {
                    int y = 0;
                    while (y < 2) {
                        GameCanvas.players[x].slots[y] = null;
                        y++;
                    }
                    x++;
                }
                // Stage 3 applies when seats 1 and 2 both report their last card, stage 2
                // otherwise; both continue in state 4.
                if (GameCanvas.players[1].isLastCard()
                        && GameCanvas.players[2].isLastCard()) {
                    SceneFlow.setStage(3);
                    GameCanvas.setState((byte) 4);
                } else {
                    SceneFlow.setStage(2);
                    GameCanvas.setState((byte) 4);
                }
                return;
            case 3:
                boolean triggered;
                // The menu that is read matches the one renderPhase draws for the same instantEnd
                // value.
                if (GameCanvas.instantEnd) {
                    triggered = GameCanvas.leftMenu.update(false, null);
                } else {
                    triggered = GameCanvas.rightMenu.update(false, null);
                }
                if (triggered) {
                    GameCanvas.switchScene((byte) 4);
                    // The intro flag is recorded with SceneFlow only the first time a choice is
                    // confirmed.
                    if (!GameCanvas.introShown) {
                        GameCanvas.introShown = true;
                        SceneFlow.setIntro(GameCanvas.introShown);
                    }
                }
                return;
            case 4:
                // Nothing is torn down until SceneFlow reports stage 2.
                if (!SceneFlow.isStage(2)) {
                    return;
                }
                // The stats sprite is released and dropped before the banner is rebuilt; nameIndex
                // is not advanced here, so the same banner path is loaded again.
                statsPanel.release();
                statsPanel = null;
                System.gc();
                String name = seasonPaths[nameIndex];
                banner = new AnimSprite(name);
                // Stage 1 queues scene 0, stage 2 switches to scene 3 and stage 3 to scene 8; any
                // other stage leaves the scene as it is.
                switch (SceneFlow.currentStage()) {
                    case 1:
                        GameCanvas.queueScene((byte) 0);
                        return;
                    case 2:
                        GameCanvas.switchScene((byte) 3);
                        return;
                    case 3:
                        GameCanvas.switchScene((byte) 8);
                        return;
                }
                return;
            default:
                return;
        }
    }


    public static void renderPhase(Graphics g) {
        switch (GameCanvas.getState()) {
            case 0:
            case 1:
            case 2:
                // Panel frame 0 shows when seat 0's side won, frame 1 otherwise.
                if (lastAttacker == 0
                        || lastAttacker == GameCanvas.players[0].previousSeat) {
                    statsPanel.drawFrame(g, 120, 320, 0);
                } else {
                    statsPanel.drawFrame(g, 120, 320, 1);
                }
                for (int i = 0; i < 3; i++) {
                    // Each seat's row shows its damage change with a win or loss glyph and its
                    // running points, 5 px right of the state 4 positions.
                    drawLabelledNumber(g,
                            lastAttacker == i
                                    || lastAttacker == GameCanvas.players[i].previousSeat,
                            damage
                                    * (GameCanvas.players[i].highlighted ? 2 : 1),
                            STATS_PANEL[GameCanvas.players[i].viewSeat][2] + 5,
                            STATS_PANEL[GameCanvas.players[i].viewSeat][1]);
                    drawNumber(g,
                            GameCanvas.players[i].turnPoints,
                            STATS_PANEL[GameCanvas.players[i].viewSeat][0] + 5,
                            STATS_PANEL[GameCanvas.players[i].viewSeat][3]);
                    PlayRecord rec =
                            (PlayRecord) GameCanvas.players[i].playedCards.lastElement();
                    // Record kinds 20, 30 and 40 get a mark, panel frames 2, 3 and 4; any other
                    // kind draws none.
                    if (rec.kind == 20) {
                        statsPanel.drawFrame(g,
                                STATS_PANEL[GameCanvas.players[i].viewSeat][4] - 15,
                                STATS_PANEL[GameCanvas.players[i].viewSeat][5] - 25, 2);
                        continue;
                    }
                    if (rec.kind == 30) {
                        statsPanel.drawFrame(g,
                                STATS_PANEL[GameCanvas.players[i].viewSeat][4] - 15,
                                STATS_PANEL[GameCanvas.players[i].viewSeat][5] - 25, 3);
                        continue;
                    }
                    if (rec.kind != 40) {
                        continue;
                    }
                    statsPanel.drawFrame(g,
                            STATS_PANEL[GameCanvas.players[i].viewSeat][4] - 15,
                            STATS_PANEL[GameCanvas.players[i].viewSeat][5] - 25, 4);
                }
                return;
            case 3:
                byte selection;
                renderBackground(g);
                // The arrow frame is the menu selection minus 10, drawn over whichever menu
                // instantEnd picks.
                if (GameCanvas.instantEnd) {
                    selection = GameCanvas.leftMenu.getSelection();
                    GameCanvas.hintArrow.drawFrame(g, 120,
                            260, selection - 10);
                    GameCanvas.leftMenu.draw(g, true);
                } else {
                    selection = GameCanvas.rightMenu.getSelection();
                    GameCanvas.hintArrow.drawFrame(g, 120,
                            260, selection - 10);
                    GameCanvas.rightMenu.draw(g, true);
                }
                return;
            case 4:
                // handlePhase state 4 may already have released the panel, and then nothing is
                // drawn.
                if (statsPanel == null) {
                    return;
                }
                if (lastAttacker == 0
                        || lastAttacker == GameCanvas.players[0].previousSeat) {
                    statsPanel.drawFrame(g, 120, 320, 0);
                } else {
                    statsPanel.drawFrame(g, 120, 320, 1);
                }
                for (int i = 0; i < 3; i++) {
                    drawLabelledNumber(g,
                            lastAttacker == i
                                    || lastAttacker == GameCanvas.players[i].previousSeat,
                            damage
                                    * (GameCanvas.players[i].highlighted ? 2 : 1),
                            STATS_PANEL[GameCanvas.players[i].viewSeat][2],
                            STATS_PANEL[GameCanvas.players[i].viewSeat][1]);
                    drawNumber(g,
                            GameCanvas.players[i].turnPoints,
                            STATS_PANEL[GameCanvas.players[i].viewSeat][0],
                            STATS_PANEL[GameCanvas.players[i].viewSeat][3]);
                    PlayRecord rec =
                            (PlayRecord) GameCanvas.players[i].playedCards.lastElement();
                    if (rec.kind == 20) {
                        statsPanel.drawFrame(g,
                                STATS_PANEL[GameCanvas.players[i].viewSeat][4] - 15,
                                STATS_PANEL[GameCanvas.players[i].viewSeat][5] - 25, 2);
                        continue;
                    }
                    if (rec.kind == 30) {
                        statsPanel.drawFrame(g,
                                STATS_PANEL[GameCanvas.players[i].viewSeat][4] - 15,
                                STATS_PANEL[GameCanvas.players[i].viewSeat][5] - 25, 3);
                        continue;
                    }
                    if (rec.kind != 40) {
                        continue;
                    }
                    statsPanel.drawFrame(g,
                            STATS_PANEL[GameCanvas.players[i].viewSeat][4] - 15,
                            STATS_PANEL[GameCanvas.players[i].viewSeat][5] - 25, 4);
                }
                // The stage overlay is drawn last, over the stats rows.
                SceneFlow.drawStage(g);
                return;
        }
    }

    private static void drawNumber(Graphics g, int n, int x, int y) {
        if (numberFont == null) {
            return;
        }
        // Each character maps to glyph 31 + (c - '0'), so digit 7 uses glyph 38 and a minus sign
        // uses 28; x advances by each glyph's width.
        char[] units = ("" + n).toCharArray();
        int offset = x;
        for (int i = 0; i < units.length; i++) {
            int idx = 1 + 30
                    + (units[i] - 48);
            numberFont.drawFrame(g, offset, y, idx);
            offset += numberFont.charWidth(idx);
        }
    }

    private static void drawLabelledNumber(Graphics g, boolean highlight, int n, int x, int y) {
        if (numberFont == null) {
            return;
        }
        char[] chars = ("" + n).toCharArray();
        int offset = x;
        // A winner's number starts with glyph 42 and a loser's with 41, and the digits follow as
        // in drawNumber.
        if (highlight) {
            numberFont.drawFrame(g, offset, y, 42);
            offset += numberFont.charWidth(42);
        } else {
            numberFont.drawFrame(g, offset, y, 41);
            offset += numberFont.charWidth(41);
        }
        for (int i = 0; i < chars.length; i++) {
            int idx = 1 + 30
                    + (chars[i] - 48);
            numberFont.drawFrame(g, offset, y, idx);
            offset += numberFont.charWidth(idx);
        }
    }

    public static void tickEffects() {
        // Advances the panel and both badges by one frame and pins the badges at (60, 60) and
        // (130, 60).
        panel.update(true);
        leftBadge.update(true);
        rightBadge.update(true);
        leftBadge.setPosition(60, 60);
        rightBadge.setPosition(130, 60);

        // While the timer is positive the effect keeps showing; at zero all three skill fields
        // return to -1 and renderSkillEffect stops drawing.
        if (skillTimer > 0) {
            skillTimer--;
            return;
        }
        skillPlayer = -1;
        skillIndex = -1;
        skillFrame = -1;
    }

    /**
     * Advances the banner animation when one is loaded.
     */
    public static void refreshBanner() {
        if (banner != null) {
            banner.update(true);
        }
    }

    private static void loadAnimations() {
        // Outside tutorial mode leftMenu and rightMenu are left as they are; in tutorial mode both
        // are built from sections 3 and 4 of one resource with the same bounds.
        if (!GameCanvas.tutorialMode) {
            return;
        }
        GameCanvas.leftMenu = new MenuOverlay();
        GameCanvas.leftMenu.load("/jiaoxue.bin", 3);
        GameCanvas.leftMenu.setBounds(4, 14, 72, 240);
        GameCanvas.rightMenu = new MenuOverlay();
        GameCanvas.rightMenu.load("/jiaoxue.bin", 4);
        GameCanvas.rightMenu.setBounds(4, 14, 72, 240);
    }

    public static void loadResources() {
        frame = new AnimSprite("/kuang");
        // Takes the same cyclic step on nameIndex as resetBattle, so each load moves to the next
        // banner path.
        String name =
                seasonPaths[nameIndex += nameIndex >= seasonPaths.length - 1 ? -nameIndex : 1];
        banner = new AnimSprite(name);
        banner.setAnimation(0, true);
        panel = new AnimSprite("/kuang");
        leftBadge = new AnimSprite("/kuang");
        leftBadge.setAnimation(20, true);
        rightBadge = new AnimSprite("/kuang");
        rightBadge.setAnimation(21, true);
        heroCard = new AnimSprite("/wujiangka");
        // The stats sprite doubles as the number font, so the digit glyph indices in drawNumber
        // refer to frames of this sprite.
        statsPanel = DeckHelper.loadSprite("/shenglitongji", statsPanel, statsFont);
        numberFont = statsPanel;
        heroCard.setAnimation(GameCanvas.heroFrame, true);
        loadAnimations();
    }

    private static void handleKeyTrigger() {

        int scene = GameCanvas.getScene();
        int state = GameCanvas.getState();
        // Key input is ignored in scene 2 unless the state is 0, and in scene 3 unless the state
        // is 3.
        if (scene == 2
                && state != 0) {
            return;
        }
        if (scene == 3
                && state != 3) {
            return;
        }
        // On key bit 65536 the layer frame is set to 5 or 6 by wideLayout, the frame tick is
        // reset, the effect animation restarts, the cursor moves and scene 7 is queued.
        if (GameCanvas.isKeyPressed(65536)) {
            GameCanvas.layerFrames[1] =
                    GameCanvas.wideLayout ? 5 : 6;
            GameCanvas.frameTick = 0;
            GameCanvas.effects.setAnimation(4, true);
            GameCanvas.moveCursor(GameCanvas.menuCursor, -1, -1);
            GameCanvas.queueScene((byte) 7);
        }
    }
}
