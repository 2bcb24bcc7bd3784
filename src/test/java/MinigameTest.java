/*
 * Checks the three minigames reached from room A: the board game (level 18, state 9), the tile
 * puzzle (level 21, state 10) and the columns game (level 19, state 11). @BeforeClass starts one
 * NEW GAME; with no method order, each test reloads room A through enterFromRoomA and ends back
 * there, which backInRoomA waits for. To reach a win, a loss or a timeout quickly, the tests write
 * the phase, value, positions, lives or timer directly while the loop is paused, and then let it
 * run.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board game, the tile puzzle and the columns game, and the rules they rest on. */
public class MinigameTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        launch();
        newGame();
        closeMessages();
    }

    private static void backInRoomA() throws InterruptedException {
        waitFor("room A", () -> Game.currentLevel == 4 && Game.gameState == 3);
    }

    /**
     * Reloading room A through the loading state first means each test starts there whatever the
     * one before left, and two frames let the minigame set up.
     */
    private static void enterFromRoomA(int x, int y, int level, int state) throws InterruptedException {
        enter(4, 3);
        select(x, y, level, state);
        frames(2);
    }

    @Test
    public void theBoardMovesByTheDieAndTheSquareChangesLives() throws Exception {
        enterFromRoomA(32, 78, 18, 9);
        // The player starts at level 1 with three lives. The first 5 stops the die (phase 1) and
        // the second moves by it: the square is minigameValue / 3 + 1, so a value of 7 gives
        // square 3, and lives change by that square's byte in Level.nodeBytes minus 1.
        assertEquals(1, Game.boardLevel);
        assertEquals(3, Game.boardPlayerLives);
        press(KEY_5);
        assertEquals("5 stops the die", 1, Game.minigamePhase);
        int value = Game.minigameValue;
        press(KEY_5);
        int square = value / 3 + 1;
        assertEquals(square, Game.boardPlayerPosition);
        assertEquals(3 + Level.nodeBytes[square] - 1, Game.boardPlayerLives);
        assertFalse("the opponent's turn", Game.boardPlayerTurn);
        press(KEY_0);
        backInRoomA();
    }

    @Test
    public void theBoardsLevelsWinAndLoss() throws Exception {
        enterFromRoomA(32, 78, 18, 9);
        // A value of 15 moves 15 / 3 + 1 = 6 squares from square 46, which finishes level 1: level
        // 2 begins with text 284 queued and the player back on square 0.
        paused(() -> { Game.boardPlayerPosition = 46; Game.minigameValue = 15; Game.minigamePhase = 2; });
        waitFor("level 2", () -> Game.boardLevel == 2);
        assertEquals(Game.getString(284), Game.getString(Game.messageTextIds[0]));
        assertEquals("a new level starts at the start", 0, Game.boardPlayerPosition);
        closeMessages();
        // The opponent lands on square 3, which costs its last life, in the last level.
        paused(() -> {
            Game.boardLevel = 3;
            Game.boardOpponentLives = 1;
            Game.boardPlayerTurn = false;
            Game.minigameValue = 6;
            Game.minigamePhase = 2;
        });
        // Winning the last level shows the victory screen, level 22 in state 14, and hands over
        // item 22; 5 leaves it.
        waitFor("victory", () -> Game.currentLevel == 22 && Game.gameState == 14);
        assertEquals("the prize", 22, Game.register[12]);
        press(KEY_5);
        backInRoomA();
        enterFromRoomA(32, 78, 18, 9);
        // The player, on one life, moves 6 / 3 + 1 = 3 squares from the start to square 3 and
        // loses; this ends in room A, and item 22 from the win is still held.
        paused(() -> { Game.boardPlayerLives = 1; Game.minigameValue = 6; Game.minigamePhase = 2; });
        backInRoomA();
        assertEquals(22, Game.register[12]);
    }

    @Test
    public void thePuzzleShufflesSlidesAndIsSolved() throws Exception {
        enterFromRoomA(46, 78, 21, 10);
        waitFor("shuffled", () -> Game.minigamePhase == 2);
        int[] count = new int[9];
        // After the shuffle the 3 by 3 tiles array must hold each value 0 to 8 exactly once; 0
        // marks the blank, as blankX and blankY show below.
        for (short[] column : Game.instance.tiles) {
            for (short tile : column) {
                count[tile]++;
            }
        }
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1}, count);
        // Tiles 1 to 8 are laid in rows by t[i % 3][i / 3], then the blank and tile 8 swap so the
        // blank is at column 1 of the last row; 4 must slide tile 8 left into it, solving the
        // puzzle and handing over item 2.
        paused(() -> {
            short[][] t = Game.instance.tiles;
            for (int i = 0; i < 8; i++) {
                t[i % 3][i / 3] = (short) (i + 1);
            }
            t[1][2] = 0;
            t[2][2] = 8;
            Game.instance.blankX = 1;
            Game.instance.blankY = 2;
        });
        press(KEY_4);
        backInRoomA();
        assertEquals("the prize", 2, Game.register[12]);
        closeMessages();
        enterFromRoomA(46, 78, 21, 10);
        waitFor("shuffled", () -> Game.minigamePhase == 2);
        // A second round shows that 0 quits the shuffled puzzle back to room A.
        press(KEY_0);
        backInRoomA();
    }

    @Test
    public void theColumnsGoDownWithKeysAndEndByOverflowOrTimer() throws Exception {
        // One frame runs with all three columns at height 3, the timer high and keys 4, 5 and 6
        // held, and each column must drop to 2.
        enterFromRoomA(88, 64, 19, 11);
        oneFrame(() -> {
            Game.columnHeights[0] = 3;
            Game.columnHeights[1] = 3;
            Game.columnHeights[2] = 3;
            Game.minigameTimer = 999;
            Game.instance.keyPressed(KEY_4);
            Game.instance.keyPressed(KEY_5);
            Game.instance.keyPressed(KEY_6);
        });
        assertArrayEquals(new short[] {2, 2, 2}, Game.columnHeights);
        // oneFrame leaves the loop held, so the keys are released before showNotify lets it run
        // again.
        Game.instance.keyReleased(KEY_4);
        Game.instance.keyReleased(KEY_5);
        Game.instance.keyReleased(KEY_6);
        Game.instance.showNotify();
        // Columns at height 8 overflow, ending the game with the text at offset 4 of script entry
        // 119.
        paused(() -> { Game.columnHeights[0] = 8; Game.columnHeights[1] = 8; Game.columnHeights[2] = 8; });
        backInRoomA();
        assertEquals(Game.getString(Game.script[Game.scriptEntries[119] + 4]), Game.getString(Game.messageTextIds[0]));
        closeMessages();
        // Each pair is a held item and the script entry whose offset-4 text must follow a timeout
        // with it held: -1 gives entry 118, 22 gives 137 and 23 gives 138.
        int[][] endings = {{-1, 118}, {22, 137}, {23, 138}};
        for (int[] ending : endings) {
            enterFromRoomA(88, 64, 19, 11);
            paused(() -> { Game.register[12] = (byte) ending[0]; Game.minigameTimer = 1; });
            backInRoomA();
            assertEquals(Game.getString(Game.script[Game.scriptEntries[ending[1]] + 4]), Game.getString(Game.messageTextIds[0]));
            closeMessages();
        }
    }
}

