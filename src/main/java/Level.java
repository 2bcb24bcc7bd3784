/*
 * Loads one screen of the game from the packed resource "x.scf". It then draws that screen's items
 * every frame and handles pointer hits and key focus among them. Items live in parallel arrays
 * indexed by item number. kinds selects how draw treats each item: 0 is an animated sprite, 1
 * text, 2 a rectangle, 3 a line and 4 a filled triangle. In flags, bit 0x1 gates drawing, bit 0x2
 * makes an item focusable and hittable, and bit 0x4 routes drawing to the buffer. A navigation
 * graph of node positions and a symmetric cost matrix is loaded into static fields alongside the
 * items. loadLevel must run before draw, hitTest or applyKeys, and release drops everything it
 * built.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Level {
    /**
     * Number of items read from the file. For level 1 the arrays hold one extra slot beyond it.
     */
    public int count;
    public int[] kinds;
    public int[] flags;
    public int[] xs = null;
    public int[] ys = null;
    public int[] itemIds;
    public int[] widths;
    public int[] heights;
    public int[] colors;
    public int[] params;
    /**
     * String id used for hint text, -1 for none; kind 2 items also reuse it as the fill switch.
     */
    public int[] textIds;
    /**
     * When non-zero, the register index whose value replaces this item's flags on every draw.
     */
    public int[] flagIndex;
    public int[] extras;
    /**
     * Index of the item that has key focus, or -1 when none does.
     */
    public int focusIndex;
    // Set by script opcode 200; nothing reads it yet.
    public int mode;
    /**
     * Per-node byte read with each node from the file.
     */
    public static byte[] nodeBytes;
    public static int nodeCount;
    public static short[] nodeX;
    public static short[] nodeY;
    /**
     * edgeCosts[a][b] is -1 when nodes a and b are not connected; otherwise it is
     * Geometry.distance of their position difference, stored in both directions.
     */
    public static int[][] edgeCosts;
    public AnimationPlayer[] objects;
    /**
     * Count of bytes consumed from the level stream. The read helpers keep it current so loadLevel
     * can skip to absolute offsets.
     */
    private static int streamPos;
    public static Graphics graphics;
    public static int navIndex;
    /**
     * Shared scratch index reused by hitTest, release, loadLevel and draw. In draw it temporarily
     * holds a text anchor, so its value does not survive calls into these methods.
     */
    public static int cursor;
    public static int nodeHitSize;

    static {
        Level.graphics = null;
        Level.navIndex = 0;
        Level.cursor = 0;
        Level.nodeHitSize = 14;
    }

    public Level() {
        this.itemIds = null;
        this.widths = null;
        this.heights = null;
        this.colors = null;
        this.extras = null;
        this.textIds = null;
        this.flagIndex = null;
        this.params = null;
        this.count = 0;
        this.focusIndex = -1;
        this.objects = null;
    }

    // Scanline-fills the triangle (x1,y1)-(x2,y2)-(x3,y3), vertices ordered by y.
    private static void fillTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int color) {
        final int slope12 = (x2 - x1 << 8) / (y2 - y1 + 1);
        final int slope23 = (x3 - x2 << 8) / (y3 - y2 + 1);
        final int slope13 = (x3 - x1 << 8) / (y3 - y1 + 1);
        graphics.setColor(color);
        for (int i = y1; i < y2; ++i) {
            graphics.drawLine(x1 + (slope12 * (i - y1) >> 8), i, x1 + (slope13 * (i - y1) >> 8), i);
        }
        for (int j = y2; j < y3; ++j) {
            graphics.drawLine(x2 + (slope23 * (j - y2) >> 8), j, x1 + (slope13 * (j - y1) >> 8), j);
        }
    }

    /**
     * Returns the first item with flag 0x2 whose rectangle contains (x, y), or -1. It also sets
     * the hint text when the item has a string id. The scan runs on the static cursor, which is
     * left at the result.
     */
    public final int hitTest(final int x, final int y) {
        Level.cursor = 0;
        while (Level.cursor < this.count) {
            if ((this.flags[Level.cursor] & 0x2) != 0x0 && Game.contains(x, y, this.xs[Level.cursor], this.ys[Level.cursor], this.widths[Level.cursor], this.heights[Level.cursor])) {
                if (this.textIds[Level.cursor] != -1) {
                    Game.hintText = Game.getString(this.textIds[Level.cursor]);
                    // On gameState 8, string 44 is appended to the hint.
                    if (Game.gameState == 8) {
                        Game.hintText = Game.hintText + "\n" + Game.getString(44);
                    }
                }
                return Level.cursor;
            }
            ++Level.cursor;
        }
        return -1;
    }

    /**
     * Steps from focusIndex one item at a time, wrapping past either end, until it reaches an item
     * with flag 0x2. It relies on at least one such item existing, since the search has no other
     * exit.
     */
    private int moveFocus(final boolean forward) {
        if (forward) {
            Level.navIndex = this.focusIndex + 1;
        }
        else {
            Level.navIndex = this.focusIndex - 1;
        }
        if (Level.navIndex == this.count) {
            Level.navIndex = 0;
        }
        if (Level.navIndex == -1) {
            Level.navIndex = this.count - 1;
        }
        while ((this.flags[Level.navIndex] & 0x2) == 0x0) {
            if (forward) {
                ++Level.navIndex;
            }
            else {
                --Level.navIndex;
            }
            if (forward) {
                if (Level.navIndex != this.count) {
                    continue;
                }
                Level.navIndex = 0;
            }
            else {
                if (Level.navIndex != -1) {
                    continue;
                }
                Level.navIndex = this.count - 1;
            }
        }
        return Level.navIndex;
    }

    /**
     * Drops all item arrays, the static node graph and the sprites, then releases the unlocked
     * part of the item sheet. objects must be non-null whenever count is positive.
     */
    public final void release() {
        this.kinds = null;
        this.flags = null;
        this.xs = null;
        this.ys = null;
        this.itemIds = null;
        this.widths = null;
        this.heights = null;
        this.colors = null;
        this.params = null;
        this.textIds = null;
        this.flagIndex = null;
        this.extras = null;
        Level.nodeX = null;
        Level.nodeY = null;
        Level.edgeCosts = null;
        Level.nodeBytes = null;
        Level.cursor = 0;
        while (Level.cursor < this.count) {
            this.objects[Level.cursor] = null;
            ++Level.cursor;
        }
        this.objects = null;
        Game.instance.itemSheet.releaseUnlocked();
        Runtime.getRuntime().gc();
    }

    // Expands a 12-bit 0xRGB colour to 0xR0G0B0.
    private static int toColor(final short rgb) {
        // Example: 0xF80 becomes 0xF00000 | 0x8000 | 0x00 = 0xF08000.
        return (0xF00 & rgb) >> 8 << 4 << 16 | (0xF0 & rgb) << 8 | (0xF & rgb) << 4;
    }

    /**
     * The file starts with a discarded 16-bit field followed by a table of 16-bit level offsets,
     * all little-endian. For level 3, the reader skips 6 bytes to position 8, reads the offset and
     * skips to it. There it finds the item count, twelve 16-bit fields per item, a node count
     * byte, 5-byte node records, an edge count byte and byte pairs for the edges. Any exception
     * abandons loading with arrays partly filled.
     */
    public final void loadLevel(int level) {
        Game.instance.itemSheet.releaseUnlocked();
        InputStream resourceAsStream = null;
        try {
            try {
                if ((resourceAsStream = this.getClass().getResourceAsStream("x.scf")) == null) {
                    throw new Exception("File Does Not Exist");
                }
            }
            catch (Exception ex) {
                return;
            }
            Level.streamPos = 0;
            readUShort(resourceAsStream);
            // streamPos is kept in step with skip so the later skip can be computed relative to an
            // absolute offset.
            Level.streamPos += level * 2;
            resourceAsStream.skip(level * 2);
            final int levelOffset = readUShort(resourceAsStream);
            resourceAsStream.skip(levelOffset - Level.streamPos);
            Level.streamPos = levelOffset;
            this.count = readUShort(resourceAsStream);
            // Level 1 gets one spare array slot that the file does not fill. count is restored
            // before reading items, then raised again while sprites are created, so that slot
            // (kind 0, item id 0) also gets an AnimationPlayer.
            if (level == 1) {
                ++this.count;
            }
            this.kinds = new int[this.count];
            this.flags = new int[this.count];
            this.xs = new int[this.count];
            this.ys = new int[this.count];
            this.itemIds = new int[this.count];
            this.widths = new int[this.count];
            this.heights = new int[this.count];
            this.colors = new int[this.count];
            this.params = new int[this.count];
            this.textIds = new int[this.count];
            this.flagIndex = new int[this.count];
            this.extras = new int[this.count];
            this.focusIndex = -1;
            if (level == 1) {
                --this.count;
            }
            for (int i = 0; i < this.count; ++i) {
                this.kinds[i] = readUShort(resourceAsStream);
                this.flags[i] = readUShort(resourceAsStream);
                // Coordinates are stored for a 176-pixel layout and scaled to 128.
                this.xs[i] = readUShort(resourceAsStream) * 128 / 176;
                this.ys[i] = readUShort(resourceAsStream) * 128 / 176;
                this.itemIds[i] = readUShort(resourceAsStream);
                this.widths[i] = readUShort(resourceAsStream);
                this.heights[i] = readUShort(resourceAsStream);
                this.colors[i] = readUShort(resourceAsStream);
                this.params[i] = readShort(resourceAsStream);
                this.textIds[i] = readUShort(resourceAsStream);
                // This check uses Game.currentLevel rather than the level argument.
                if (i == 10 && (Game.currentLevel == 3 || Game.currentLevel == 23)) {
                    this.ys[i] += 5;
                }
                this.flagIndex[i] = readUShort(resourceAsStream);
                this.extras[i] = readShort(resourceAsStream);
                // For shape kinds, widths and heights hold a size or a second point and are scaled
                // like positions. Lines (kind 3) are then made one pixel taller and lower.
                if (this.kinds[i] == 2 || this.kinds[i] == 3 || this.kinds[i] == 4) {
                    this.widths[i] = this.widths[i] * 128 / 176;
                    this.heights[i] = this.heights[i] * 128 / 176;
                    if (this.kinds[i] == 3) {
                        ++this.heights[i];
                        ++this.ys[i];
                    }
                }
                // For triangles, params and extras hold the third vertex, so they are scaled too.
                if (this.kinds[i] == 4) {
                    this.params[i] = this.params[i] * 128 / 176;
                    this.extras[i] = this.extras[i] * 128 / 176;
                }
                // Initial focus goes to the first hittable item whose flags are not driven by the
                // register.
                if ((this.flags[i] & 0x2) != 0x0 && this.focusIndex == -1 && this.flagIndex[i] == 0) {
                    this.focusIndex = i;
                }
            }
            Level.nodeCount = readByte(resourceAsStream);
            Level.nodeBytes = new byte[Level.nodeCount];
            Level.nodeX = new short[Level.nodeCount];
            Level.nodeY = new short[Level.nodeCount];
            // Every pair starts unconnected (-1) before the edges are read.
            Level.edgeCosts = new int[Level.nodeCount][Level.nodeCount];
            for (int i = 0; i < Level.nodeCount; ++i) {
                for (int j = 0; j < Level.nodeCount; ++j) {
                    Level.edgeCosts[i][j] = -1;
                }
                Level.nodeX[i] = (short)(readUShort(resourceAsStream) * 128 / 176);
                Level.nodeY[i] = (short)(readUShort(resourceAsStream) * 128 / 176);
                Level.nodeBytes[i] = readByte(resourceAsStream);
            }
            final byte edgeCount = readByte(resourceAsStream);
            for (int i = 0; i < edgeCount; ++i) {
                // Edge endpoints are node indices and must be below nodeCount.
                final short from = readByte(resourceAsStream);
                final short to = readByte(resourceAsStream);
                final int cost = Geometry.distance(Level.nodeX[from] - Level.nodeX[to], Level.nodeY[from] - Level.nodeY[to]);
                Level.edgeCosts[to][from] = cost;
                Level.edgeCosts[from][to] = cost;
            }
            if (level == 1) {
                ++this.count;
                // Forces the level-1 dialog to recompute its scroll range for the new text.
                Game.font.needsInit = true;
            }
            this.objects = new AnimationPlayer[this.count];
            for (Level.cursor = 0; Level.cursor < this.count; ++Level.cursor) {
                if (this.kinds[Level.cursor] == 0) {
                    this.objects[Level.cursor] = new AnimationPlayer(this.itemIds[Level.cursor], 0, 0);
                    Game.instance.itemSheet.resolveSlots(this.itemIds[Level.cursor]);
                }
            }
            if (level == 1) {
                --this.count;
            }
            // Positions are 8.8 fixed point. Each character whose room is this level starts at the
            // node matching its own index 0-3, and the active character at targetNode, so the node
            // list must cover both.
            if (level >= 4 && level <= 17) {
                for (Level.cursor = 0; Level.cursor < 4; ++Level.cursor) {
                    if (Game.characterLevels[Level.cursor] == level) {
                        Game.characterX[Level.cursor] = Level.nodeX[Level.cursor] << 8;
                        Game.characterY[Level.cursor] = Level.nodeY[Level.cursor] << 8;
                        Game.characterSprites[Level.cursor].play(Level.cursor * 3, Game.characterX[Level.cursor], Game.characterY[Level.cursor]);
                    }
                }
                // Current and next node both start at targetNode, and step count and move state
                // are cleared, so the active character begins at rest.
                Game.currentNode = (Game.nextNode = Game.targetNode);
                Game.characterX[Game.activeCharacter] = Level.nodeX[Game.targetNode] << 8;
                Game.characterY[Game.activeCharacter] = Level.nodeY[Game.targetNode] << 8;
                Game.stepCount = 0;
                Game.moveState = 0;
                // The animation restarts at the sprite's own current x and y, not at the freshly
                // set characterX and characterY.
                Game.characterSprites[Game.activeCharacter].play(Game.activeCharacter * 3, Game.characterSprites[Game.activeCharacter].x, Game.characterSprites[Game.activeCharacter].y);
            }
            // Fixed nudges applied after scaling to specific item indices of levels 2 and 22;
            // those levels must have at least 17 and 15 items respectively.
            if (level == 2) {
                this.xs[7] -= 10;
                this.xs[8] -= 10;
                this.xs[16] -= 10;
                this.xs[11] -= 10;
                this.xs[13] -= 10;
                this.xs[15] -= 10;
                this.xs[14] -= 10;
                this.xs[12] -= 10;
            }
            if (level == 22) {
                this.xs[11] -= 11;
                this.xs[12] -= 11;
                this.xs[14] -= 11;
                this.xs[13] -= 15;
                this.xs[10] -= 15;
                this.xs[9] -= 15;
            }
            switch (level) {
                case 4: {
                    // register[349] records that the opening dialogs were queued, so they appear
                    // only once.
                    if (Game.register[349] == 0) {
                        Game.addMessage(0, 165, 166);
                        Game.addMessage(0, 165, 167);
                        Game.addMessage(0, 165, 168);
                        Game.register[349] = 1;
                        Game.hintText = "";
                    }
                    break;
                }
                case 18: {
                    Game.resetBoardGame(true);
                    break;
                }
                case 19: {
                    Game.resetColumns();
                    break;
                }
                case 21: {
                    Game.resetDice();
                    break;
                }
                // The wanderer starts at rest at node 44, so this level's node list needs at least
                // 45 nodes.
                case 14: {
                    Game.wandererNextNode = 44;
                    Game.wandererNode = 44;
                    Game.wandererDestination = 44;
                    Game.wandererStepCount = 1;
                    Game.wandererX = Level.nodeX[44] << 8;
                    Game.wandererY = Level.nodeY[44] << 8;
                    Game.wandererAnimation = 4;
                    break;
                }
                default:
                    break;
            }
            System.gc();
        }
        catch (Exception ex2) {
            return;
        }
        finally {
            try {
                // This runs on every exit. A null stream throws here and the exception is
                // swallowed.
                resourceAsStream.close();
            }
            catch (Exception ex3) {}
        }
    }

    /**
     * Items with flag 0x4 are drawn only when includeBuffered is true, and then onto
     * Game.bufferGraphics; all others go to Game.graphics.
     */
    public final void draw(final boolean includeBuffered) {
        if (this.count <= 0) {
            return;
        }
        for (int i = 0; i < this.count; ++i) {
            // Items with a non-zero flagIndex take their flags from register on every draw,
            // replacing any focus bit set by applyKeys.
            if (this.flagIndex[i] != 0) {
                this.flags[i] = Game.register[this.flagIndex[i]];
            }
            if ((this.flags[i] & 0x1) != 0x0) {
                if ((this.flags[i] & 0x4) == 0x0 || includeBuffered) {
                    if ((this.flags[i] & 0x4) != 0x0) {
                        Level.graphics = Game.bufferGraphics;
                    }
                    else {
                        Level.graphics = Game.graphics;
                    }
                    switch (this.kinds[i]) {
                        case 0: {
                            // Level 25 lifts every sprite by 25 pixels. Levels 23 and 3 reposition
                            // only item 11, leaving the others where they last were.
                            if (this.objects[i] != null) {
                                this.objects[i].advance(Game.instance.itemSheet, true);
                                if (Game.currentLevel == 25) {
                                    this.objects[i].setPosition(this.xs[i], this.ys[i] - 25);
                                }
                                else if (Game.currentLevel == 23 || Game.currentLevel == 3) {
                                    if (i == 11) {
                                        this.objects[i].setPosition(this.xs[i], this.ys[i] - 18);
                                    }
                                }
                                else {
                                    this.objects[i].setPosition(this.xs[i], this.ys[i]);
                                }
                                this.objects[i].draw(Level.graphics, Game.instance.itemSheet);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // widths selects the text anchor: 0 gives centred (1), 2 gives 0 and
                            // anything else gives right-aligned (2).
                            if (this.widths[i] == 0) {
                                Level.cursor = 1;
                            }
                            else if (this.widths[i] == 2) {
                                Level.cursor = 0;
                            }
                            else {
                                Level.cursor = 2;
                            }
                            // A zero height means the string is drawn as-is. Otherwise height is
                            // the wrap width passed to wrapText.
                            if (this.heights[i] == 0) {
                                final String string = Game.getString(this.textIds[i]);
                                if (Game.currentLevel == 25) {
                                    Game.font.drawLines(string, this.xs[i], this.ys[i] - 25, Level.graphics, BitmapFont.countLines(string), Level.cursor);
                                    break;
                                }
                                if (Game.currentLevel == 23) {
                                    if (i == 10) {
                                        Game.font.drawString(Level.graphics, this.xs[i], this.ys[i] - 17, "back", Level.cursor);
                                        break;
                                    }
                                    if (i == 12) {
                                        Game.font.drawDialog(Level.graphics, this.xs[i] - 7, this.ys[8] + 10, 128 - this.xs[i] + 7, 6, "about", string);
                                        break;
                                    }
                                    break;
                                }
                                else if (Game.currentLevel == 3) {
                                    if (i == 10) {
                                        Game.font.drawString(Level.graphics, this.xs[i], this.ys[i] - 17, "back", Level.cursor);
                                        break;
                                    }
                                    break;
                                }
                                else {
                                    Game.font.drawLines(string, this.xs[i], this.ys[i], Level.graphics, BitmapFont.countLines(string), Level.cursor);
                                    break;
                                }
                            }
                            else {
                                final String wrapText = Game.font.wrapText(Game.getString(this.textIds[i]), this.heights[i]);
                                if (Game.currentLevel == 3) {
                                    Game.font.drawDialog(Level.graphics, this.xs[i] - 7, this.ys[9] + 10, 128 - this.xs[i] + 7, 6, "help", wrapText);
                                    break;
                                }
                                Game.font.drawLines(wrapText, this.xs[i], this.ys[i], Level.graphics, BitmapFont.countLines(wrapText), Level.cursor);
                                break;
                            }
                        }
                        case 2: {
                            Level.graphics.setColor(toColor((short)this.colors[i]));
                            // A string id of 1 selects a filled rectangle. Both forms are enlarged
                            // past the stored size, by 2 when filled and by 1 when outlined.
                            if (this.textIds[i] == 1) {
                                Level.graphics.fillRect(this.xs[i], this.ys[i], this.widths[i] + 2, this.heights[i] + 2);
                                break;
                            }
                            Level.graphics.drawRect(this.xs[i], this.ys[i], this.widths[i] + 1, this.heights[i] + 1);
                            break;
                        }
                        case 3: {
                            Level.graphics.setColor(toColor((short)this.colors[i]));
                            // widths and heights hold the line's end point, not a size.
                            Level.graphics.drawLine(this.xs[i], this.ys[i], this.widths[i], this.heights[i]);
                            break;
                        }
                        case 4: {
                            fillTriangle(Level.graphics, this.xs[i], this.ys[i], this.widths[i], this.heights[i], this.params[i], this.extras[i], toColor((short)this.colors[i]));
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A failed read is ignored and returns 0, but streamPos still advances, so later offsets stay
     * aligned with what was requested.
     */
    private static byte readByte(final InputStream inputStream) {
        final byte[] array = new byte[1];
        try {
            inputStream.read(array);
        }
        catch (Exception ex) {}
        ++Level.streamPos;
        return array[0];
    }

    private static int readUShort(final InputStream inputStream) {
        final byte[] array = new byte[2];
        try {
            inputStream.read(array);
        }
        catch (Exception ex) {}
        // The value is little-endian: the first byte is the low byte.
        final int value = (array[0] & 0xFF) + ((array[1] & 0xFF) << 8);
        Level.streamPos += 2;
        return value;
    }

    private static int readShort(final InputStream inputStream) {
        final byte[] array = new byte[2];
        try {
            inputStream.read(array);
        }
        catch (Exception ex) {}
        final int value = (array[0] & 0xFF) + ((array[1] & 0xFF) << 8);
        Level.streamPos += 2;
        // Values above 16384 are treated as negative. Example: 65526 becomes -10.
        if (value > 16384) {
            return value - 65536;
        }
        return value;
    }

    /**
     * Shows the focused item's hint. Key bit 0x40 moves focus forward and bit 0x2 backward, moving
     * draw flag 0x1 from the old item to the new one; both bits together apply both moves. Key bit
     * 0x100 runs the script whose id is the focused item's params value. For items with a non-zero
     * flagIndex, the next draw overwrites these flag changes from the register.
     */
    public final void applyKeys() {
        if (this.focusIndex == -1) {
            return;
        }
        if (this.textIds[this.focusIndex] != -1) {
            Game.hintText = Game.getString(this.textIds[this.focusIndex]);
        }
        if ((Game.keysPressed & 0x40) != 0x0) {
            Level.navIndex = this.moveFocus(true);
            this.flags[this.focusIndex] &= ~1;
            this.focusIndex = Level.navIndex;
            this.flags[this.focusIndex] |= 0x1;
            if (this.textIds[this.focusIndex] != -1) {
                Game.hintText = Game.getString(this.textIds[this.focusIndex]);
            }
        }
        if ((Game.keysPressed & 0x2) != 0x0) {
            Level.navIndex = this.moveFocus(false);
            this.flags[this.focusIndex] &= ~1;
            this.focusIndex = Level.navIndex;
            this.flags[this.focusIndex] |= 0x1;
            if (this.textIds[this.focusIndex] != -1) {
                Game.hintText = Game.getString(this.textIds[this.focusIndex]);
            }
        }
        if ((Game.keysPressed & 0x100) != 0x0) {
            Game.runScript(this.params[this.focusIndex]);
        }
    }
}
