/*
 * Checks that every sprite frame, animation, text line and tutorial page the game asks for can be
 * drawn from the bundled resources, and that a one-shot avatar animation ends and then returns to
 * a looping one. Each test starts from a fresh game via Phone.launch(true), so the tutorial is
 * skipped and the players and shared sprites are already built. Drawing goes to a private
 * off-screen image, so nothing here touches the emulated screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ResourcesTest implements GameData {

    private Graphics g;

    @Before
    public void setUp() throws Exception {
        // Phone.launch builds the GameCanvas whose static sprites, players and message box the
        // tests read.
        Phone.launch(true);
        g = Image.createImage(240, 320).getGraphics();
    }

    /** Draws frames 0 to frames - 1 and animations 0 to anims - 1: a missing one throws. */
    private void drawAll(String path, int frames, int anims) {
        AnimSprite sprite = new AnimSprite(path);
        for (int i = 0; i < frames; i++) {
            sprite.drawFrame(g, 120, 160, i);
        }
        for (int i = 0; i < anims; i++) {
            sprite.setAnimation(i, true);
            sprite.update(true);
            sprite.draw(g, 120, 160);
        }
    }

    @Test
    public void everyNamedFrameAnimationAndTextExists() {
        drawAll("/kuang", 53, 22);
        drawAll("/mianban", 21, 1);
        drawAll("/jiantou", 2, 1);
        // The hero and swap animation ids must both exist, so the check covers up to the larger of
        // them.
        drawAll("/wujiangka", 3, Math.max(GameCanvas.heroFrame, GameCanvas.swapAnim) + 1);
        drawAll("/baozhatexiao", 2, 2);
        drawAll("/shenglitongji", 43, 1);
        for (int i = 0; i < leaderPaths.length; i++) {
            drawAll(leaderPaths[i], 1, 5);
        }
        for (int i = 0; i < seasonPaths.length; i++) {
            drawAll(seasonPaths[i], 1, 1);
        }
        // Every frame id listed in each frameTable row is drawn through the shared skill sprite.
        for (int i = 0; i < frameTable.length; i++) {
            for (int j = 0; j < frameTable[i].length; j++) {
                GameCanvas.skillSprite.drawFrame(g, frameTable[i][j], 60, 70, 14);
            }
        }
        for (int i = 0; i < generalPaths.length; i++) {
            // One card slot per general path, so each general's icon, name and description are
            // drawn once.
            CardSlot slot = new CardSlot(i, 0);
            slot.drawIcon(g, 123, 130);
            slot.drawName(g, 20, 175);
            slot.drawDescription(g, 35, 125);
        }
        int[] messages = {22, 23, 24, 25, 27, 28, 29, 30, 31, 35, 36, 37};
        for (int i = 0; i < messages.length; i++) {
            // A message counts as present when its first line is non-empty.
            assertTrue("message " + messages[i], GameCanvas.messageBox.line(messages[i], 0).length() > 0);
        }
        GameCanvas.messageBox.drawMessage(g, 24, 35, 95, 16);
        for (int entry = 1; entry <= 4; entry++) {
            MenuOverlay pages = new MenuOverlay();
            pages.load("/jiaoxue.bin", entry);
            pages.draw(g, true);
        }
    }

    @Test
    public void aFiniteAnimationEndsAndFallsBackToTheLoop() {
        CardPlayer seat = GameCanvas.players[1];
        seat.loadSprites();
        // Animation 1 is started here; by the end of the test the avatar should be back on
        // animation 0.
        seat.avatar.setAnimation(1, true);
        int frames = 0;
        // isAnimationDone itself has to move the animation on, or this loop would never end; it
        // must report false on every frame until the last one.
        while (!seat.isAnimationDone()) {
            assertFalse(seat.avatar.isFinished());
            frames++;
        }
        assertTrue(frames > 0);
        assertTrue(seat.avatar.isFinished());
        // The call after the end switches the avatar back to animation 0, which loops, so later
        // calls never report done again.
        seat.isAnimationDone();
        assertEquals(0, seat.avatar.animId);
        for (int i = 0; i < 50; i++) {
            assertFalse(seat.isAnimationDone());
        }
    }
}
