/*
 * Runs one seat of a three-seat card game: bidding, choosing cards from the keys or by simple AI,
 * and drawing that seat's hand and prompts. updateInput and updateAi handle bidding,
 * updateSelection handles play from key presses and updateTurn handles AI play. Each of them
 * branches on GameCanvas sub-state numbers, and the draw methods read the same numbers. dealCards
 * splits an AI seat's cards into the cardGroups combination lists that playAiTurn later takes
 * from, and gives the key-driven seat a fresh workingHand. All seats share the static passMask,
 * countdown, delayTicks and idleTicks, and a committed play is stored in BattleScene.pendingDeal
 * for the next seat to beat.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CardPlayer implements GameData
{

	/**
	 * When set, updateAi skips its hand evaluation and bids 0 straight away.
	 */
	public boolean passed = false;
	/**
	 * One-shot flag: the next AI lead or matching keyed triple is turned into a type 1 hand with
	 * value -1, and the flag is cleared once used.
	 */
	public boolean jokerReserved = false;
	/**
	 * Makes passTurn discard one random card and open the sub-state 11 message instead of simply
	 * moving on to sub-state 4.
	 */
	public boolean autoPlay = false;

	/**
	 * Loaded per seat in loadSprites; updateTurn treats animation 0 as the idle pose it waits for
	 * before moving on.
	 */
	public AnimSprite avatar;
	/**
	 * Shared by all seats, so each is created only once, on first need.
	 */
	public static AnimSprite frameSprite;
	public static AnimSprite cursorSprite;
	/**
	 * Created by the first constructed player and reused afterwards; animation 0 plays for type 1
	 * hands and animation 1 for type 0 hands.
	 */
	public static AnimSprite effectSprite;

	// bit n is set once seat n has finished; 7 means all three seats
	public static byte passMask = 0;
	/**
	 * Counts updateAi sub-state 2 frames so the AI's bid stays on screen for a while before it is
	 * committed; reset clears it.
	 */
	public static int callCounter = 0;
	/**
	 * Indexed by view seat and holding the seatId placed there, written by setSeat.
	 */
	public static byte[] seatSlots = {0, 0, 0};
	public static int extraBonus = 0;

	/**
	 * The key-driven seat keeps this between the minimum bid and 4. The AI sets 0 (no bid) to 3,
	 * and -1 is read as 4 when the bid is committed.
	 */
	public byte bidLevel;
	public short turnPoints;
	/**
	 * Any positive value makes the next updateSelection or playAiTurn pass the turn and clear it.
	 */
	public byte pendingTimeout;
	public byte prevBid;
	public byte lastAction;
	public byte tick;
	public byte phase;
	/**
	 * Chooses the avatar graphic in loadSprites; starts equal to seatId.
	 */
	public byte viewSeat;
	public byte seatId;
	/**
	 * Seventeen fixed slots, where null marks a card already played. CardHand.indices point into
	 * this array, so slots are cleared in place rather than shifted, except when passTurn compacts
	 * the array.
	 */
	public Card[] hand;
	/**
	 * Compared with the seat before this one, (seatId + 2) % 3, and with the led hand's owner to
	 * adjust AI following play.
	 */
	public byte previousSeat;
	/**
	 * The constructor sets this only for seat 0; it selects the keyed branch of dealCards and the
	 * on-demand analysis in playAiTurn.
	 */
	public boolean active;
	/**
	 * cursorIndex is the hand slot under the cursor, or -1 when the hand is empty. cursorSlot is
	 * that card's position among the remaining cards and sets the screen layout.
	 */
	public byte cursorIndex = 0;
	public byte cursorSlot = 0;
	public byte cardCount = 0;
	/**
	 * Number of combinations left in cardGroups, recounted after each AI play; the AI compares it
	 * against 1 to decide whether to hold back.
	 */
	public byte handTotal = 0;

	/**
	 * Shared pause counter: starting from 1, a `countdown-- < 0` test succeeds on the third call,
	 * after which the value is put back to 1.
	 */
	public static byte countdown = 1;

	/**
	 * reset sets this for the current player; it draws the marker frame and lets AI seats check
	 * whether seat 0 holds it.
	 */
	public boolean highlighted = false;
	/**
	 * Set when a bid or a turn finishes; nothing in this class clears it.
	 */
	public boolean changed = false;
	/**
	 * The two CardSlot entries, either of which may be null; activeIndex switches between them
	 * with (i + 1) % 2.
	 */
	public CardSlot[] slots = new CardSlot[2];
	public CardSlot activeSlot = null;
	public int activeIndex = 0;

	public Vector playedCards = new Vector();
	public static boolean firstRun = true;
	public CardHand workingHand;
	/**
	 * Eight combination lists indexed by group number. The log text names group 0 rocket, 1 bomb,
	 * 2 single, 3 double, 4 three and 7 three array.
	 */
	public Vector[] cardGroups;

	/**
	 * Sub-state to enter once the avatar is back to animation 0 in updateTurn sub-state 5; -1
	 * means go to sub-state 0.
	 */
	public byte nextState = -1;
	/**
	 * The AI's chosen hand, held from playAiTurn until updateTurn sub-state 12 removes its cards
	 * from the hand.
	 */
	public CardHand playedHand = null;

	/**
	 * Counts down in updateSelection; at 0 it triggers a random skill prompt and is set back to
	 * 60.
	 */
	public static int idleTicks = 60;
	public static int idleLimit = 20;
	/**
	 * Pause used by sub-state 6. With value 0 the `delayTicks-- < 0` test fails once (0 becomes
	 * -1) and succeeds on the next call.
	 */
	public static int delayTicks = 0;

	/**
	 * Seat 0 becomes the active, key-driven seat. Every seat starts with bid level 1, a 17-slot
	 * empty hand and its view seat equal to its own seat.
	 */
	public CardPlayer(byte seat)
	{
		this.seatId = seat;
		this.active = seat == 0;
		this.prevBid = 0;
		this.viewSeat = seatId;
		this.pendingTimeout = 0;
		this.lastAction = 0;
		this.bidLevel = 1;

		hand = new Card[17];
		
		// Only the first player loads the shared effect sprite; later constructions reuse it.
		if (effectSprite == null) {
			effectSprite = new AnimSprite("/baozhatexiao");
		}
	}

	/**
	 * Sets the view seat, which loadSprites uses to choose the avatar, and records this seat's id
	 * in the shared seatSlots table at that view position.
	 */
	public final void setSeat(byte seat)
	{
		viewSeat = seat;
		seatSlots[seat] = this.seatId;
	}

	/**
	 * Call after setSeat: the avatar path is chosen by viewSeat, so a later seat change needs
	 * another call. The frame and cursor sprites are shared and loaded only once.
	 */
	public final void loadSprites()
	{
		if (cursorSprite == null) {
			cursorSprite = new AnimSprite("/kuang");
		}
		if (frameSprite == null) {
			frameSprite = new AnimSprite("/kuang");
		}
		avatar = new AnimSprite(leaderPaths[viewSeat]);
		if (slots == null) {
			slots = new CardSlot[2];
		}
	}

	/**
	 * Sets the current player up with 20 cards and the others with 17, and clears bid and timeout
	 * state. It also resets the shared callCounter and idleTicks, so resetting any one seat
	 * affects all of them.
	 */
	public final void reset(boolean isCurrentPlayer)
	{
		callCounter = 0;
		highlighted = isCurrentPlayer;
		cardCount = (byte) (isCurrentPlayer ? 20 : 17);
		bidLevel = 1;
		pendingTimeout = 0;
		lastAction = 0;
		idleTicks = 60;
		DeckHelper.resetState();
	}

	/**
	 * With seat -1 this returns true only when all three bits are set (mask 7); otherwise it tests
	 * that seat's bit.
	 */
	public static boolean hasPassed(int seat)
	{
		if (seat == -1) {
			if (passMask == 7) {
				return true;
			}
			return false;
		}
		if ((passMask & 1 << seat) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True when exactly the two other seats are marked done and this seat is not. For seat 1 the
	 * required mask is ~2 & 7 = 5, meaning seats 0 and 2.
	 */
	public static boolean allOthersPassed(int seat)
	{
		if (passMask == (~(1 << seat) & 7)) {
			return true;
		}
		return false;
	}

	/**
	 * Clears only this seat's bit and keeps the mask within three bits.
	 */
	public static void clearPassed(int seat)
	{
		passMask &= ~(1 << seat) & 7;
	}

	public final void drawAvatar(Graphics g)
	{
		avatar.draw(g, 45, 220);
	}

	/**
	 * Reports true at once in fast mode or when there is no avatar. A finished animation is
	 * restarted as looping animation 0, and the result then comes from the avatar's update, with
	 * the idle animation asking for a loop.
	 */
	public final boolean isAnimationDone()
	{
		if (GameCanvas.fastMode) {
			return true;
		}
		if (avatar == null) {
			return true;
		}

		if (avatar.isFinished()) {
			avatar.setAnimation(0, true);
		}

		return avatar.update(avatar.animId == 0);
	}

	/**
	 * Reads spriteOffsets at seatId - 1, so it is meant for seats 1 and 2. Seat 2 is drawn
	 * mirrored, and fast mode draws a fixed frame 64 pixels higher instead of animating.
	 */
	public final void drawLabel(Graphics g)
	{
		if (avatar == null) {
			return;
		}

		avatar.flip = (seatId == 2 ? 1 : 0);

		if (GameCanvas.fastMode) {
			avatar.drawFrame(g,
				spriteOffsets[4][seatId - 1] - 10,
				spriteOffsets[5][seatId - 1] - 50, 0);
			return;
		}

		avatar.draw(g,
			spriteOffsets[4][seatId - 1] - 10,
			spriteOffsets[5][seatId - 1] + 14);
	}

	public final void showAvatar()
	{
		avatar.update(true);
	}

	/**
	 * Bidding state machine for the key-driven seat. Sub-state 0 chooses a level, 2 commits it, 3
	 * browses the two slots, 6 pauses, 1 runs the chosen slot, and 5 shows its description until
	 * confirmed.
	 */
	public final void updateInput()
	{
		switch (GameCanvas.getSubState()) {
		case 0:

			// Lowest bid allowed: 1 while the round is still 1, otherwise one more than the round.
			// For example, round 2 makes 3 the lowest bid.
			byte newBid = (byte)(BattleScene.round == 1 ? BattleScene.round : BattleScene.round + 1);

			if (bidLevel < BattleScene.round) {
				bidLevel = newBid;
			}

			if (bidLevel > 4) {
				bidLevel = 4;
			}

			// In hint mode the keys are not read; the hint runs until it finishes and then opens
			// slot browsing.
			if (GameCanvas.hintMode) {
				if (GameCanvas.bidHint.update(false, null)) {
					GameCanvas.setSubState((byte) 3);
					return;
				}

				break;
			}

			if ((GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(256)) &&
				bidLevel > newBid) {
				--bidLevel;
			}


			if ((GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1024)) &&
				bidLevel < 4) {
				++bidLevel;
			}


			if (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512)) {
				bidLevel %= 4;
				GameCanvas.setSubState((byte) 2);
			}

			// Slot browsing is offered only when at least one existing slot reports ready.
			int anyHeld = (slots[0] == null || !slots[0].isReady()) && (slots[1] == null || !slots[1].isReady()) ? 0 : 1;

			if (GameCanvas.isKeyPressed(131072) && anyHeld != 0) {
				GameCanvas.setSubState((byte) 3);
				activeIndex = 0;
				return;
			}
			break;
		case 1:

			// The chosen slot animates until advance reports it is done; then its description
			// panel opens.
			if (slots[activeIndex] != null && slots[activeIndex].advance()) {
				GameCanvas.setSubState((byte) 5);
				BattleScene.panel.setAnimation(13, true);

				return;
			}
			break;
		case 2:

			BattleScene.skillIndex = 0;

			// -1 stands for the top bid of 4 when the bid is recorded.
			if (bidLevel == -1) {
				bidLevel = 4;
			}

			// Only a bid above the current round raises it and makes this seat the starting
			// player; an equal or lower bid changes nothing.
			if (bidLevel > BattleScene.round) {
				BattleScene.round = bidLevel;
				BattleScene.startPlayer = seatId;
			}

			changed = true;
			// Marks this seat as done bidding in the shared mask.
			passMask |= 1 << seatId;
			DeckHelper.log(new StringBuffer().append("User Call ").append(bidLevel).append(" score").toString());
			break;

		case 3:

			if (BattleScene.heroCard.update(false)) {

				if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
					// Left or right keys switch to the other slot only if it exists, and replay
					// the card animation so the new slot is shown.
					int other = (activeIndex + 1) % 2;

					if (slots[other] != null) {
						activeIndex = other;
						BattleScene.heroCard.setAnimation(GameCanvas.swapAnim, true);
					}
				}

				// Confirming needs a ready slot and goes through the sub-state 6 pause before the
				// slot runs in sub-state 1.
				if ((GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512) || GameCanvas.isKeyPressed(65536)) && slots[activeIndex].isReady()) {
					GameCanvas.setSubState((byte) 6);
				}

				if (GameCanvas.isKeyPressed(131072)) {
					GameCanvas.setSubState((byte) 0);
					return;
				}
			}
			break;
		case 5:

			CardSlot.updateDescription();

			if (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512)) {
				BattleScene.panel.setAnimation(0, true);

				// A slot whose apply returns false sends bidding back to choosing a level.
				if (!slots[activeIndex].apply()) {
					GameCanvas.setSubState((byte) 0);
					return;
				}
			}
			break;
		case 6:

			// Pause before the slot runs: the post-decrement lets it through on the second call
			// when it starts at 0, and then sets it back to 0.
			if (delayTicks-- < 0) {
				GameCanvas.setSubState((byte) 1);
				delayTicks = 0;
				return;
			}
			break;
		}
	}

	/**
	 * Draws the bid bar. Levels up to the current round use the taken frames 49 onward, and the
	 * levels still open use two frames each, with the selected one a frame higher. Each level sits
	 * at x = 123 + 29 * (level - 1).
	 */
	public final void drawDeckBar(Graphics g)
	{
		int softKeyLeft = -1;
		int softKeyRight = -1;

		frameSprite.drawFrame(g, 150, 200, 12);

		for (int level = 1; level <= BattleScene.round; level++) {
			frameSprite.drawFrame(g, 150 + 29 * (level - 1) - 27, 203, 49 + (level - 1));
		}

		for (int level = (BattleScene.round == 1 ? BattleScene.round : BattleScene.round + 1); level <= 4; level++) {
			// Example: level 3 uses cell 17, or 18 when it is the selected bid.
			int cell = 13 + (level - 1) * 2;

			if (level == bidLevel) {
				cell++;
			}

			frameSprite.drawFrame(g, 150 + 29 * (level - 1) - 27, 203, cell);
		}

		switch (GameCanvas.getSubState()) {

		case 0:
			softKeyRight = 5;

			if (GameCanvas.hintMode) {
				byte option = GameCanvas.bidHint.getSelection();
				GameCanvas.hintArrow.drawFrame(g, 120, 260, option - 10);
				GameCanvas.bidHint.draw(g, true);
			}
			break;

		case 1:
			// Picks seat 1 or 2 at random on each drawn frame while the slot animation runs.
			BattleScene.skillPlayer = DeckHelper.nextBoolean() ? 1 : 2;

			if (BattleScene.skillPlayer != -1) {
				GameCanvas.players[BattleScene.skillPlayer].avatar.setAnimation(0, false);
			}

			slots[activeIndex].draw(g, 100, 150);
			break;

		case 3:
			softKeyLeft = 6;
			softKeyRight = 7;

			BattleScene.heroCard.draw(g, 120, 130);

			if (BattleScene.heroCard.isFinished()) {
				slots[activeIndex].drawIcon(g, 123, 130);
				slots[activeIndex].drawName(g, 20, 175);

				if (slots[activeIndex].used) {
					GameCanvas.panelSprite.drawFrame(g, 155, 250, 20);
				}
			}
			break;

		case 5:
			GameCanvas.panelSprite.drawFrame(GameCanvas.screen, 120, 91, 5);

			if (slots[activeIndex].type == 11 && !CardSlot.firstTipShown) {
				CardSlot.drawTip(g, 22, 35, 125);
			} else {
				slots[activeIndex].drawDescription(g, 35, 125);
			}
			break;
		}

		// Overlay state 7 overrides the soft keys chosen for the sub-state.
		if (GameCanvas.overlayState == 7) {
			softKeyLeft = 6;
			softKeyRight = 7;
		}

		GameCanvas.drawSoftKeys(g, softKeyLeft, softKeyRight);
	}

	/**
	 * Bidding state machine for an AI seat. Sub-state 0 either hands over to a usable slot
	 * (sub-state 1) or computes a bid; sub-state 2 shows that bid for some frames before
	 * committing it.
	 */
	public final void updateAi()
	{
		switch (GameCanvas.getSubState()) {
		case 0:

			if (passed) {
				bidLevel = 0;
				GameCanvas.setSubState((byte) 2);
				return;
			}

			int total = 0;

			// Slot 0 is checked first. The round-4 test sits inside the loop after the first slot
			// check, so when round is 4 and slot 0 cannot activate, the AI bids 0 without looking
			// at slot 1.
			for (int idx = 0; idx < 2; idx++) {
				if (slots[idx] != null && slots[idx].canActivate()) {
					activeSlot = slots[idx];
					GameCanvas.setSubState((byte) 1);
					return;
				}

				if (BattleScene.round == 4) {
					bidLevel = 0;
					GameCanvas.setSubState((byte) 2);
					return;
				}
			}

			// Hand strength: 8 per group 0 hand, 6 per group 1 hand, 2 per kind 12 card, 4 for
			// the big joker (kind 13 suit 1), and 3 for the small joker (kind 13 suit 0). For
			// example, one group 1 hand plus one kind 12 card scores 8, which bids 3.
			if (cardGroups[1] != null) {
				total += cardGroups[1].size() * 6;
			}

			if (cardGroups[0] != null) {
				total += cardGroups[0].size() * 8;
			}

			for (int idx = 0; idx < hand.length; idx++) {
				if (hand[idx] != null && hand[idx].kind == 12) {
					total += 2;

				} else if (hand[idx] != null && hand[idx].kind == 13 && hand[idx].suit == 1) {
					total += 4;

				} else if (hand[idx] != null && hand[idx].kind == 13 && hand[idx].suit == 0) {
					total += 3;
				}
			}


			// Score thresholds: 7 or more bids 3, 5 or 6 bids 2, and everything lower bids 1.
			if (total >= 7) {
				bidLevel = 3;

			} else if (total >= 5) {
				bidLevel = 2;

			} else if (total < 3 && bidLevel != 0) {
				bidLevel = 1;

			} else {
				bidLevel = 1;
			}


			// The AI drops to 0 whenever another seat's bidLevel is at least its own. reset leaves
			// every bidLevel at 1, so a bid of 1 becomes 0 while another seat still holds that
			// value.
			for (int idx = 0; idx < 3; idx++) {
				if (idx != seatId && GameCanvas.players[idx].bidLevel >= bidLevel) {
					bidLevel = 0;
				}
			}

			GameCanvas.setSubState((byte) 2);
			return;

		case 1:

			if (activeSlot != null && activeSlot.advance()) {
				GameCanvas.setSubState((byte) 5);
				BattleScene.panel.setAnimation(13, true);
				return;
			}
			break;

		case 2:

			if (bidLevel == -1) {
				bidLevel = 4;
			}

			// Same round rule as the keyed bid: only a higher bid raises the round and the
			// starting player.
			if (bidLevel > BattleScene.round) {
				BattleScene.round = bidLevel;
				BattleScene.startPlayer = seatId;
			}

			// The test is true once callCounter was already above 10, on the twelfth call after
			// reset. Only then are the bid logged and the pass bit set, so drawOverlay shows the
			// bid bubble during the earlier frames.
			if (callCounter++ > 10) {
				changed = true;
				passMask |= 1 << seatId;
				callCounter = 0;
				DeckHelper.log(new StringBuffer().append("AI ").append(seatId).append(" call ").append(bidLevel).append(" score")
					.toString());
			}
			break;
		case 5:

			CardSlot.updateDescription();

			// Even for the AI the slot description waits for a confirm key; the slot is dropped
			// after the confirm whatever apply returns.
			if (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512)) {
				BattleScene.panel.setAnimation(0, true);

				if (activeSlot.apply() == false) {
					GameCanvas.setSubState((byte) 0);
				}

				activeSlot = null;
				return;
			}
			break;

		case 6:

			if (delayTicks-- < 0) {
				GameCanvas.setSubState((byte) 1);
				delayTicks = 0;
				return;
			}
			break;
		}
	}

	public final void drawOverlay(Graphics g)
	{
		switch (GameCanvas.getSubState()) {

		case 1:
			if (activeSlot != null) {
				activeSlot.draw(g, 100, 150);
			}
			break;
		case 2:
			// Seat 2's bid bubble and number are drawn further right (140 and 125) than other
			// seats' (90 and 80), and use a different panel frame.
			BattleScene.panel.drawFrame(GameCanvas.screen, seatId == 2 ? 140 : 90, 80, seatId == 2 ? 3 : 2);
			GameCanvas.digitSprite.drawNumber(g, bidLevel, seatId == 2 ? 125 : 80, 80, 14);
			break;

		case 5:
			GameCanvas.panelSprite.drawFrame(GameCanvas.screen, 120, 91, 5);

			if (activeSlot.type == 11 && !CardSlot.firstTipShown) {
				CardSlot.drawTip(g, 22, 35, 125);
			} else if (activeSlot.type == 13 && !CardSlot.secondTipShown) {
				CardSlot.drawTip(g, 23, 35, 125);
			} else {
				activeSlot.drawDescription(g, 35, 125);
			}
			break;
		}
	}

	/**
	 * AI turn state machine: 0 may start a slot, 2 and 3 choose a play, 5 waits for the avatar, 12
	 * commits the chosen hand, and 6 or 4 pause before the turn ends. Only the current player runs
	 * it, except in sub-state 5, where the check is repeated.
	 */
	public final void updateTurn()
	{
		if (BattleScene.currentPlayer != seatId && GameCanvas.getSubState() != 5) {
			return;
		}

		switch (GameCanvas.getSubState()) {
		case 0:
			boolean isSetup = false;

			// The first slot that can activate starts its skill display, and the flow returns to
			// sub-state 1 through the avatar wait in sub-state 5.
			for (int idx = 0; idx < 2; idx++) {
				if (slots[idx] == null || !slots[idx].canActivate()) {
					continue;
				}

				activeSlot = slots[idx];
				isSetup = true;
				BattleScene.skillIndex = 3;

				BattleScene.skillPlayer = seatId;
				BattleScene.skillTimer = 10;
				avatar.setAnimation(3, true);
				GameCanvas.setSubState((byte) 5);
				nextState = 1;
				activeSlot.activate();
				break;
			}

			if (!isSetup) {
				GameCanvas.setSubState((byte) 2);
				return;
			}
			break;

		case 1:
			if (activeSlot != null) {
				if (activeSlot.advance()) {
					GameCanvas.setSubState((byte) 9);
					return;
				}
			} else {
				GameCanvas.setSubState((byte) 2);
				return;
			}
			break;

		case 2:
			GameCanvas.setSubState((byte) 3);
			return;

		case 3:

			// playAiTurn either sets a play with nextState 12 or passes; its result is not used
			// here.
			playAiTurn();
			return;

		case 4:

			// Takes three calls from countdown 1 before the turn is marked changed and moves to
			// sub-state 5.
			if (countdown-- < 0) {
				GameCanvas.setSubState((byte) 5);

				avatar.setAnimation(0, true);
				countdown = 1;
				changed = true;
				return;
			}
			break;

		case 5:

			// Waits until the avatar is back to idle animation 0, then moves to the stored
			// nextState or, if none was stored, to sub-state 0.
			if (avatar.animId == 0 && BattleScene.currentPlayer == seatId) {
				if (nextState == -1) {
					GameCanvas.setSubState((byte) 0);
					return;

				} else {
					GameCanvas.setSubState(nextState);
					nextState = -1;
				}
			}
			break;
		case 6:
			if (effectSprite.update(false)) {
				GameCanvas.setSubState((byte) 4);
			}
			break;

		case 9:

			MenuOverlay.dialog.update(true);

			if (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512)) {
				activeSlot = null;
				GameCanvas.setSubState((byte) 2);
				BattleScene.panel.setAnimation(0, true);
				return;
			}
			break;

		case 12:

			// A null choice at commit time becomes a pass.
			if (playedHand == null) {
				passTurn();
				return;
			}

			// Earlier pending cards are drawn off before this hand replaces them as the play to
			// beat.
			BattleScene.drawPendingCards();
			BattleScene.pendingDeal = playedHand;
			BattleScene.dealtCards = playedHand.toCards();

			// Every card of the hand is marked with position -1 and its hand slot cleared, so hand
			// indices held by other CardHands stay valid.
			for (int idx = 0; idx < playedHand.count; idx++) {
				BattleScene.dealtCards[idx].position = -1;
				hand[playedHand.indices[idx]] = null;
			}

			cardCount = (byte)(cardCount - playedHand.count);


			// Type 1 and type 0 hands play an effect before the pause, and each raises
			// BattleScene.weather by 1, to at most 5; other hands go straight to the pause.
			if (playedHand != null && playedHand.type == 1) {
				effectSprite.setAnimation(0, true);
				GameCanvas.setSubState((byte) 6);
				if(BattleScene.weather < 5)
					++BattleScene.weather;
			} else if (playedHand != null && playedHand.type == 0) {
				effectSprite.setAnimation(1, true);
				GameCanvas.setSubState((byte) 6);
				if(BattleScene.weather < 5)
					++BattleScene.weather;
			} else {
				GameCanvas.setSubState((byte) 4);
			}

			// Recounts the remaining combinations so the next playAiTurn sees how many plays the
			// seat has left.
			handTotal = 0;

			for (int i = 7; i >= 0; i--) {
				if ((cardGroups[i] == null) || (cardGroups[i].size() == 0)) {
					continue;
				}

				handTotal = (byte)(handTotal + cardGroups[i].size());
			}

			playedHand = null;
			handTotal = 0;

			for (int i = 7; i >= 0; i--) {
				if ((cardGroups[i] == null) || (cardGroups[i].size() == 0)) {
					continue;
				}

				handTotal = (byte)(handTotal + cardGroups[i].size());
			}
			break;
		}
	}

	/**
	 * Play state machine for the key-driven seat. Sub-state 3 handles cursor movement, selection,
	 * confirm and pass; 0, 10, 1 and 9 browse, run and explain a slot; 6 and 4 pause before the
	 * turn is marked changed.
	 */
	public final void updateSelection()
	{
		cursorSprite.update(true);

		// Every 61 calls with no skill player set, a random seat 1 or 2 gets the skill prompt and
		// the timer starts again at 60.
		if (idleTicks-- <= 0 && BattleScene.skillPlayer == -1) {
			BattleScene.skillPlayer = DeckHelper.nextBoolean() ? 1 : 2;
			BattleScene.skillIndex = 0;
			BattleScene.skillTimer = 10;
			idleTicks = 60;
		}

		if (pendingTimeout > 0) {
			BattleScene.skillIndex = 7;
			passTurn();
			pendingTimeout = 0;
			return;
		}

		DeckHelper.log(new StringBuffer().append("TinyGameState").append(GameCanvas.getSubState()).toString());

		switch (GameCanvas.getSubState()) {
		case 0:

			if (BattleScene.heroCard.update(false)) {

				if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(1024)) {
					int other = (activeIndex + 1) % 2;

					if (slots[other] != null) {
						activeIndex = other;
						BattleScene.heroCard.setAnimation(GameCanvas.swapAnim, true);
					}
				}

				if ((GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512) || GameCanvas.isKeyPressed(65536)) && slots[activeIndex].isReady()) {
					slots[activeIndex].advance();
					GameCanvas.setSubState((byte) 10);
				}

				if (GameCanvas.isKeyPressed(131072)) {
					GameCanvas.setSubState((byte) 5);
					return;
				}
			}
			break;
		case 1:

			if (slots[activeIndex].isFinished() && !slots[activeIndex].apply()) {
				GameCanvas.setSubState((byte) 9);
				BattleScene.panel.setAnimation(13, true);
				return;
			}
			break;

		case 2:

			GameCanvas.setSubState((byte) 3);
			return;

		case 3:
			// The slot key opens slot browsing only if at least one slot is ready.
			boolean anyHeld = (slots[0] == null || !slots[0].isReady()) && (slots[1] == null || !slots[1].isReady()) ? false : true;

			if (GameCanvas.isKeyPressed(131072) && anyHeld) {
				GameCanvas.setSubState((byte) 0);
				return;
			}

			if (GameCanvas.isKeyPressed(256) || GameCanvas.isKeyPressed(4)) {
				if (cursorIndex == -1) {
					return;
				}

				boolean found = false;
				// Moves left to the nearest earlier card and one layout slot back.
				for (byte scan = (byte)(cursorIndex - 1); scan >= 0; scan = (byte)(scan - 1)) {
					if (hand[scan] != null) {
						cursorIndex = scan;
						cursorSlot = (byte)(cursorSlot - 1);
						found = true;
						break;
					}
				}

				// No earlier card: wraps to the last card in the hand, with cursorSlot moved to
				// the last layout position (cardCount - 1).
				if (!found) {
					cursorSlot = (byte)(cardCount - 1);
					for (byte scan = (byte)(hand.length - 1); scan >= cursorIndex; scan--) {
						if (hand[scan] != null) {
							cursorIndex = scan;
							break;
						}
					}
				}

				// Layout is ten cards per row, 20 pixels apart and 40 pixels between rows, and a
				// selected card is drawn 10 pixels higher. For example, the unselected card in
				// slot 12 puts the cursor at x 55, y 258.
				cursorSprite.setPosition(15 + 20 * (cursorSlot % 10),
					(hand[cursorIndex].selected ? 210 : 220) - 2 + 40 * (cursorSlot / 10));
			}

			if (GameCanvas.isKeyPressed(1024) || GameCanvas.isKeyPressed(8)) {
				if (cursorIndex == -1) {
					return;
				}

				boolean found = false;
				for (byte scan = (byte)(cursorIndex + 1); scan < hand.length; scan = (byte)(scan + 1)) {
					if (hand[scan] != null) {
						cursorIndex = scan;
						cursorSlot = (byte)(cursorSlot + 1);
						found = true;
						break;
					}
				}

				// No later card: wraps to the first card in the hand and layout slot 0.
				if (!found) {
					cursorSlot = 0;
					for (byte scan = 0; scan <= cursorIndex; scan++) {
						if (hand[scan] != null) {
							cursorIndex = scan;
							break;
						}
					}
				}

				cursorSprite.setPosition(15 + 20 * (cursorSlot % 10),
					(hand[cursorIndex].selected ? 210 : 220) - 2 + 40 * (cursorSlot / 10));
			}

			if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(1)) {
				if (cursorIndex == -1) {
					return;
				}

				// Selecting raises the card 10 pixels and adds its hand index to workingHand;
				// selecting it again changes nothing.
				if (!hand[cursorIndex].selected) {
					hand[cursorIndex].selected = true;
					hand[cursorIndex].moveTo(-1, 210 + 40 * (cursorSlot / 10));
					workingHand.add(cursorIndex);
				}

				cursorSprite.setPosition(15 + 20 * (cursorSlot % 10),
					(hand[cursorIndex].selected ? 210 : 220) - 2 + 40 * (cursorSlot / 10));
			}

			if (GameCanvas.isKeyRepeated(4096) || GameCanvas.isKeyPressed(2)) {
				if (cursorIndex == -1) {
					return;
				}

				// Deselecting lowers the card and removes its index from workingHand.
				if (hand[cursorIndex].selected) {
					hand[cursorIndex].selected = false;
					hand[cursorIndex].moveTo(-1, 220 + 40 * (cursorSlot / 10));
					workingHand.remove(cursorIndex);
				}

				cursorSprite.setPosition(15 + 20 * (cursorSlot % 10),
					(hand[cursorIndex].selected ? 210 : 220) - 2 + 40 * (cursorSlot / 10));
			}

			if (GameCanvas.isKeyPressed(512) || GameCanvas.isKeyPressed(262144)) {
				if (cursorIndex == -1) {
					return;
				}

				if (workingHand.count != 0) {
					boolean match = false;

					// When the standard identify fails, the selection is broken into combinations
					// to find the composite hands that identify does not accept.
					if (workingHand.identify()) {
						match = true;

					} else {
						DeckHelper.log("Check Special Deck!");
						// Only the selected cards count, whatever an AI's analysis left in the groups.
						cardGroups = new Vector[8];

						CardHand temp = new CardHand(workingHand);
						DeckHelper.log(new StringBuffer().append("Deck Count Begin:").append(temp.count).toString());

						// Each extraction returns the cards it left over, so later passes see only
						// the remainder: bombs first, then triples, three arrays, pairs and
						// finally singles.
						temp = DeckHelper.extractGroups(temp, 1);
						DeckHelper.log(new StringBuffer().append("Deck Count Bomb:").append(temp.count).toString());

						temp = DeckHelper.extractGroups(temp, 4);
						DeckHelper.log(new StringBuffer().append("Deck Count Three:").append(temp.count).toString());

						DeckHelper.extractThreeArrays(seatId);
						DeckHelper.log(new StringBuffer().append("Deck Count Three Array:").append(temp.count).toString());

						temp = DeckHelper.extractGroups(temp, 3);
						DeckHelper.log(new StringBuffer().append("Deck Count Double:").append(temp.count).toString());

						DeckHelper.extractSingles(temp);
						DeckHelper.log(new StringBuffer().append("Deck Count Single:").append(temp.count).toString());

						int rocketCount = 0, bombCount = 0, threeCount = 0, threeArrayCount = 0;
						int pairCount = 0, singleCount = 0;

						if (cardGroups[0] != null) {
							rocketCount = cardGroups[0].size();

						}

						if (cardGroups[1] != null) {
							bombCount = cardGroups[1].size();

						}

						if (cardGroups[4] != null) {
							threeCount = cardGroups[4].size();

						}

						if (cardGroups[7] != null) {
							threeArrayCount = cardGroups[7].size();

						}

						if (cardGroups[3] != null) {
							pairCount = cardGroups[3].size();

						}

						if (cardGroups[2] != null) {
							singleCount = cardGroups[2].size();

						}

						DeckHelper.log("Special Check Finished!");
						DeckHelper.log(new StringBuffer().append("Bomb Count: ").append(bombCount).toString());
						DeckHelper.log(new StringBuffer().append("Three Count: ").append(threeCount).toString());
						DeckHelper.log(new StringBuffer().append("Three Array Count: ").append(threeArrayCount).toString());
						DeckHelper.log(new StringBuffer().append("Double Count: ").append(pairCount).toString());
						DeckHelper.log(new StringBuffer().append("Single Count: ").append(singleCount).toString());

						// Type 9: exactly one bomb with one or two pairs and nothing else, or one
						// bomb with exactly two singles. It takes the bomb's value.
						if (bombCount == 1 &&
							((pairCount == 2 || pairCount == 1) && threeCount == 0 && threeArrayCount == 0 &&
							singleCount == 0 ||
							singleCount == 2 && threeCount == 0 && threeArrayCount == 0 && pairCount == 0)) {
							workingHand.type = 9;
							workingHand.value = ((CardHand)cardGroups[1].firstElement()).value;
							match = true;

						} else if (threeCount == 1 && threeArrayCount == 0 && pairCount + singleCount == 1) {
							if (jokerReserved) {
								workingHand.type = 1;
								workingHand.value = -1;
								jokerReserved = false;

							} else {
								workingHand.type = 4;
								workingHand.value = ((CardHand)cardGroups[4].firstElement()).value;
							}

							match = true;

						} else if (threeArrayCount == 1 &&
							(((CardHand)cardGroups[7].firstElement()).count / 3 == pairCount && singleCount + threeCount + bombCount + rocketCount == 0 ||
							((CardHand)cardGroups[7].firstElement()).count / 3 ==
							singleCount * 1 + (pairCount * 2) + (threeCount * 3) + (bombCount * 4) + (rocketCount * 2))) {
							workingHand.type = 7;
							workingHand.value = ((CardHand)cardGroups[7].firstElement()).value;
							match = true;
						}

						// The groups are cleared so these selection results are not taken for the
						// seat's own grouping.
						for (int g = 0; g < 8; g++) {
							cardGroups[g] = null;
						}
					}

					// Even a recognised hand is committed only if it is a valid play.
					if (match && DeckHelper.isValidPlay(workingHand)) {

						if (workingHand.type == 1) {
							BattleScene.skillIndex = 2;

							if (BattleScene.skillPlayer != -1 && BattleScene.skillIndex != -1) {
								BattleScene.panel.drawFrame(GameCanvas.screen, 90, 80, BattleScene.skillPlayer == 2 ? 1 : 0);
							}

							effectSprite.setAnimation(0, true);
							GameCanvas.setSubState((byte) 6);

							// A type 1 or type 0 play adds skillState to the weather, capped at 5,
							// and plays the matching effect before the pause.
							BattleScene.weather = (byte)(BattleScene.weather + BattleScene.skillState);
							BattleScene.weather = BattleScene.weather > 5 ? 5 : BattleScene.weather;

						} else if (workingHand.type == 0) {
							BattleScene.skillIndex = 2;

							if (BattleScene.skillPlayer != -1 && BattleScene.skillIndex != -1) {
								BattleScene.panel.drawFrame(GameCanvas.screen, 90, 80, BattleScene.skillPlayer == 2 ? 1 : 0);
							}

							effectSprite.setAnimation(1, true);
							GameCanvas.setSubState((byte) 6);

							BattleScene.weather = (byte)(BattleScene.weather + BattleScene.skillState);
							BattleScene.weather = BattleScene.weather > 5 ? 5 : BattleScene.weather;

						} else {
							GameCanvas.setSubState((byte) 4);
						}

						// A type 1, type 0 or six-card play sets the previous play owner's avatar
						// to animation 4; this has to happen before pendingDeal is replaced.
						if (BattleScene.pendingDeal != null &&
							(workingHand.type == 1 || workingHand.type == 0 || workingHand.count >= 6)) {
							GameCanvas.players[BattleScene.pendingDeal.owner].avatar.setAnimation(4, true);
						}

						BattleScene.drawPendingCards();
						BattleScene.pendingDeal = workingHand;
						BattleScene.dealtCards = workingHand.toCards();

						// workingHand gets a new CardHand first, so the loop below reaches the
						// played indices through pendingDeal, which still holds the old selection.
						cardCount -= workingHand.count;
						workingHand = new CardHand(seatId);

						for (int idx = 0; idx < BattleScene.dealtCards.length; idx++) {
							BattleScene.dealtCards[idx].selected = false;
							BattleScene.dealtCards[idx].position = -1;
							hand[BattleScene.pendingDeal.indices[idx]] = null;
						}

						// Lays out the remaining cards again from slot 0 and puts the cursor on
						// the first of them, or leaves it at -1 if the hand is now empty.
						cursorIndex = -1;
						int j = 0;
						for (int idx = 0; idx < hand.length; idx++) {
							if (hand[idx] != null) {
								if (cursorIndex == -1) {
									cursorIndex = (byte)idx;
									cursorSlot = 0;
								}

								hand[idx].moveTo(15 + 20 * (j % 10), 220 + 40 * (j / 10));
								j++;
							}
						}

					} else {
						// On a rejected play every card goes back to its unselected row position
						// and the selection is cleared, leaving the hand unchanged.
						int j = 0;
						for (int idx = 0; idx < hand.length; idx++) {
							if (hand[idx] != null) {
								if (cursorIndex == -1) {
									cursorIndex = (byte)idx;
									cursorSlot = 0;
								}

								hand[idx].moveTo(15 + 20 * (j % 10), 220 + 40 * (j / 10));
								j++;
							}
						}

						for (int idx = 0; idx < workingHand.count; idx++) {
							Card card = hand[workingHand.indices[idx]];
							card.selected = false;
						}

						workingHand.clear();
					}
				}

				if (cursorIndex != -1)
					cursorSprite.setPosition(15 + 20 * (cursorSlot % 10),
						(hand[cursorIndex].selected ? 210 : 220) - 2 + 40 * (cursorSlot / 10));
			}


			// Passing is allowed only while another seat's play is pending; when this seat is
			// leading, the key does nothing.
			if (GameCanvas.isKeyPressed(16)) {
				BattleScene.skillIndex = 7;

				if (BattleScene.pendingDeal != null) {
					int j = 0;

					for (int idx = 0; idx < hand.length; idx++) {
						if (hand[idx] != null) {
							if (cursorIndex == -1) {
								cursorIndex = (byte)idx;
								cursorSlot = 0;
							}

							hand[idx].moveTo(15 + 20 * (j % 10), 220 + 40 * (j / 10));
							j++;
						}
					}


					for (int idx = 0; idx < workingHand.count; idx++) {
						Card card = hand[workingHand.indices[idx]];
						card.selected = false;
					}

					workingHand.clear();

					// In hint mode, if slot 1 is unused, the play hint is shown instead of
					// passing.
					if (GameCanvas.hintMode && !slots[1].used) {
						activeIndex = 1;
						GameCanvas.setSubState((byte) 7);
						return;
					}

					passTurn();
					return;
				}

				return;
			}
			break;

		case 4:

			if (countdown-- < 0) {
				GameCanvas.setSubState((byte) 5);
				changed = true;
				countdown = 1;
				return;
			}
			break;

		case 5:
			GameCanvas.setSubState((byte) 2);
			return;

		case 6:

			if (effectSprite.update(false)) {
				GameCanvas.setSubState((byte) 4);
			}
			break;
		case 7:
			if (GameCanvas.hintMode && GameCanvas.playHint.update(false, null)) {
				GameCanvas.setSubState((byte) 0);
				return;
			}
			break;
		case 9:

			MenuOverlay.dialog.update(true);

			if (GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(512)) {
				GameCanvas.setSubState((byte) 5);
				BattleScene.panel.setAnimation(0, true);
				return;
			}
			break;

		case 10:
			// The chosen slot animates until advance reports it is done; then it is activated and
			// sub-state 1 waits for it to finish.
			if (slots[activeIndex].advance()) {
				GameCanvas.setSubState((byte) 1);
				slots[activeIndex].activate();
				delayTicks = 0;
				return;
			}
			break;

		case 11:
			MenuOverlay.dialog.update(true);

			if (GameCanvas.isKeyPressed(512) || GameCanvas.isKeyPressed(262144)) {
				// Closing the auto-play discard message ends the turn through the sub-state 4
				// pause.
				GameCanvas.setSubState((byte) 4);
				return;
			}

		}
	}

	/**
	 * Draws this seat's cards and its key-driven prompts. In game state 2 only the cards are
	 * drawn. Afterwards it adds the turn marker and skill panels for type 0 or type 1 selections
	 * or an expired idle timer.
	 */
	public final void drawAll(Graphics g)
	{
		for (int idx = 0; hand != null && idx < hand.length; idx++) {
			if (hand[idx] != null) {
				hand[idx].draw(g, true);
			}
		}

		if (GameCanvas.getState() == 2) {
			return;
		}

		switch (GameCanvas.getSubState()) {

		case 0:
			BattleScene.heroCard.draw(g, 120, 130);

			if (BattleScene.heroCard.isFinished()) {
				slots[activeIndex].drawIcon(g, 123, 130);
				slots[activeIndex].drawName(g, 20, 175);

				if (slots[activeIndex].used) {
					GameCanvas.panelSprite.drawFrame(GameCanvas.screen, 155, 250, 20);
				}
			}

			GameCanvas.drawSoftKeys(g, 6, 7);
			break;

		case 1:
			if (seatId == BattleScene.currentPlayer) {
				slots[activeIndex].draw(g, 100, 150);
			}
			break;
		case 2:
		case 3:
			if (BattleScene.currentPlayer == seatId) {
				cursorSprite.draw(g, -1, -1);
			}
			break;
		case 6:
			effectSprite.draw(g, 120, 160);
			break;
		case 7:
			if (GameCanvas.hintMode) {
				byte option = GameCanvas.playHint.getSelection();
				GameCanvas.hintArrow.drawFrame(g, 120, 260, option - 10);
				GameCanvas.playHint.draw(g, true);
			}
			break;

		case 9:

			if (BattleScene.currentPlayer != seatId) {
				break;
			}

			GameCanvas.panelSprite.drawFrame(GameCanvas.screen, 120, 91, 5);

			if (slots[activeIndex].type == 13 && !CardSlot.secondTipShown) {
				CardSlot.drawTip(g, 23, 35, 125);
			} else {
				slots[activeIndex].drawDescription(g, 35, 125);
			}
			break;

		case 11:
			GameCanvas.panelSprite.drawFrame(GameCanvas.screen, 120, 91, 5);
			GameCanvas.messageBox.drawMessage(g, 24, 35, 95, 16);
			MenuOverlay.dialog.draw(g, 198, 166);
			break;
		}

		if (highlighted) {
			cursorSprite.drawFrame(g, spritePositions[seatId][0], spritePositions[seatId][1], 34);
		}


		// While workingHand is a type 1 or type 0 hand and a skill player is set, the skill index
		// is forced to 2 and the skill panel is drawn on every frame.
		if ((workingHand.type == 1 || workingHand.type == 0) &&
			BattleScene.skillPlayer != -1 && BattleScene.skillIndex != -1) {
			BattleScene.skillIndex = 2;
			BattleScene.panel.drawFrame(g, 90, 80, BattleScene.skillPlayer == 2 ? 1 : 0);
			BattleScene.renderSkillEffect(GameCanvas.screen);
		}

		if (idleTicks < 0 && BattleScene.skillPlayer != -1 && BattleScene.skillIndex != -1) {
			BattleScene.skillIndex = 0;
			BattleScene.panel.drawFrame(g, 90, 80, BattleScene.skillPlayer == 2 ? 1 : 0);
		}
	}

	/**
	 * Draws an AI seat: its slot, effect or description prompts on its own turn, its cards only
	 * when showAllHands is set, and its frame and card counter. Like drawLabel it reads
	 * spriteOffsets at seatId - 1.
	 */
	public final void drawFrame(Graphics g)
	{
		if (seatId == BattleScene.currentPlayer) {
			switch (GameCanvas.getSubState()) {

			case 1:
				if (seatId == BattleScene.currentPlayer) {
					activeSlot.draw(g, 100, 150);
				}
				break;
			case 6:
				effectSprite.draw(g, 120, 160);
				break;

			case 9:
				GameCanvas.panelSprite.drawFrame(GameCanvas.screen, 120, 91, 5);

				if (activeSlot.type == 13 && !CardSlot.secondTipShown) {
					CardSlot.drawTip(g, 23, 35, 125);
				} else {
					activeSlot.drawDescription(g, 35, 125);
				}
				break;

			case 10:

				if (BattleScene.skillPlayer != -1 && BattleScene.skillIndex != -1) {
					BattleScene.skillIndex = 3;
					BattleScene.panel.drawFrame(g, 90, 80, BattleScene.skillPlayer == 2 ? 1 : 0);
					BattleScene.renderSkillEffect(GameCanvas.screen);
				}
				break;
			}
		}


		if (GameCanvas.showAllHands) {
			for (int idx = 0; idx < hand.length; idx++) {
				if (hand[idx] != null) {
					hand[idx].draw(g, true);
				}
			}
		}

		frameSprite.drawFrame(g, spriteOffsets[0][seatId - 1], spriteOffsets[1][seatId - 1], 4);

		GameCanvas.drawCounter(cardCount, spriteOffsets[0][seatId - 1] +
			spriteOffsets[2][seatId - 1],
			spriteOffsets[1][seatId - 1] +
			spriteOffsets[3][seatId - 1], 0, 1);

		if (highlighted) {
			cursorSprite.drawFrame(g, spritePositions[seatId][0], spritePositions[seatId][1], 34);
		}
	}

	/**
	 * Call once the hand is filled. An inactive seat is split into combination lists, with larger
	 * kinds extracted first so their cards are not used up as pairs or singles. The active seat
	 * instead gets an empty selection and the cursor on the first card.
	 */
	public final void dealCards()
	{
		cardGroups = new Vector[8];

		if (!active) {
			DeckHelper.log(new StringBuffer().append("Init Cards Player ").append(seatId).toString());
			CardHand deck = new CardHand(seatId);
			// Adds all 17 slot indices, so every slot must hold a card at this point.
			for (int idx = 0; idx < hand.length; idx++) {
				deck.add((byte)idx);
			}

			DeckHelper.log(new StringBuffer().append("Deck Count Begin:").append(deck.count).toString());
			deck = DeckHelper.extractGroups(deck, 0);
			DeckHelper.log(new StringBuffer().append("Deck Count Rocket:").append(deck.count).toString());

			deck = DeckHelper.extractGroups(deck, 1);
			DeckHelper.log(new StringBuffer().append("Deck Count Bomb:").append(deck.count).toString());

			deck = DeckHelper.extractGroups(deck, 4);
			DeckHelper.log(new StringBuffer().append("Deck Count Three:").append(deck.count).toString());

			DeckHelper.extractThreeArrays(seatId);
			DeckHelper.log(new StringBuffer().append("Deck Count Three Array:").append(deck.count).toString());

			deck = DeckHelper.extractSingleArrays(deck);
			DeckHelper.log(new StringBuffer().append("Deck Count Single Array:").append(deck.count).toString());

			DeckHelper.extractDoubleArrays(seatId);
			DeckHelper.log(new StringBuffer().append("Deck Count Double Array:").append(deck.count).toString());

			deck = DeckHelper.extractGroups(deck, 3);
			DeckHelper.log(new StringBuffer().append("Deck Count Double:").append(deck.count).toString());

			DeckHelper.extractSingles(deck);
			DeckHelper.log(new StringBuffer().append("Deck Count Single:").append(deck.count).toString());

			// handTotal ends up as the total number of combinations across the eight groups.
			handTotal = 0;
			for (int i = 7; i >= 0; i--) {
				if ((cardGroups[i] == null) || (cardGroups[i].size() == 0)) {
					continue;
				}
				handTotal = (byte)(handTotal + cardGroups[i].size());
			}
		}

		else {

			workingHand = new CardHand(seatId);
			cursorIndex = 0;
			cursorSlot = 0;
			cursorSprite.setAnimation(14, true);
			cursorSprite.setPosition(15 + 20 * (cursorSlot % 10), 218 + 40 * (cursorSlot / 10));
		}
	}

	/**
	 * Chooses the AI's play. A timeout passes at once, a reserved joker leads triple plus kicker,
	 * and otherwise the seat either leads its highest group or tries to beat
	 * BattleScene.pendingDeal. A chosen hand is stored in playedHand and committed later by
	 * updateTurn sub-state 12.
	 */
	private boolean playAiTurn()
	{


		if (pendingTimeout > 0) {
			BattleScene.skillIndex = 7;
			passTurn();
			return true;
		}

		// Needs at least one triple plus a single or pair. Groups 2, 3 and 4 are read without null
		// checks, so all three lists must exist.
		if (jokerReserved && cardGroups[4].size() != 0 && (cardGroups[2].size() != 0 ||
			cardGroups[3].size() != 0)) {
			CardHand three = (CardHand)cardGroups[4].firstElement();
			cardGroups[4].removeElementAt(0);

			CardHand kicker;

			if (cardGroups[2].size() != 0) {
				kicker = (CardHand)cardGroups[2].firstElement();
				cardGroups[2].removeElementAt(0);

			} else {
				kicker = (CardHand)cardGroups[3].firstElement();
				cardGroups[3].removeElementAt(0);
			}

			playedHand = DeckHelper.mergeHands(three, kicker, seatId);
			playedHand.type = 1;
			playedHand.value = -1;


			if (BattleScene.pendingDeal != null && BattleScene.pendingDeal.owner != 0) {
				GameCanvas.players[BattleScene.pendingDeal.owner].avatar.setAnimation(4, true);
			}
			jokerReserved = false;
			this.avatar.setAnimation(2, true);
			GameCanvas.setSubState((byte) 5);
			nextState = 12;
			return true;
		}


		// Leading: groups are scanned from index 7 down, so the first non-empty group with the
		// highest index supplies its first combination.
		if (BattleScene.pendingDeal == null) {
			playedHand = null;

			for (int i = 7; i >= 0; i--) {
				if ((cardGroups[i] == null) || (cardGroups[i].size() == 0)) {
					continue;
				}

				// While seat 0 is highlighted with exactly two cards, the AI does not lead a pair
				// if it has a single to lead instead.
				if (GameCanvas.players[0].highlighted && GameCanvas.players[0].cardCount == 2 && i == 3 &&
					cardGroups[2] != null && cardGroups[2].size() != 0) {
					continue;
				}

				playedHand = (CardHand)cardGroups[i].firstElement();
				cardGroups[i].removeElementAt(0);
				break;
			}

			if (playedHand == null) {
				DeckHelper.log("Send Card AI ERROR!");
				return false;
			}

			// A led triple takes the lowest single as a kicker, or failing that the lowest pair.
			// Kickers of value 12 or more are never used. The triple's value is restored after the
			// merge.
			if (playedHand.type == 4) {
				byte tripleValue = playedHand.value;

				if (cardGroups[2] != null && cardGroups[2].size() > 0
					&& ((CardHand)cardGroups[2].firstElement()).value != 12 && ((CardHand)cardGroups[2]
					.firstElement()).value < 13) {
					playedHand = DeckHelper.mergeHands(playedHand, (CardHand) cardGroups[2].firstElement(), playedHand.owner);
					cardGroups[2].removeElementAt(0);

				} else if (cardGroups[3] != null && cardGroups[3].size() > 0 && ((CardHand)cardGroups[3]
					.firstElement()).value != 12 && ((CardHand)cardGroups[3].firstElement()).value != 13) {
					playedHand = DeckHelper.mergeHands(playedHand, (CardHand) cardGroups[3].firstElement(), playedHand.owner);
					cardGroups[3].removeElementAt(0);
				}
				playedHand.type = 4;
				playedHand.value = tripleValue;
			}

			// A three array takes one kicker per triple, preferring pairs and falling back to
			// singles, and is played bare if neither list has enough. For example, count 9 wants
			// three pairs.
			if (playedHand.type == 7) {
				byte kickerCount = (byte) (playedHand.count / 3);
				CardHand kicker = null;

				if (cardGroups[3] != null && cardGroups[3].size() >= kickerCount) {
					CardHand[] kickers = new CardHand[kickerCount];
					for (int i = 0; i < kickerCount; i++) {
						kickers[i] = (CardHand)cardGroups[3].firstElement();
						cardGroups[3].removeElementAt(0);
					}

					kicker = DeckHelper.mergeAll(kickers, playedHand.owner);
				}

				if (kicker == null && cardGroups[2] != null &&
					cardGroups[2].size() >= kickerCount) {
					CardHand[] kickers = new CardHand[kickerCount];
					for (byte i = 0; i < kickerCount; i++) {
						kickers[i] = (CardHand)cardGroups[2].firstElement();
						cardGroups[2].removeElementAt(0);
					}

					kicker = DeckHelper.mergeAll(kickers, playedHand.owner);
				}

				if (kicker != null) {
					playedHand = DeckHelper.mergeHands(kicker, playedHand, playedHand.owner);
					playedHand.type = 7;

				}
			}

		} else {

			byte candidateLimit = -1;
			byte ledType;

			// Type 9 is answered the same way as type 1.
			if ((ledType = BattleScene.pendingDeal.type) == 9) {
				ledType = 1;
			}

			// These splits apply only when previousSeat is not the seat before this one, (seatId +
			// 2) % 3.
			if (previousSeat != (seatId + 2) % 3) {
				switch (ledType) {
				case 2:

					// A single led while the seat before has one card left: if no own single beats
					// it, the last pair that does beat it is split into two singles.
					if (GameCanvas.players[(seatId + 2) % 3].cardCount == 1) {

						if (cardGroups[2] == null || cardGroups[2].size() == 0 ||
							((CardHand)cardGroups[2].lastElement()).value <= BattleScene.pendingDeal.value) {

							if (cardGroups[3] != null && cardGroups[3].size() != 0 &&
								((CardHand)cardGroups[3].lastElement()).value > BattleScene.pendingDeal.value) {
								CardHand couple = (CardHand)cardGroups[3].lastElement();
								cardGroups[3].removeElementAt(cardGroups[3].size() - 1);

								CardHand[] parts = DeckHelper.splitHand(couple);
								if (cardGroups[2] == null) {
									cardGroups[2] = new Vector();
								}

								for (int i = 0; i < parts.length; i++) {
									parts[i].type = 2;
									cardGroups[2].addElement(parts[i]);
								}
							}

						}

					}
					break;
				case 3:
					// A pair led while the seat before has two cards left: if no own pair beats
					// it, the last beating triple is split into one single and one pair.
					if (GameCanvas.players[(seatId + 2) % 3].cardCount == 2) {
						if (cardGroups[3] == null || cardGroups[3].size() == 0 || ((CardHand)cardGroups[3]
							.lastElement()).value <= BattleScene.pendingDeal.value) {

							if (cardGroups[4] != null && cardGroups[4].size() != 0 && ((CardHand)cardGroups[4]
								.lastElement()).value > BattleScene.pendingDeal.value) {

								CardHand one = (CardHand)cardGroups[4].lastElement();
								cardGroups[4].removeElementAt(cardGroups[4].size() - 1);

								CardHand parts[] = DeckHelper.splitHand(one);

								parts[0].type = 2;
								one = DeckHelper.mergeHands(parts[1], parts[2], parts[1].owner);
								one.type = 3;

								if (cardGroups[2] == null) {
									cardGroups[2] = new Vector();
								}

								cardGroups[2].addElement(parts[0]);

								if (cardGroups[3] == null) {
									cardGroups[3] = new Vector();
								}

								cardGroups[3].addElement(one);
							}
						}
					}
					break;
				default:
					break;
				}
			}


			// Passes when the led type's group is null or empty and groups 0 and 1 are empty too.
			if ((ledType >= 0 && cardGroups[ledType] == null ||
				cardGroups[ledType].size() == 0) &&
				(cardGroups[1] == null || cardGroups[1].size() == 0) &&
				(cardGroups[0] == null || cardGroups[0].size() == 0)) {
				passTurn();
				return true;
			}

			// Seat 1, while seat 0 is highlighted and more than one combination remains, holds
			// back: it passes if seat 2 has two cards or fewer, and for singles, pairs and triples
			// it limits how high it answers.
			if (GameCanvas.players[0].highlighted && seatId == 1 && handTotal > 1) {

				if (GameCanvas.players[2].cardCount <= 2) {
					passTurn();
					return true;
				}

				byte ledValue;

				switch (ledType) {
				case 2:case 3:case 4:
					if ((cardGroups[ledType] == null || cardGroups[ledType].size() == 0)) {
						break;
					}

					ledValue = BattleScene.pendingDeal.value;
					// Led values of 10 or more are never answered here.
					if (ledValue >= 10) {
						passTurn();
						return true;
					}

					// candidateLimit becomes the list position of the first candidate that is too
					// high, at least 8 above a led value up to 5, otherwise 4 above. For example,
					// led value 7 stops at the first candidate of 11 or more, so only entries
					// before it are tried.
					if (ledValue <= 5) {
						for (int i = 0; i < cardGroups[ledType].size(); i++) {
							CardHand candidate = (CardHand)cardGroups[ledType].elementAt(i);
							if (candidate.value >= ledValue + 8) {
								candidateLimit = (byte) i;
								break;
							}
						}

					} else {
						for (int i = 0; i < cardGroups[ledType].size(); i++) {
							CardHand candidate = (CardHand)cardGroups[ledType].elementAt(i);
							if (candidate.value >= ledValue + 4) {
								candidateLimit = (byte) i;
								break;
							}
						}
					}
					break;
				default:
					break;
				}
			}

			switch (ledType) {
			case 0: case 1: case 2: case 3: case 4:
				playedHand = null;

				// With no limit set, every candidate in the led group is tried.
				if (candidateLimit == -1) {
					if (cardGroups[ledType] == null) {
						candidateLimit = 0;

					} else {
						candidateLimit = (byte) cardGroups[ledType].size();
					}
				}

				// Takes the first candidate in list order whose value is above the led value.
				for (int i = 0; i < candidateLimit; i++) {
					CardHand candidate = (CardHand)cardGroups[ledType].elementAt(i);
					if (BattleScene.pendingDeal.value >= candidate.value) {
						continue;
					}

					playedHand = candidate;

					if (playedHand.type == 4) {
						byte tripleValue = playedHand.value;

						// A triple matches the led hand's size: count 4 needs a single kicker and
						// count 5 a pair kicker, neither of value 12 or 13. Without a kicker the
						// choice is dropped and no later candidate is tried.
						switch (BattleScene.pendingDeal.count) {
						case 4:
							if (cardGroups[2] != null && cardGroups[2].size() > 0 && ((CardHand)cardGroups[2]
								.firstElement()).value != 12 && ((CardHand)cardGroups[2].firstElement()).value < 13) {

								playedHand = DeckHelper.mergeHands(playedHand, (CardHand) cardGroups[2].firstElement(), playedHand.owner);
								cardGroups[ledType].removeElementAt(i);
								cardGroups[2].removeElementAt(0);

							} else {
								playedHand = null;
								break;
							}

							playedHand.type = 4;
							playedHand.value = tripleValue;
							break;
						case 5:
							if (cardGroups[3] != null && cardGroups[3].size() > 0 && ((CardHand)cardGroups[3]
								.firstElement()).value != 12 && ((CardHand)cardGroups[3].firstElement()).value != 13) {

								playedHand = DeckHelper.mergeHands(playedHand, (CardHand) cardGroups[3].firstElement(), playedHand.owner);
								cardGroups[ledType].removeElementAt(i);
								cardGroups[3].removeElementAt(0);

							} else {
								playedHand = null;
								break;
							}

							playedHand.type = 4;
							playedHand.value = tripleValue;
							break;
						default:
							cardGroups[ledType].removeElementAt(i);
						}

					} else {
						cardGroups[ledType].removeElementAt(i);
					}


					break;
				}

				// Nothing beats the led hand, so groups 0 and 1 are considered as a stronger
				// answer.
				if (playedHand == null) {
					int thresholdBonus = 0;
					CardPlayer ledOwner = GameCanvas.players[BattleScene.pendingDeal.owner];

					if ((cardGroups[0] != null && cardGroups[0].size() != 0) || (cardGroups[1] != null && cardGroups[1]
						.size() != 0)) {

						// If the led owner has six cards or fewer and is not previousSeat, its
						// combinations are counted. For the active seat they are first rebuilt
						// from its current hand. Two combinations or fewer add 100 to the
						// thresholds below.
						if (ledOwner.seatId != previousSeat && ledOwner.cardCount <= 6) {

							if (ledOwner.active) {

								DeckHelper.log("analyze user deck");

								CardHand deck = new CardHand(ledOwner.seatId);

								for (byte i = 0; i < 8; i++) {
									ledOwner.cardGroups[i] = new Vector();
								}

								Card[] hand = GameCanvas.players[ledOwner.seatId].hand;
								for (byte i = 0; i < hand.length; i++) {
									if (hand[i] != null) {
										deck.add(i);
									}
								}

								DeckHelper.log(new StringBuffer().append("Deck Count Begin:").append(deck.count)
									.toString());
								deck = DeckHelper.extractGroups(deck, 0);
								DeckHelper.log(new StringBuffer().append("Deck Count Rocket:").append(deck.count).toString());

								deck = DeckHelper.extractGroups(deck, 1);
								DeckHelper.log(new StringBuffer().append("Deck Count Bomb:").append(deck.count).toString());

								deck = DeckHelper.extractGroups(deck, 4);
								DeckHelper.log(new StringBuffer().append("Deck Count Three:").append(deck.count).toString());

								DeckHelper.extractThreeArrays(ledOwner.seatId);
								DeckHelper.log(new StringBuffer().append("Deck Count Three Array:").append(deck.count)
									.toString());

								deck = DeckHelper.extractSingleArrays(deck);
								DeckHelper
									.log(new StringBuffer().append("Deck Count Single Array:").append(deck.count).toString());

								DeckHelper.extractDoubleArrays(ledOwner.seatId);
								DeckHelper
									.log(new StringBuffer().append("Deck Count Double Array:").append(deck.count).toString());

								deck = DeckHelper.extractGroups(deck, 3);
								DeckHelper.log(new StringBuffer().append("Deck Count Double:").append(deck.count).toString());

								DeckHelper.extractSingles(deck);
								DeckHelper.log(new StringBuffer().append("Deck Count Single:").append(deck.count).toString());


							}

							int comboCount = 0;
							for (byte i = 0; i < 8; i++) {
								if (ledOwner.cardGroups[i] == null) {
									continue;
								}

								comboCount += ledOwner.cardGroups[i].size();
							}

							if (comboCount <= 2) {
								thresholdBonus = 100;

							}
						}



						// A type 1 hand can be answered only from group 0.
						if (BattleScene.pendingDeal.type == 1 && cardGroups[0] != null && cardGroups[0]
							.size() != 0) {
							playedHand = (CardHand)cardGroups[0].firstElement();
							cardGroups[0].removeElementAt(0);

						} else if (BattleScene.pendingDeal.type != 1 && BattleScene.pendingDeal.count >= 6 && cardGroups[1] != null && cardGroups[1]
							.size() != 0) {
							int comboCount = 0;
							for (byte i = 0; i < 8; i++) {
								if (cardGroups[i] != null) {
									comboCount += cardGroups[i].size();

								}
							}

							if (comboCount <= 2) {
								playedHand = (CardHand)cardGroups[1].firstElement();
								cardGroups[1].removeElementAt(0);

							} else if (comboCount == 3) {

								if (DeckHelper.nextRandom() % 100 <= 80 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[1].firstElement();
									cardGroups[1].removeElementAt(0);
								}
							} else if (comboCount == 4) {

								if (DeckHelper.nextRandom() % 100 <= 30 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[1].firstElement();
									cardGroups[1].removeElementAt(0);
								}

							} else if (comboCount == 5) {
								if (DeckHelper.nextRandom() % 100 <= 10 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[1].firstElement();
									cardGroups[1].removeElementAt(0);
								}
							}

						} else if (BattleScene.pendingDeal.type != 1 && BattleScene.pendingDeal.count >= 6 && cardGroups[0] != null && cardGroups[0]
							.size() != 0) {
							int comboCount = 0;
							for (byte i = 0; i < 8; i++) {
								if (cardGroups[i] != null) {
									comboCount += cardGroups[i].size();
								}
							}

							if (comboCount <= 2) {
								playedHand = (CardHand)cardGroups[0].firstElement();
								cardGroups[0].removeElementAt(0);
							} else if (comboCount == 3) {
								if (DeckHelper.nextRandom() % 100 <= 80 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[0].firstElement();
									cardGroups[0].removeElementAt(0);
								}
							} else if (comboCount == 4) {
								if (DeckHelper.nextRandom() % 100 <= 30 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[0].firstElement();
									cardGroups[0].removeElementAt(0);
								}
							} else if (comboCount == 5) {
								if (DeckHelper.nextRandom() % 100 <= 10 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[0].firstElement();
									cardGroups[0].removeElementAt(0);
								}
							}
						}
					}


				}

				// Returns without a play after passing; later code is not reached.
				if (playedHand == null) {
					passTurn();
					return false;
				}
				break;

			// Sequence-style groups need the same card count and a higher value, for example a
			// five-card run only against another five-card run.
			case 5: case 6: case 7:
				playedHand = null;
				if (cardGroups[ledType] != null) {
					for (int i = 0; i < cardGroups[ledType].size(); i++) {
						CardHand candidate = (CardHand)cardGroups[ledType].elementAt(i);
						if (candidate.count == BattleScene.pendingDeal.count && candidate.value > BattleScene.pendingDeal.value) {
							playedHand = candidate;
							cardGroups[ledType].removeElementAt(i);
							break;
						}
					}
				}

				if (playedHand == null) {
					int thresholdBonus = 0;
					CardPlayer ledOwner = GameCanvas.players[BattleScene.pendingDeal.owner];

					if ((cardGroups[0] != null && cardGroups[0].size() != 0) || (cardGroups[1] != null && cardGroups[1]
						.size() != 0)) {

						if (ledOwner.seatId != previousSeat && ledOwner.cardCount <= 6) {

							if (ledOwner.active) {

								DeckHelper.log("analyze user deck");

								CardHand deck = new CardHand(ledOwner.seatId);

								for (byte i = 0; i < 8; i++) {
									ledOwner.cardGroups[i] = new Vector();
								}

								Card[] hand = GameCanvas.players[ledOwner.seatId].hand;
								for (int i = 0; i < hand.length; i++) {
									if (hand[i] != null) {
										deck.add((byte)i);
									}
								}

								DeckHelper.log(new StringBuffer().append("Deck Count Begin:").append(deck.count)
									.toString());
								deck = DeckHelper.extractGroups(deck, 0);
								DeckHelper.log(new StringBuffer().append("Deck Count Rocket:").append(deck.count).toString());

								deck = DeckHelper.extractGroups(deck, 1);
								DeckHelper.log(new StringBuffer().append("Deck Count Bomb:").append(deck.count).toString());

								deck = DeckHelper.extractGroups(deck, 4);
								DeckHelper.log(new StringBuffer().append("Deck Count Three:").append(deck.count).toString());

								DeckHelper.extractThreeArrays(ledOwner.seatId);
								DeckHelper.log(new StringBuffer().append("Deck Count Three Array:").append(deck.count)
									.toString());

								deck = DeckHelper.extractSingleArrays(deck);
								DeckHelper
									.log(new StringBuffer().append("Deck Count Single Array:").append(deck.count).toString());

								DeckHelper.extractDoubleArrays(ledOwner.seatId);
								DeckHelper
									.log(new StringBuffer().append("Deck Count Double Array:").append(deck.count).toString());

								deck = DeckHelper.extractGroups(deck, 3);
								DeckHelper.log(new StringBuffer().append("Deck Count Double:").append(deck.count).toString());

								DeckHelper.extractSingles(deck);
								DeckHelper.log(new StringBuffer().append("Deck Count Single:").append(deck.count).toString());


							}

							int comboCount = 0;
							for (byte i = 0; i < 8; i++) {
								if (ledOwner.cardGroups[i] != null) {
									comboCount += ledOwner.cardGroups[i].size();
								}
							}

							if (comboCount <= 2) {
								thresholdBonus = 100;

							}
						}



						if (BattleScene.pendingDeal.type == 1 && cardGroups[0] != null && cardGroups[0]
							.size() != 0) {
							playedHand = (CardHand)cardGroups[0].firstElement();
							cardGroups[0].removeElementAt(0);

						} else if (BattleScene.pendingDeal.type != 1 && BattleScene.pendingDeal.count >= 6 && cardGroups[1] != null && cardGroups[1]
							.size() != 0) {
							int comboCount = 0;
							for (byte i = 0; i < 8; i++) {
								if (cardGroups[i] != null) {
									comboCount += cardGroups[i].size();
								}
							}

							if (comboCount <= 2) {
								playedHand = (CardHand)cardGroups[1].firstElement();
								cardGroups[1].removeElementAt(0);

							} else if (comboCount == 3) {
								if (DeckHelper.nextRandom() % 100 <= 80 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[1].firstElement();
									cardGroups[1].removeElementAt(0);
								}

							} else if (comboCount == 4) {
								if (DeckHelper.nextRandom() % 100 <= 30 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[1].firstElement();
									cardGroups[1].removeElementAt(0);
								}

							} else if (comboCount == 5) {
								if (DeckHelper.nextRandom() % 100 <= 10 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[1].firstElement();
									cardGroups[1].removeElementAt(0);
								}
							}

						} else if (BattleScene.pendingDeal.count >= 6 && cardGroups[0] != null && cardGroups[0]
							.size() != 0) {
							int comboCount = 0;
							for (byte i = 0; i < 8; i++) {
								if (cardGroups[i] != null) {
									comboCount += cardGroups[i].size();

								}
							}

							if (comboCount <= 2) {
								playedHand = (CardHand)cardGroups[0].firstElement();
								cardGroups[0].removeElementAt(0);

							} else if (comboCount == 3) {
								if (DeckHelper.nextRandom() % 100 <= 80 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[0].firstElement();
									cardGroups[0].removeElementAt(0);
								}

							} else if (comboCount == 4) {
								if (DeckHelper.nextRandom() % 100 <= 30 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[0].firstElement();
									cardGroups[0].removeElementAt(0);
								}

							} else if (comboCount == 5) {
								if (DeckHelper.nextRandom() % 100 <= 10 + thresholdBonus) {
									playedHand = (CardHand)cardGroups[0].firstElement();
									cardGroups[0].removeElementAt(0);
								}
							}
						}
					}
				}

				if (playedHand == null) {
					passTurn();
					return false;
				}

				// A following three array takes kickers the same way as when leading.
				if (playedHand.type == 7) {
					byte kickerCount = (byte) (playedHand.count / 3);
					CardHand kicker = null;

					if (cardGroups[3] != null && cardGroups[3].size() >= kickerCount) {
						CardHand[] kickers = new CardHand[kickerCount];
						for (int i = 0; i < kickerCount; i++) {
							kickers[i] = (CardHand)cardGroups[3].firstElement();
							cardGroups[3].removeElementAt(0);
						}

						kicker = DeckHelper.mergeAll(kickers, playedHand.owner);
					}

					if (kicker == null && cardGroups[2] != null &&
						cardGroups[2].size() >= kickerCount) {
						CardHand[] kickers = new CardHand[kickerCount];
						for (byte i = 0; i < kickerCount; i++) {
							kickers[i] = (CardHand)cardGroups[2].firstElement();
							cardGroups[2].removeElementAt(0);
						}

						kicker = DeckHelper.mergeAll(kickers, playedHand.owner);
					}

					if (kicker != null) {
						playedHand = DeckHelper.mergeHands(kicker, playedHand, playedHand.owner);
						playedHand.type = 7;
					}
				}
				break;
			default:
				break;
			}
		}

		if (playedHand == null) {
			passTurn();

		} else {


			// Type 0, type 1 and six-card plays set the previous owner's avatar to animation 4 and
			// use the seat's strong-play animation 2; other plays use animation 1.
			if (playedHand.type == 0 || playedHand.type == 1 || playedHand.count >= 6) {

				if (BattleScene.pendingDeal != null && GameCanvas.players[BattleScene.pendingDeal.owner].avatar != null) {
					GameCanvas.players[BattleScene.pendingDeal.owner].avatar.setAnimation(4, true);
				}
				this.avatar.setAnimation(2, true);

			} else {
				this.avatar.setAnimation(1, true);
			}

			// Waits for the avatar in sub-state 5, then commits through sub-state 12.
			GameCanvas.setSubState((byte) 5);
			nextState = 12;
		}
		return false;
	}

	/**
	 * Marks this seat done in the shared mask. With autoPlay, one card is discarded, the hand is
	 * compacted and regrouped through dealCards, and sub-state 11 opens; without it the turn moves
	 * on to sub-state 4.
	 */
	private void passTurn()
	{

		passMask |= (1 << seatId);

		if (autoPlay) {
			// move one random remaining card to the discard pile and re-sort the hand
			int slot = DeckHelper.nextRandom() % hand.length;
			while (hand[slot] == null) {
				slot = (slot + 1) % hand.length;
			}

			// The card goes into the first empty place of discard pile 1, and its id is recorded
			// for CardSlot.
			for (int idx = 0; idx < BattleScene.cardPiles[1].length; idx++) {
				if (BattleScene.cardPiles[1][idx] == null) {
					BattleScene.cardPiles[1][idx] = hand[slot];
					CardSlot.discardIds[0] = CardSlot.cardId(hand[slot].kind, hand[slot].suit);
					hand[slot] = null;
					break;
				}
			}

			// After compaction the array holds only real cards, so its length becomes the card
			// count. Cards are laid out again 100 pixels higher per seat, and dealCards rebuilds
			// the groups from the new indices.
			hand = DeckHelper.compactCards(hand);

			if (hand != null) {
				cardCount = (byte) hand.length;
				for (int i = 0; i < hand.length; i++) {
					hand[i].moveTo(15 + 20 * (i % 10), 220 + 40 * (i / 10) - seatId * 100);
				}

				dealCards();

			} else {
				cardCount = 0;
			}

			GameCanvas.setSubState((byte) 11);
			return;

		} else {
			GameCanvas.setSubState((byte) 4);
			return;
		}
	}

	/**
	 * True only when exactly one card is recorded in playedCards.
	 */
	public final boolean isLastCard()
	{
		if (playedCards != null && playedCards.size() == 1) {
			return true;
		}

		return false;
	}
}
