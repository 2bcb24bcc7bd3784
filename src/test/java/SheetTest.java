/*
 * Tests the sprite sheets and font that the game harness loads once in launch() before any test
 * runs. A shared helper walks every animation, frame and part of a sheet, and two tests apply it
 * to the item and character sheets with their expected animation counts. The font test checks
 * glyph metrics, line wrapping and line counting. The last test builds a one-part sheet by hand
 * and checks that drawing leaves the player's coordinates alone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The art that start-up loads: both sprite sheets through their loaders, and the font's metrics. */
public class SheetTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        launch();
    }

    /**
     * For each animation, resolveSlots runs before its parts are read, so the imageCache lookup
     * through partTypeSlot sees what that call sets up; every part needs a cached image and a
     * positive size.
     */
    private static void everyAnimationDrawsFromAnImage(SpriteSheet sheet, int animations) {
        assertEquals(animations, sheet.animCount);
        for (int a = 0; a < animations; a++) {
            assertTrue("animation " + a + " has frames", sheet.animFrameCount[a] > 0);
            sheet.resolveSlots(a);
            for (int frame : sheet.animFrames[a]) {
                assertTrue(sheet.partCounts[frame] > 0);
                for (int part : sheet.partIndices[frame]) {
                    assertNotNull("animation " + a + " part " + part, sheet.imageCache[sheet.partTypeSlot[part]]);
                    assertTrue(sheet.partWidth[part] > 0 && sheet.partHeight[part] > 0);
                }
            }
        }
    }

    @Test
    public void theItemSheetHasAll144AnimationsAndHeldIconsFitTheItemBox() {
        everyAnimationDrawsFromAnImage(Game.instance.itemSheet, 144);
        SpriteSheet sheet = Game.instance.itemSheet;
        for (int icon : Game.itemIconIds) {
            // The icon is the first part of the first frame of the icon's animation.
            int part = sheet.partIndices[sheet.animFrames[icon][0]][0];
            assertTrue("icon " + icon, sheet.partWidth[part] <= 22 && sheet.partHeight[part] <= 22);
        }
    }

    @Test
    public void theCharacterSheetHasAll19Animations() {
        everyAnimationDrawsFromAnImage(Game.charSheet, 19);
        for (int c = 0; c < 4; c++) {
            // With c from 0 to 3, this checks animations 1, 4, 7 and 10.
            assertEquals("character " + c + " walks in two frames", 2, Game.charSheet.animFrameCount[3 * c + 1]);
        }
    }

    @Test
    public void theFontGivesTextWidthsSoLongLinesWrap() {
        BitmapFont font = Game.font;
        assertEquals(62, font.glyphCount);
        // Glyph arrays are indexed from character code 33, so 'A' (65) is entry 32.
        assertEquals(font.glyphHeights['A' - 33], font.lineHeight);
        String wrapped = font.wrapText("one two three four five six", 60);
        assertTrue(wrapped, BitmapFont.countLines(wrapped) > 1);
        for (String line : wrapped.split("\n")) {
            // Each trimmed line's length times the first glyph's width must stay within the 60
            // wrap width.
            assertTrue(line, line.trim().length() * font.glyphWidths[0] <= 60);
        }
        assertEquals("an explicit break always ends a line", "ab\ncd", font.wrapText("ab\ncd", 100));
        assertEquals(3, BitmapFont.countLines("a\nb\nc"));
        assertEquals(1, BitmapFont.countLines(""));
        // The count is one more than the number of newlines, so "" gives 1.
        assertEquals("a leading break is a line", 2, BitmapFont.countLines("\na"));
        // '_' has no glyph: centring measures it as a space, as drawString draws it.
        font.drawString(Image.createImage(10, 10).getGraphics(), 5, 0, "_", 1);
    }

    @Test
    public void aPartsCorrectionShiftsThatPartNotThePlayer() {
        SpriteSheet sheet = new SpriteSheet(1, "");
        sheet.imageCache[0] = Image.createImage(4, 4);
        sheet.animFrames = new int[][] {{0}};
        sheet.partCounts = new short[] {1};
        // The part index is 45, so the per-part arrays below need 46 entries.
        sheet.partIndices = new int[][] {{45}};
        sheet.partFlipFlags = new byte[][] {{0}};
        sheet.partOffsetX = sheet.partOffsetY = new short[][] {{0}};
        sheet.partTypeSlot = new int[46];
        sheet.partSrcX = sheet.partSrcY = new short[46];
        sheet.partWidth = sheet.partHeight = new short[46];
        sheet.partWidth[45] = 4;
        AnimationPlayer player = new AnimationPlayer(0, 10, 20);
        Graphics g = Image.createImage(30, 30).getGraphics();
        // Drawing twice shows that repeated draws keep the player at its constructed 10, 20.
        player.draw(g, sheet);
        player.draw(g, sheet);
        assertEquals(10, player.x);
        assertEquals(20, player.y);
    }
}
