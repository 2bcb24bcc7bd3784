/*
 * Draws upper-cased text from a bitmap font whose glyph pixels come from a PNG image and whose
 * glyph rectangles and vertical offsets come from a matching ".spr" resource. loadFont must run
 * before any drawing, because drawString, measureWidth and wrapText index the glyph arrays it
 * fills. Characters 33 to 94 map to glyph index code minus 33, and every other character only
 * advances by spaceWidth. Multi-line text is newline-separated: drawLines and drawDialog extract
 * one line at a time with getLine. drawDialog also keeps scroll state that scrollUp and scrollDown
 * adjust and that needsInit resets.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public int spaceWidth;
    public int charSpacing;
    public int lineHeight;
    /**
     * Vertical offset added to each glyph's draw position, indexed like the glyph arrays by
     * character code minus 33; loadFont fills it from the frame-module records.
     */
    public short[] yOffsets;
    public Image fontImage;
    /**
     * When true, the next drawDialog call recomputes visibleLines and maxScroll from its text;
     * Level.loadLevel sets it again for level 1.
     */
    public boolean needsInit;
    /**
     * Number of lines drawDialog actually draws, which is smaller than the requested count when
     * the text is shorter than the window.
     */
    public int visibleLines;
    /**
     * Largest allowed scrollPos, the number of lines that do not fit in the window; scrollDown and
     * scrollUp keep scrollPos within 0..maxScroll.
     */
    public int maxScroll;
    public int scrollPos;
    public int glyphCount;
    /**
     * Glyph source rectangles within fontImage, indexed by character code minus 33 and filled by
     * loadFont.
     */
    public short[] glyphX;
    public short[] glyphY;
    public short[] glyphWidths;
    public short[] glyphHeights;

    public BitmapFont() {
        this.glyphCount = 0;
        this.glyphX = null;
        this.glyphY = null;
        this.glyphWidths = null;
        this.glyphHeights = null;
        this.yOffsets = null;
        this.fontImage = null;
        // Advance for any character outside 33..94, including space; lineHeight stays 10 until
        // loadFont replaces it.
        this.spaceWidth = 4;
        this.charSpacing = 0;
        this.lineHeight = 10;
        this.needsInit = true;
        Runtime.getRuntime().gc();
    }

    /**
     * Breaks text at spaces so that no line measures wider than maxWidth, keeping explicit
     * newlines. Break candidates are spaces, the last character and newlines. When the text from
     * lineStart to the candidate is too wide, it emits up to lastBreak, which is just past the
     * previous space. Example with letters 5 wide, space 4, spacing 0 and maxWidth 20: "AB CD EF"
     * overflows at the second space ("AB CD" is 24), so the result is "AB \nCD EF". The trailing
     * space stays on the broken line.
     */
    public final String wrapText(String text, int maxWidth) {
        if (text == "") {
            return text;
        }
        String result = "";
        int lineStart = 0;
        int lastBreak = 0;
        for (int i = 0; i < text.length(); ++i) {
            // indexOf("\n", i) == i is true exactly when the character at i is a newline.
            if (text.charAt(i) == ' ' || i == text.length() - 1 || text.indexOf("\n", i) == i) {
                if (this.measureWidth(text.substring(lineStart, i)) > maxWidth) {
                    result = result + text.substring(lineStart, lastBreak) + "\n";
                    lineStart = lastBreak;
                }
                lastBreak = i + 1;
            }
            // An explicit newline always ends the current line, whatever its width.
            if (text.indexOf("\n", i) == i) {
                result = result + text.substring(lineStart, i) + "\n";
                lineStart = i + 1;
                lastBreak = i + 1;
            }
        }
        // The remainder is appended without a trailing newline.
        if (lineStart < text.length()) {
            result = result + text.substring(lineStart, text.length());
        }
        return result;
    }

    /**
     * The low two bits of anchor shift x left by the full measured width (values 2 and 3) or by
     * half of it (value 1). Example: "HI" with widths 5 and 3 and spacing 1 measures 10, so anchor
     * 1 starts drawing at x-5. When bit 0x4 is clear, glyphs are drawn lineHeight pixels below y.
     */
    public final void drawString(final Graphics graphics, int x, final int y, final String text, final int anchor) {
        if (text == "") {
            return;
        }
        final String upperCase = text.toUpperCase();
        int offset = 0;
        if ((anchor & 0x3) != 0x0) {
            for (int i = 0; i < upperCase.length(); ++i) {
                final int code = upperCase.charAt(i);
                if (code >= 33 && code <= 94) {
                    offset += this.glyphWidths[code - 33] + this.charSpacing;
                }
                else {
                    offset += this.spaceWidth;
                }
            }
            if ((anchor & 0x3) == 0x1) {
                offset /= 2;
            }
        }
        x -= offset;
        int drawY = y;
        // Bit 0x4 set keeps y as given; clear moves the text down by lineHeight.
        if ((anchor & 0x4) == 0x0) {
            drawY += this.lineHeight;
        }
        for (int j = 0; j < upperCase.length(); ++j) {
            final int code = upperCase.charAt(j);
            if (code >= 33 && code <= 94) {
                // If drawing a glyph throws, the glyph is skipped, and x does not advance for it
                // because the advance follows drawRegion inside the try.
                try {
                    graphics.drawRegion(this.fontImage, this.glyphX[code - 33], this.glyphY[code - 33], this.glyphWidths[code - 33], this.glyphHeights[code - 33], 0, x, drawY + this.yOffsets[code - 33], 0);
                    x += this.glyphWidths[code - 33] + this.charSpacing;
                }
                catch (Exception ex) { }
            }
            else {
                x += this.spaceWidth;
            }
        }
    }

    /**
     * Lines are placed a fixed 8 pixels apart, independent of lineHeight. Each line is located by
     * rescanning the text from its start with getLine.
     */
    public final void drawLines(final String text, final int x, final int y, final Graphics graphics, final int lineCount, final int anchor) {
        for (int i = 0; i < lineCount; ++i) {
            this.drawString(graphics, x, y + i * 8, getLine(text, i), anchor);
        }
    }

    /**
     * Returns the zero-based line number `line` of newline-separated text. For lines after the
     * first, start moves one past each newline in turn; when no newline follows, the line runs to
     * the end of the text.
     */
    private static String getLine(final String text, final int line) {
        if (line == 0) {
            final int index = text.indexOf("\n");
            if (index == -1) {
                return text;
            }
            return text.substring(0, index);
        }
        int start = text.indexOf("\n");
        int indexOf = start;
        for (int i = 0; i < line; ++i) {
            start = indexOf + 1;
            indexOf = text.indexOf("\n", start);
        }
        if (indexOf == -1) {
            indexOf = text.length();
        }
        return text.substring(start, indexOf);
    }

    /**
     * Uses the given image, or loads "/font<fontIndex>.png" when it is null. It then parses
     * "/font<fontIndex>.spr" as follows: a version byte that must be 1, a discarded 16-bit field,
     * a flags field, the module count and one x, y, width, height record per module, then
     * frame-module records, of which only one field per record is kept as the glyph y offset. A
     * missing file or wrong version returns early, leaving the glyph arrays unset.
     */
    final void loadFont(final int fontIndex, final Image fontImage) {
        if (fontImage == null) {
            try {
                this.fontImage = Image.createImage("/font" + fontIndex + ".png");
            }
            catch (Exception ex) {}
        }
        else {
            this.fontImage = fontImage;
        }
        InputStream resourceAsStream;
        try {
            // A missing resource is reported through the catch below, which returns with no glyph
            // data.
            if ((resourceAsStream = this.getClass().getResourceAsStream("/font" + fontIndex + ".spr")) == null) {
                System.err.println("fisier=" + fontIndex + ".spr");
                throw new Exception("File Does Not Exist");
            }
        }
        catch (Exception ex2) {
            System.err.println("CSpriteManager::loadRefFrames\n" + ex2);
            return;
        }
        // Values are read little-endian through StreamReader.
        final byte version = StreamReader.readByte(resourceAsStream);
        if (version != 1) {
            System.err.println("CSpriteManager::load() -> wrong file version\nAccepts version 1 but version is:" + version);
            return;
        }
        StreamReader.readUShort(resourceAsStream);
        final int fileFlags = StreamReader.readUShort(resourceAsStream);
        // Flag bit 0x1 makes each module field 16 bits; otherwise each field is one unsigned byte.
        final boolean wideModules = (fileFlags & 0x1) != 0x0;
        this.glyphCount = StreamReader.readUShort(resourceAsStream);
        System.err.println("modules=" + this.glyphCount);
        this.glyphX = new short[this.glyphCount];
        this.glyphY = new short[this.glyphCount];
        this.glyphWidths = new short[this.glyphCount];
        this.glyphHeights = new short[this.glyphCount];
        for (int i = 0; i < this.glyphCount; ++i) {
            if (wideModules) {
                this.glyphX[i] = (short)StreamReader.readUShort(resourceAsStream);
                this.glyphY[i] = (short)StreamReader.readUShort(resourceAsStream);
                this.glyphWidths[i] = (short)StreamReader.readUShort(resourceAsStream);
                this.glyphHeights[i] = (short)StreamReader.readUShort(resourceAsStream);
            }
            else {
                this.glyphX[i] = StreamReader.readUByte(resourceAsStream);
                this.glyphY[i] = StreamReader.readUByte(resourceAsStream);
                this.glyphWidths[i] = StreamReader.readUByte(resourceAsStream);
                this.glyphHeights[i] = StreamReader.readUByte(resourceAsStream);
            }
        }
        final int frameModuleCount = StreamReader.readUShort(resourceAsStream);
        System.err.println("fmodules=" + frameModuleCount);
        this.yOffsets = new short[frameModuleCount];
        for (int j = 0; j < frameModuleCount; ++j) {
            // The first field of each frame-module record is read and discarded; flag bit 0x2
            // selects its width.
            if ((fileFlags & 0x2) != 0x0) {
                StreamReader.readUShort(resourceAsStream);
            }
            else {
                StreamReader.readUByte(resourceAsStream);
            }
            // Flag bit 0x4 selects 16-bit fields. The first field is discarded and the second is
            // kept as the y offset, signed in both cases: a 16-bit value wraps when cast to short,
            // and the byte form is read signed.
            if ((fileFlags & 0x4) != 0x0) {
                StreamReader.readUShort(resourceAsStream);
                this.yOffsets[j] = (short)StreamReader.readUShort(resourceAsStream);
            }
            else {
                StreamReader.readByte(resourceAsStream);
                this.yOffsets[j] = StreamReader.readByte(resourceAsStream);
            }
        }
        try {
            StreamReader.closeStream(fontIndex);
        }
        catch (Exception ex3) {}
        // Glyph 32 is character code 65 ('A'), so line height becomes the height of 'A'. This
        // requires at least 33 modules in the file.
        this.lineHeight = this.glyphHeights[32];
    }

    public final void scrollDown() {
        ++this.scrollPos;
        if (this.scrollPos > this.maxScroll) {
            this.scrollPos = this.maxScroll;
        }
    }

    public final void scrollUp() {
        --this.scrollPos;
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        }
    }

    /**
     * Draws a rounded box with a title, a clipped scrolling text body, an optional scrollbar, an
     * "OK" label and a speaker icon. The box is sized from the visibleLines parameter, while the
     * loop draws only this.visibleLines lines, so short text leaves empty space rather than
     * shrinking the box. Each line is 8 pixels high.
     */
    public final void drawDialog(final Graphics graphics, final int x, final int y, final int width, final int visibleLines, final String title, final String text) {
        if (this.needsInit) {
            this.visibleLines = visibleLines;
            this.scrollPos = 0;
            // Example: 4 lines of text in a 6-line window gives maxScroll -2, so visibleLines
            // becomes 4 and maxScroll becomes 0.
            this.maxScroll = countLines(text) - visibleLines;
            if (this.maxScroll <= 0) {
                this.visibleLines = this.maxScroll + visibleLines;
                this.maxScroll = 0;
            }
            this.needsInit = false;
        }
        graphics.setColor(15589301);
        graphics.fillRoundRect(x, y, width, visibleLines * 8 + 30, 18, 18);
        graphics.setColor(14535574);
        graphics.fillRect(x + 2, y + 15, width - 4, visibleLines * 8 + 2);
        graphics.setColor(13146117);
        graphics.drawLine(x + 2, y + 15, x + width - 2, y + 15);
        graphics.drawLine(x + 2, y + 17 + visibleLines * 8, x + width - 2, y + 17 + visibleLines * 8);
        // The clip limits text to the body strip between the two divider lines.
        graphics.setClip(x + 2, y + 15, width - 4, visibleLines * 8 + 2);
        for (int i = 0; i < this.visibleLines; ++i) {
            this.drawString(graphics, x + 3, y + 16 + i * 8, getLine(text, i + this.scrollPos), 0);
        }
        // The thumb height and offset split the body height into maxScroll+1 positions. Example: 6
        // lines with maxScroll 2 give a thumb 16 pixels high, placed 17 pixels down at scrollPos
        // 1.
        final int thumbHeight = visibleLines * 8 / (this.maxScroll + 1);
        final int thumbOffset = this.scrollPos * (visibleLines * 8) / (this.maxScroll + 1) + 1;
        // The clip is reset to a fixed 176x208 area before the scrollbar, title and label are
        // drawn.
        graphics.setClip(0, 0, 176, 208);
        if (this.maxScroll > 0) {
            graphics.setColor(13146117);
            graphics.fillRect(x + width - 6, y + 15, 4, visibleLines * 8 + 2);
            graphics.setColor(15589301);
            graphics.fillRect(x + width - 5, y + 16 + thumbOffset, 2, thumbHeight);
        }
        this.drawString(graphics, x + width / 2, y + 3, title, 1);
        this.drawString(graphics, x + width - 14, y + visibleLines * 8 + 20, "OK", 0);
        try {
            // A queue kind of -2 means no icon. Kinds up to 3 draw from the character sheet,
            // others from the item sheet; any failure here only drops the icon.
            if (Game.messageSpeakers[Game.messageIndex] == -2) {
                return;
            }
            if (Game.messageSpeakers[Game.messageIndex] <= 3) {
                Game.hudIcons[Game.messageSpeakers[Game.messageIndex]].setPosition(x + 10, y + 7);
                Game.hudIcons[Game.messageSpeakers[Game.messageIndex]].draw(graphics, Game.charSheet);
            }
            else {
                Game.hudIcons[Game.messageSpeakers[Game.messageIndex]].setPosition(x + 10, y + 7);
                Game.hudIcons[Game.messageSpeakers[Game.messageIndex]].draw(graphics, Game.instance.itemSheet);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Uses the same advance rule as drawString, so the width includes charSpacing after the last
     * glyph. Wrapping measurements therefore match drawn positions.
     */
    private int measureWidth(final String text) {
        if (text == "") {
            return 0;
        }
        final String upperCase = text.toUpperCase();
        int width = 0;
        for (int i = 0; i < upperCase.length(); ++i) {
            final int code = upperCase.charAt(i);
            if (code >= 33 && code <= 94) {
                width += this.glyphWidths[code - 33] + this.charSpacing;
            }
            else {
                width += this.spaceWidth;
            }
        }
        return width;
    }

    /**
     * Counts newlines plus one, so text without a newline counts as one line.
     */
    public static int countLines(final String text) {
        int lines = 1;
        for (int indexOf = text.indexOf("\n"); indexOf >= 0; indexOf = text.indexOf("\n", indexOf + 1)) {
            ++lines;
        }
        return lines;
    }
}
