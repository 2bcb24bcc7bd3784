/*
 * Checks rules that play rests on, mostly without the map's keys: a path choice, the jump in the
 * lamp script, the save record's layout and the opcodes in the compiled script resource.
 * @BeforeClass starts one NEW GAME for the class. Each test sets its state with the loop paused
 * and then either calls runScript directly or lets the loop act and waits for the result.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on: the path search, the save record and the opcodes the scripts use. */
public class RulesTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        launch();
        newGame();
        closeMessages();
    }

    @Test
    public void thePathSearchTakesTheCheapestRouteNotTheFewestNodes() throws Exception {
        // From node 5 to node 6: over node 7 costs 49 + 49, over node 4 costs 50 + 50.
        paused(() -> {
            Game.currentNode = 5;
            // Level.nodeX and nodeY are in pixels, and the shift by 8 turns them into the
            // 1/256-pixel units of characterX and characterY.
            Game.characterX[0] = Level.nodeX[5] << 8;
            Game.characterY[0] = Level.nodeY[5] << 8;
            Game.targetNode = 6;
        });
        // Both routes have two legs, so only heading for node 7 on the first leg shows the summed
        // cost decided.
        waitFor("first leg", () -> Game.moveState == 1);
        assertEquals(7, Game.nextNode);
        waitFor("node 6", () -> Game.currentNode == 6 && Game.moveState == 0);
    }

    @Test
    public void theLampsUseJumpSkipsTheSuccessForAWrongItemAndItsLookFollowsIt() throws Exception {
        // Entry 29 is the lamp's look and entry 30 its use. With item 1 the use jumps past the
        // success, leaving register 21 at 0 and showing title 274; with item 2 it lights the lamp,
        // sets register 21 to 1 and uses up the item (-1), and the look then shows text 84.
        paused(() -> Game.runScript(29));
        assertEquals("unlit", Game.getString(17), Game.getString(Game.messageTextIds[0]));
        closeMessages();
        paused(() -> {
            Game.register[12] = 1;
            Game.runScript(30);
        });
        assertEquals(0, Game.register[21]);
        assertEquals(Game.getString(274), Game.messageTitle);
        closeMessages();
        paused(() -> {
            Game.register[12] = 2;
            Game.runScript(30);
        });
        assertEquals("the lamp is lit", 1, Game.register[21]);
        assertEquals(-1, Game.register[12]);
        closeMessages();
        paused(() -> Game.runScript(29));
        assertEquals("lit", Game.getString(84), Game.getString(Game.messageTextIds[0]));
        closeMessages();
    }

    @Test
    public void aSaveRecordHoldsRegistersActiveCharacterAndLevels() throws Exception {
        paused(() -> {
            Game.register[150] = 42;
            Game.characterLevels[3] = 5;
        });
        // Entry 26 saves; its record is 410 bytes, with each register at its own index (150 holds
        // 42, and 3 holds the 1 that saving sets), the active character at 401 and the four
        // characterLevels at 402 to 405.
        run(26);
        closeMessages();
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(410, record.length);
        assertEquals(42, record[150]);
        assertEquals(1, record[3]);
        assertEquals(Game.activeCharacter, record[401]);
        assertArrayEquals(new byte[] {4, 4, 4, 5}, new byte[] {record[402], record[403], record[404], record[405]});
    }

    @Test
    public void theScriptsUseEveryOpcodeButModeAndTheSkippedOne() throws Exception {
        // operands gives for each opcode how many words follow it, indexed up to 401, the highest
        // opcode listed.
        int[] operands = new int[402];
        int[][] counts = {{1, 0}, {2, 3}, {3, 1}, {4, 1}, {5, 2}, {6, 1}, {10, 3}, {11, 3}, {12, 3}, {13, 1}, {14, 0},
            {15, 0}, {16, 0}, {17, 2}, {200, 1}, {201, 1}, {202, 1}, {203, 1}, {300, 1}, {302, 3}, {303, 2},
            {304, 2}, {310, 3}, {311, 2}, {312, 3}, {313, 1}, {314, 0}, {400, 0}, {401, 0}};
        Set<Integer> known = new HashSet<>();
        for (int[] c : counts) {
            operands[c[0]] = c[1];
            known.add(c[0]);
        }
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/script.out"));
        short[] words = new short[in.available() / 2];
        for (int i = 0; i < words.length; i++) {
            // The resource holds little-endian 16-bit words: the low byte comes first.
            words[i] = (short) (in.readUnsignedByte() | in.readUnsignedByte() << 8);
        }
        Set<Integer> used = new HashSet<>();
        // Word 0 and each later 10000 start an entry, and the word before each marker must be 1;
        // adding the operand count steps over operands so they are never read as opcodes.
        assertEquals(10000, words[0]);
        for (int pos = 1; pos < words.length; pos++) {
            // An entry may end early with 1 and go on with code that a jump reaches.
            if (words[pos] == 10000) {
                assertEquals("the entry before word " + pos + " ends with 1", 1, words[pos - 1]);
                continue;
            }
            assertTrue("opcode " + words[pos] + " at " + pos, known.contains((int) words[pos]));
            used.add((int) words[pos]);
            pos += operands[words[pos]];
        }
        assertEquals(1, words[words.length - 1]);
        // Opcode 1 is checked separately as the entry end, and 200 and 201 need not appear, so
        // every other listed opcode must be used somewhere.
        used.remove(1);
        known.remove(1);
        known.remove(200);
        known.remove(201);
        assertEquals(known, used);
    }
}
