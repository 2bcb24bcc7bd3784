/*
 * Plays the start-up flow in one shared MIDlet session, from the splash through the sound question
 * and title to the main menu. launch() starts the emulator once, and NAME_ASCENDING with the
 * letter prefixes makes each test begin on the screen the previous one left. Every step goes
 * through GameHarness: press and frames send keys to the canvas and wait for the run loop, and
 * waitFor polls the static Game fields that loop updates. i_ ends the run loop, so it has to sort
 * last.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the splash to the main menu and its CONTINUE without a save, as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest extends GameHarness {

    @Test
    public void a_splashShowsThenTheSoundQuestionAfterFiveSeconds() throws Exception {
        launch();
        assertEquals(25, Game.currentLevel);
        assertEquals(13, Game.gameState);
        // Twenty frames are expected to pass well before five seconds, so the state must still be
        // the splash's.
        frames(20);
        assertEquals("the splash stays before 5 s", 13, Game.gameState);
        waitFor("sound question", () -> Game.gameState == 12);
        // splashStartTime comes from the same clock, so this proves the switch did not come early.
        assertTrue(System.currentTimeMillis() - Game.splashStartTime >= 5000);
        assertEquals("the YES marker has the focus", 1, Game.level.focusIndex);
    }

    @Test
    public void b_yesTurnsSoundOnAndGoesToTheTitle() throws Exception {
        // 5 confirms the focused marker, which a_ left on YES, so register 1 becomes 1.
        press(KEY_5);
        waitFor("title", () -> Game.gameState == 1 && Game.currentLevel == 20);
        assertEquals(1, Game.register[1]);
        assertEquals("the music plays", Player.STARTED, Game.music.getState());
    }

    @Test
    public void c_noLeavesSoundOff() throws Exception {
        // b_ already left the question, so enter() loads it again through the loading state; 8
        // moves the focus from YES (1) to NO (2).
        enter(24, 12);
        press(KEY_8);
        assertEquals(2, Game.level.focusIndex);
        press(KEY_5);
        waitFor("title", () -> Game.gameState == 1 && Game.currentLevel == 20);
        assertEquals(0, Game.register[1]);
    }

    @Test
    public void d_fiveOnTheTitleOpensTheMainMenu() throws Exception {
        press(KEY_5);
        waitFor("main menu", () -> Game.gameState == 2 && Game.currentLevel == 1);
        assertEquals(Game.getString(Game.level.textIds[2]), Game.hintText);
        assertNotEquals("the music stops", Player.STARTED, Game.music.getState());
    }

    @Test
    public void e_theMenuHighlightMovesAndWraps() throws Exception {
        // The menu has five markers, first to first + 4: up twice from first + 1 lands on the
        // last, and one more down wraps to first. Bit 0 of flags is the highlight.
        int first = Game.level.focusIndex;
        press(KEY_8);
        assertEquals(first + 1, Game.level.focusIndex);
        assertEquals("the old marker loses its highlight", 0, Game.level.flags[first] & 1);
        assertEquals(1, Game.level.flags[first + 1] & 1);
        press(KEY_2);
        press(KEY_2);
        assertEquals("up from the first wraps to the last", first + 4, Game.level.focusIndex);
        press(KEY_8);
        assertEquals(first, Game.level.focusIndex);
    }

    @Test
    public void f_continueWithoutASaveSaysSo() throws Exception {
        // The entry after the first is CONTINUE; with no save, 5 queues a message (index 0) and
        // stays on level 1, the next 5 closes it, and 2 puts the focus back on the first entry for
        // the offsets used below.
        press(KEY_8);
        press(KEY_5);
        assertEquals(0, Game.messageIndex);
        assertEquals(1, Game.currentLevel);
        press(KEY_5);
        assertEquals(-1, Game.messageIndex);
        press(KEY_2);
    }

    /**
     * Moves down entryOffset entries from the first, opens that text screen and checks that
     * scrolling stops at both ends; the later calls count from the first entry again, so coming
     * back has to leave the focus there.
     */
    private void scrollsAndGoesBack(int entryOffset, int level) throws Exception {
        for (int i = 0; i < entryOffset; i++) {
            press(KEY_8);
        }
        press(KEY_5);
        waitFor("text screen", () -> Game.currentLevel == level && Game.gameState == 2);
        frames(3);
        assertTrue("the text is longer than its box", Game.font.maxScroll > 0);
        Level shown = Game.level;
        // Level 3's text is wrapped by wrapText with heights[9], while level 23's is taken as
        // stored; the -1 limit keeps trailing empty lines in the count.
        String text = level == 3 ? Game.font.wrapText(Game.getString(shown.textIds[9]), shown.heights[9]) : Game.getString(shown.textIds[12]);
        assertEquals("the last line can be scrolled to", text.split("\n", -1).length, Game.font.maxScroll + Game.font.visibleLines);
        down(KEY_8);
        // Holding for maxScroll + 2 frames lets the scroll reach the end and then try to pass it.
        frames(Game.font.maxScroll + 2);
        up(KEY_8);
        assertEquals(Game.font.maxScroll, Game.font.scrollPos);
        down(KEY_2);
        frames(Game.font.maxScroll + 2);
        up(KEY_2);
        assertEquals(0, Game.font.scrollPos);
        press(KEY_5);
        waitFor("main menu", () -> Game.currentLevel == 1 && Game.gameState == 2);
    }

    @Test
    public void g_helpScrollsAndBackReturns() throws Exception {
        scrollsAndGoesBack(2, 3);
    }

    @Test
    public void h_aboutScrollsAndBackReturns() throws Exception {
        scrollsAndGoesBack(3, 23);
    }

    @Test
    public void i_exitEndsTheMidlet() throws Exception {
        press(KEY_2);
        // keyPressed is called without release or frame wait, because once EXIT stops the loop
        // frames() could never finish.
        Game.instance.keyPressed(KEY_5);
        waitFor("state 0", () -> Game.gameState == 0);
        long frame = Game.frameCount;
        // A frame counter that stands still for 200 ms shows the loop has stopped.
        Thread.sleep(200);
        assertEquals("the run loop has ended", frame, Game.frameCount);
    }
}
