/*
 * Plays room A, room B and the field as one ordered session: NAME_ASCENDING and the letter
 * prefixes keep a_ to k_ in order, and each test starts from the level, node and held item the
 * previous one left. Actions go through pointAt, which writes the cursor in 1/16-pixel units,
 * followed by 5 or 9. The tests read what the run loop changes: currentNode, moveState and
 * targetNode for walking, register 12 for the held item (-1 when none) and messageIndex for the
 * dialog queue. Character positions are in 1/256-pixel units, hence the shifts by 8.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play in room A, room B and the field, in the order a player meets it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameHarness {

    /**
     * Walks by the cursor and waits until the character stands at the node with moveState 0, which
     * these tests treat as at rest.
     */
    private static void walkTo(int x, int y, int node) throws InterruptedException {
        pointAt(x, y);
        press(KEY_5);
        waitFor("node " + node, () -> Game.currentNode == node && Game.moveState == 0);
    }

    @Test
    public void a_newGameResetsPlacesTheCharactersAndOpensRoomAWithItsDialogs() throws Exception {
        launch();
        // An item is held before NEW GAME so the reset can be seen clearing it to -1.
        paused(() -> Game.register[12] = 5);
        newGame();
        // Characters 0 to 2 start in level 4, room A, and character 3 in level 5, room B.
        assertArrayEquals(new int[] {4, 4, 4, 5}, Game.characterLevels);
        assertEquals(0, Game.activeCharacter);
        assertEquals(0, Game.currentNode);
        assertEquals(-1, Game.register[12]);
        // Room A opens with three dialogs; two presses of 5 page to the third, and holding 8 for a
        // few frames must scroll it before the last 5 empties the queue.
        assertEquals(3, Game.messageCount);
        assertEquals(Game.getString(165), Game.messageTitle);
        press(KEY_5);
        press(KEY_5);
        assertEquals(2, Game.messageIndex);
        down(KEY_8);
        frames(4);
        up(KEY_8);
        assertTrue("the long dialog scrolls", Game.font.scrollPos > 0);
        press(KEY_5);
        assertEquals(-1, Game.messageIndex);
    }

    @Test
    public void b_theCursorAcceleratesAndFiveWalksAlongTheShortestPath() throws Exception {
        pointAt(10, 10);
        down(KEY_6);
        // cursorSpeed builds up while 6 is held: after the three frames of down() it is at least
        // 12, and release resets it to 0.
        assertTrue("each held frame moves further", Game.cursorSpeed >= 12);
        up(KEY_6);
        assertEquals(0, Game.cursorSpeed);
        pointAt(64, 50);
        // A point away from any hotspot gives the move hint, and 5 picks node 7 as the target.
        assertEquals("5 to Move here.", Game.hintText);
        press(KEY_5);
        assertEquals(7, Game.targetNode);
        // Each poll marks the node being headed for in seen and notes in walked whether animation
        // 1 or 2 showed; the path must pass node 4 and end on animation 0 within one pixel of x
        // 64.
        boolean[] seen = new boolean[8];
        boolean[] walked = new boolean[1];
        waitFor("node 7", () -> {
            seen[Game.nextNode] = true;
            int animation = Game.characterSprites[0].animationIndex;
            walked[0] |= animation == 1 || animation == 2;
            return Game.currentNode == 7 && Game.moveState == 0;
        });
        assertTrue("the path runs over node 4", seen[4]);
        assertTrue(walked[0]);
        assertEquals(0, Game.characterSprites[0].animationIndex);
        assertEquals(64, Game.characterX[0] >> 8, 1);
    }

    @Test
    public void c_thePickUpWalksThereFirstThenTakesTheItem() throws Exception {
        // Walking back to node 4 first makes the pick-up need a walk: 5 targets node 7, and the
        // item only arrives, register 12 turning 0, once the character stands there.
        walkTo(64, 76, 4);
        pointAt(60, 26);
        assertEquals(Game.getString(Game.level.textIds[3]), Game.hintText);
        press(KEY_5);
        assertEquals(7, Game.targetNode);
        waitFor("the key", () -> Game.register[12] == 0);
        assertEquals(7, Game.currentNode);
        frames(2);
        assertEquals(0, Game.currentItem);
        // Taking the item sets its flags to 0, hiding it, and queues a message.
        assertEquals("the item is hidden", 0, Game.level.flags[3]);
        assertEquals(0, Game.messageIndex);
        closeMessages();
    }

    @Test
    public void d_nineUsesTheHeldItemAndAWrongOneIsRefused() throws Exception {
        // The cursor stays on the chest at (98, 85) throughout: 5 shows its look and 9 uses the
        // held item on it. The held item is switched with the loop paused and two frames run
        // before 9. Item 1 is refused with title 274, the key (0) opens it, setting register 22 to
        // 1 and handing over item 23, and with nothing held 9 queues nothing.
        pointAt(98, 85);
        press(KEY_5);
        assertEquals("locked", Game.getString(7), Game.getString(Game.messageTextIds[0]));
        closeMessages();
        paused(() -> Game.register[12] = 1);
        frames(2);
        press(KEY_9);
        assertEquals(Game.getString(274), Game.messageTitle);
        assertEquals(0, Game.register[22]);
        closeMessages();
        paused(() -> Game.register[12] = 0);
        frames(2);
        press(KEY_9);
        assertEquals("the chest is open", 1, Game.register[22]);
        assertEquals("its item is held", 23, Game.register[12]);
        closeMessages();
        press(KEY_5);
        assertEquals("open", Game.getString(83), Game.getString(Game.messageTextIds[0]));
        closeMessages();
        paused(() -> Game.register[12] = -1);
        frames(2);
        press(KEY_9);
        assertEquals("nothing held, nothing happens", -1, Game.messageIndex);
    }

    @Test
    public void e_oneCharacterHotspotsRefuseTheOthers() throws Exception {
        // Each of these hotspots accepts one character only: (102, 28) refuses with title 273 and
        // text 357 wrapped by wrapText with 105, and (27, 30) with the title whose text id sits at
        // offset 7 of script entry 16.
        pointAt(102, 28);
        press(KEY_5);
        assertEquals(Game.getString(273), Game.messageTitle);
        assertEquals(Game.font.wrapText(Game.getString(357), 105), Game.messageText);
        closeMessages();
        pointAt(27, 30);
        press(KEY_5);
        assertEquals(Game.getString(Game.script[Game.scriptEntries[16] + 7]), Game.messageTitle);
        closeMessages();
    }

    @Test
    public void f_theCharacterMenuHandsOverOnTheSameLevelAndLoadsRoomB() throws Exception {
        // Choosing character 1, who shares the level, first sends the active one home to node 0;
        // the hand-over ends with character 1 active at node 7 and character 0 near x 20.
        press(KEY_1);
        assertTrue(Game.characterMenuOpen);
        press(KEY_8);
        press(KEY_5);
        assertEquals("the active one walks home first", 0, Game.targetNode);
        waitFor("hand over", () -> Game.activeCharacter == 1 && Game.currentNode == 7 && Game.moveState == 0);
        assertEquals(20, Game.characterX[0] >> 8, 1);
        // Two steps down pick character 3, who is in room B, so level 5 loads with that character
        // at node 3.
        press(KEY_1);
        press(KEY_8);
        press(KEY_8);
        press(KEY_5);
        waitFor("room B", () -> Game.currentLevel == 5 && Game.gameState == 3);
        assertEquals(3, Game.activeCharacter);
        assertEquals(3, Game.currentNode);
    }

    @Test
    public void g_doorsLeadBetweenTheRoomsAndToTheField() throws Exception {
        // From room B, (3, 58) leads into room A at node 6 and characterLevels follows the
        // character; (123, 58) leads back to room B at node 4. In room A, (3, 58) opens the field,
        // level 14, at node 9, and (62, 8) there returns to room A at node 4.
        select(3, 58, 4, 3);
        assertEquals(4, Game.characterLevels[3]);
        assertEquals(6, Game.currentNode);
        select(123, 58, 5, 3);
        assertEquals(4, Game.currentNode);
        select(3, 58, 4, 3);
        select(3, 58, 14, 3);
        assertEquals(9, Game.currentNode);
        select(62, 8, 4, 3);
        assertEquals(4, Game.currentNode);
    }

    @Test
    public void h_theWandererWalksAndCatchesTheActiveCharacter() throws Exception {
        walkTo(16, 60, 5);
        select(3, 58, 14, 3);
        int x = Game.wandererX, y = Game.wandererY;
        frames(40);
        // The wanderer must move within forty frames, and the level still being 14 shows it
        // started too far away to catch at once.
        assertTrue("the wanderer moves", x != Game.wandererX || y != Game.wandererY);
        assertEquals("the field starts far enough away", 14, Game.currentLevel);
        // The wanderer is put 19 pixels to the right of the active character, with its step count
        // cleared and its destination set to its own node; the catch returns the character to room
        // A with the message titled by offset 3 of script entry 120.
        paused(() -> {
            Game.wandererX = Game.characterX[Game.activeCharacter] + (19 << 8);
            Game.wandererY = Game.characterY[Game.activeCharacter];
            Game.wandererStepCount = 0;
            Game.wandererDestination = Game.wandererNode;
        });
        waitFor("caught", () -> Game.currentLevel == 4 && Game.gameState == 3);
        assertEquals(Game.getString(Game.script[Game.scriptEntries[120] + 3]), Game.messageTitle);
        closeMessages();
    }

    @Test
    public void i_theInGameMenuTogglesSavesAndReturns() throws Exception {
        // 3 opens the in-game menu, level 0 in state 8, whose entries sit at x 24: y 56 toggles
        // register 1 and its hint ends with text 44, y 72 toggles register 2, and y 40 saves,
        // queuing a message and setting register 3 to 1.
        press(KEY_3);
        waitFor("menu", () -> Game.currentLevel == 0 && Game.gameState == 8);
        pointAt(24, 56);
        assertTrue(Game.hintText.endsWith("\n" + Game.getString(44)));
        int sound = Game.register[1];
        press(KEY_5);
        assertEquals(1 - sound, Game.register[1]);
        press(KEY_5);
        assertEquals(sound, Game.register[1]);
        pointAt(24, 72);
        int vibration = Game.register[2];
        press(KEY_5);
        assertEquals(1 - vibration, Game.register[2]);
        pointAt(24, 40);
        press(KEY_5);
        assertEquals(0, Game.messageIndex);
        assertEquals(1, Game.register[3]);
        // The store is read as the only one listed, and a save leaves exactly one record in it.
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        closeMessages();
        press(KEY_3);
        waitFor("room A", () -> Game.currentLevel == 4 && Game.gameState == 3);
        // 3 returns to room A; (120, 8) there reopens the menu, whose (24, 88) entry leads to the
        // main menu.
        select(120, 8, 0, 8);
        select(24, 88, 1, 2);
    }

    @Test
    public void j_zeroSavesAndContinueRestoresRegistersCharactersAndRoom() throws Exception {
        newGame();
        closeMessages();
        // Register 150 is set to 7 before the save; 2 in the character menu picks character 3, so
        // room B loads, and 0 there saves and returns to the main menu.
        paused(() -> Game.register[150] = 7);
        press(KEY_1);
        press(KEY_2);
        press(KEY_5);
        waitFor("room B", () -> Game.currentLevel == 5 && Game.gameState == 3);
        press(KEY_0);
        waitFor("main menu", () -> Game.currentLevel == 1 && Game.gameState == 2);
        // NEW GAME must clear register 150 to 0, while CONTINUE brings back 7, character 3 active
        // in room B and its level 5.
        press(KEY_5);
        waitFor("room A", () -> Game.currentLevel == 4 && Game.gameState == 3);
        assertEquals(0, Game.register[150]);
        closeMessages();
        enter(1, 2);
        press(KEY_8);
        press(KEY_5);
        waitFor("room B", () -> Game.currentLevel == 5 && Game.gameState == 3);
        assertEquals(3, Game.activeCharacter);
        assertEquals(7, Game.register[150]);
        assertEquals(5, Game.characterLevels[3]);
    }

    @Test
    public void k_hidingTheCanvasPausesTheGameAndForgetsKeys() throws Exception {
        // 3 is pressed and the canvas hidden at once; the counter must stand still and keysPressed
        // be cleared, so once 3 is released and the canvas shown no menu opens and the game stays
        // in room B.
        Game.instance.keyPressed(KEY_3);
        Game.instance.hideNotify();
        long frame = Game.frameCount;
        Thread.sleep(100);
        assertEquals(frame, Game.frameCount);
        assertEquals(0, Game.keysPressed);
        Game.instance.keyReleased(KEY_3);
        Game.instance.showNotify();
        frames(3);
        assertEquals("no menu opened from the forgotten key", 5, Game.currentLevel);
    }
}
