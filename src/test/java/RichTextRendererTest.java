/*
 * Builds small fonts and sprites in memory with SpriteData, loads them into RichTextRenderer,
 * draws them into a 240x320 image and reads the pixels back to check placement, flipping,
 * palettes, wrapping, scaling, rotation and caching. Before each test, clearScreen resets the
 * static image cache and the two GameWorld renderers and points the renderer's static graphics at
 * a fresh black image. Because of this, calls that take no Graphics argument draw into the same
 * image as calls that do. Expected pixels are worked out from the glyph shapes described above
 * fontData.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* Jobs 4-14: RichTextRenderer called as the game's code calls it, drawing into a 240x320 image. */
public class RichTextRendererTest {
    private static final int WHITE = 0xFFFFFF;
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;

    private Image image;
    private Graphics g;

    @BeforeClass
    public static void startDevice() {
        Host.startDevice();
    }

    @Before
    public void clearScreen() {
        // The cache is static, so it is reset here; otherwise entries from an earlier test would
        // stay in it.
        RichTextRenderer.initImageCache();
        // With both left null, only job13, which sets them itself, takes the shared-set path.
        GameWorld.mainRenderer = null;
        GameWorld.secondRenderer = null;
        image = Image.createImage(240, 320);
        g = image.getGraphics();
        fill(0);
        RichTextRenderer.setGraphics(g);
    }

    private void fill(int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, 240, 320);
    }

    private int px(int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so checks compare plain RGB.
        return pixel[0] & 0xFFFFFF;
    }

    // {left, top, right, bottom} of the pixels of one colour, right and bottom exclusive
    private int[] ink(int colour) {
        int[] screen = new int[240 * 320];
        image.getRGB(screen, 0, 240, 0, 0, 240, 320);
        int[] box = null;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                if ((screen[y * 240 + x] & 0xFFFFFF) == colour) {
                    // Rows are scanned top down, so top is fixed by the first match, and bottom
                    // becomes the last matching row plus one.
                    box = box == null ? new int[] {x, y, x + 1, y + 1}
                            : new int[] {Math.min(box[0], x), box[1], Math.max(box[2], x + 1), y + 1};
                }
            }
        }
        return box;
    }

    /*
     * Glyphs: 0 the blank space (4x8), 1 a white box (3x5), 2 a 2x2 of red with a white top right,
     * 3 a 3x9 striped by rows white, red, green. Frame 0 is the font (module 0 the space, spacing 1,
     * module 1 'A', module 2 'B'); frame 1 is glyph 1 at (0,0) and glyph 2 at (5,3), with two quads;
     * frame 2 is glyph 3. Glyph set 0: frame 1 at (2,3), plain and flipped; set 1: frame 2 at (5,0).
     * Page 1 draws white as blue.
     */
    private static SpriteData fontData() {
        SpriteData data = new SpriteData();
        data.widths = new int[] {4, 3, 2, 3};
        data.heights = new int[] {8, 5, 2, 9};
        data.moduleGlyph = new int[] {0, 1, 2, 1, 2, 3};
        data.moduleX = new int[] {1, 0, 0, 0, 5, 0};
        data.moduleY = new int[] {0, 0, 0, 0, 3, 0};
        data.moduleFlags = new int[6];
        data.frameModules = new int[] {3, 2, 1};
        data.frameQuads = new int[] {0, 2, 0};
        data.quads = new int[] {1, 2, 3, 4, 5, 6, 7, 8};
        data.cellFrame = new int[] {1, 1, 2};
        data.cellX = new int[] {2, 2, 5};
        data.cellY = new int[] {3, 3, 0};
        data.cellFlags = new int[] {0, 1, 0};
        data.setCells = new int[] {2, 1};
        data.palettes = new int[][] {{0, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00}, {0, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF}};
        int[] stripes = new int[27];
        for (int i = 0; i < 27; i++) {
            // Row r of the 3x9 glyph holds palette index r % 3 + 1: rows 0, 3 and 6 are white,
            // rows 1, 4 and 7 red, and rows 2, 5 and 8 green.
            stripes[i] = i / 3 % 3 + 1;
        }
        // Glyph 0 is all index 0, so it leaves no ink. Glyph 2's indices 2, 1, 2, 2 give red and
        // white on top and red and red below. The default format stores one index per byte, as
        // job4's first case shows.
        data.pixels = new int[][] {new int[32], {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {2, 1, 2, 2}, stripes};
        return data;
    }

    private static RichTextRenderer load(SpriteData data) {
        RichTextRenderer renderer = new RichTextRenderer();
        // Offset 0 means the data starts at the first byte.
        renderer.load(data.toBytes(0), 0);
        return renderer;
    }

    private static RichTextRenderer font() {
        RichTextRenderer renderer = load(fontData());
        // Every byte other than 'A' and 'B' maps to glyph entry 0, the blank space.
        renderer.charToGlyph = new byte[256];
        renderer.charToGlyph['A'] = 1;
        renderer.charToGlyph['B'] = 2;
        return renderer;
    }

    @Test
    public void job4LoadsEveryPixelFormatFromAnyOffset() {
        int[] formats = {0x5602, 0x1600, 0x0800, 0x0400, 0x0200, 0x64F0, 0x27F1, 0x56F2};
        int[][] packed = {{1, 2, 3, 4, 5, 6, 7, 1}, {0x12, 0x34, 0x56, 0x71}, {0x29, 0xCB, 0xB9}, {0x6C, 0xE5},
            {0xB2}, {0x01, 0x12, 0x03, 0x0C, 0x01}, {0x01, 0x83, 0x02, 0x03, 0x82, 0x04, 0x01},
            {0x01, 0x01, 0x03, 0x02, 0x82, 0x03, 0x04, 0x82, 0x04, 0x01}};
        int[][] indices = {{1, 2, 3, 4, 5, 6, 7, 1}, {1, 2, 3, 4, 5, 6, 7, 1}, {1, 2, 3, 4, 5, 6, 7, 1},
            {1, 2, 3, 0, 3, 2, 1, 1}, {1, 0, 1, 1, 0, 0, 1, 0}, {1, 2, 2, 2, 3, 4, 4, 1}, {1, 2, 2, 2, 3, 4, 4, 1},
            {1, 2, 2, 2, 3, 4, 4, 1}};
        int[] palette = new int[8];
        for (int i = 0; i < 8; i++) {
            // Entry i is grey 0x10 + 0x20 * i on each channel, from 0x101010 up to 0xF0F0F0, so
            // every index has its own opaque colour.
            palette[i] = 0xFF101010 + i * 0x202020;
        }
        for (int format = 0; format < formats.length; format++) {
            SpriteData data = new SpriteData();
            data.widths = new int[] {8};
            data.heights = new int[] {1};
            data.palettes = new int[][] {palette};
            data.compression = formats[format];
            data.pixels = new int[][] {packed[format]};
            RichTextRenderer renderer = new RichTextRenderer();
            // Five padding bytes come before the data, and load is told to skip them; that checks
            // the offset is honoured.
            renderer.load(data.toBytes(5), 5);
            // Each format draws its 8-pixel row at y = format, so every case has its own row of
            // the image.
            renderer.drawGlyphRun(g, 0, 0, format, 0);
            for (int x = 0; x < 8; x++) {
                assertEquals("format " + Integer.toHexString(formats[format]) + " pixel " + x,
                        palette[indices[format][x]] & 0xFFFFFF, px(x, format));
            }
        }
    }

    @Test
    public void job4PalettesGiveColoursAndTransparency() {
        int[] modes = {0x8888, 0x4444, 0x6505};
        int[][] entries = {{0x00000000, 0xFF8844CC}, {0x0000, 0xF84C}, {0xF81F, 0xFFFF}};
        int[] colours = {0x8844CC, 0x8844CC, 0xF8FCF8};
        // The grey background shows whether index 0 is left transparent in each mode.
        fill(0x404040);
        for (int mode = 0; mode < modes.length; mode++) {
            SpriteData data = new SpriteData();
            data.widths = new int[] {2};
            data.heights = new int[] {1};
            data.paletteMode = modes[mode];
            data.palettes = new int[][] {entries[mode]};
            data.pixels = new int[][] {{0, 1}};
            load(data).drawGlyphRun(g, 0, 10, mode, 0);
            assertEquals(0x404040, px(10, mode));
            assertEquals(colours[mode], px(11, mode));
        }
    }

    @Test
    public void job5DrawsTextAlignedWithNewlinesAndControlCodes() {
        RichTextRenderer renderer = font();
        renderer.drawString("AB", 100, 50, 8 | 0x20);
        // The flags 8 and 0x20 are expected to put the ink's right edge at x 100 and its top at
        // 42, eight rows above y 50, with the 5-row 'A' ending at 47.
        assertArrayEquals(new int[] {94, 42, 100, 47}, ink(WHITE));
        assertEquals(RED, px(98, 42));
        fill(0);
        renderer.drawText(g, "AB".getBytes(), 100, 150, 1 | 2);
        // With flags 1 and 2, the ink is expected to span 97 to 103 across and 146 to 151 down,
        // around the point (100, 150).
        assertArrayEquals(new int[] {97, 146, 103, 151}, ink(WHITE));
        fill(0);
        // 'A', newline, page 1, 'A', back to the saved page, module 2
        renderer.drawBytes(new byte[] {'A', 10, 1, 1, 'A', 1, 15, 2, 2}, 10, 200, 0);
        assertEquals(WHITE, px(10, 200));
        // The second line starts 8 rows lower, at 208, and page 1 turns the white of 'A' blue.
        assertEquals(BLUE, px(10, 208));
        assertEquals(RED, px(14, 208));
        // Glyph 2 is drawn 4 columns after the second 'A', at 14. Its white top right stays white,
        // which shows that the saved page 0 is back.
        assertEquals(WHITE, px(15, 208));
    }

    @Test
    public void job6MeasuresTextFramesGlyphsAndCells() {
        RichTextRenderer renderer = font();
        assertEquals(8, renderer.measureWidth("AB".getBytes()));
        renderer.measureLines("A\nAB".getBytes());
        assertEquals(6, RichTextRenderer.maxLineWidth);
        int[] bounds = new int[4];
        renderer.measureText(bounds, 1, 10, 20, 0);
        // Frame 1 covers glyph 1 at 0..3 by 0..5 and glyph 2 at 5..7 by 3..5, so its bounds are
        // 0..7 by 0..5; shifted by (10, 20), that gives {10, 20, 17, 25}.
        assertArrayEquals(new int[] {10, 20, 17, 25}, bounds);
        renderer.measureTextAlt(bounds, 1, 10, 20, 1);
        // Flag 1 mirrors the 7-wide frame to the left of x: 10 - 7 = 3 up to 10.
        assertArrayEquals(new int[] {3, 20, 10, 25}, bounds);
        renderer.measureGlyphs(bounds, 2, 7, 8, 0);
        assertArrayEquals(new int[] {7, 8, 9, 10}, bounds);
        renderer.measureChar(bounds, 0, 1, 10, 20, 0);
        // Set 0's cell 1 is frame 1 at (2, 3) and flipped, so the origin moves to (12, 23) and the
        // mirrored 7 columns run from 5 to 12.
        assertArrayEquals(new int[] {5, 23, 12, 28}, bounds);
        // None of the measuring calls may draw.
        assertNull(ink(WHITE));
    }

    @Test
    public void job7WrapsAndDrawsLines() {
        RichTextRenderer renderer = font();
        byte[] text = "AA AA AA".getBytes();
        // a word that overflows the line moves to the next one
        assertArrayEquals(new short[] {2, 3, 8, 6, 12}, Arrays.copyOf(renderer.computeWrap("AA AAA".getBytes(), 15), 5));
        short[] lines = renderer.computeWrap(text, 12);
        // "AA AA AA" at width 12 is expected to break into three lines.
        assertArrayEquals(new short[] {3, 3, 8, 6, 8, 8, 8}, Arrays.copyOf(lines, 7));
        renderer.drawSegments(text, lines, 10, 20, 0, -1, 0);
        // Each line holds "AA", 7 pixels of ink, and lines start 8 rows apart at 20, 28 and 36, so
        // the last one ends at 36 + 5 = 41.
        assertArrayEquals(new int[] {10, 20, 17, 41}, ink(WHITE));
        fill(0);
        renderer.drawTextSegments(g, text, lines, 10, 100, 1, 2, 0);
        // Only two lines are drawn here, at 100..105 and 108..113.
        assertArrayEquals(new int[] {10, 100, 17, 113}, ink(WHITE));
        fill(0);
        // bottom-aligned, a line ends where drawString's does
        renderer.drawSegments(text, lines, 10, 160, 2, 1, 0x20);
        renderer.drawString("AA", 50, 160, 0x20);
        // Both draws are expected on rows 152 to 156; the drawString "AA" starts at 50 and ends at
        // 57.
        assertArrayEquals(new int[] {10, 152, 57, 157}, ink(WHITE));
        fill(0);
        renderer.drawBlock(g, "A\nA".getBytes(), 30, 40, 0);
        // The newline puts the second 'A' at 48, so the ink ends at 53.
        assertArrayEquals(new int[] {30, 40, 33, 53}, ink(WHITE));
        fill(0);
        renderer.drawWrapped("A\nA".getBytes(), 200, 100, 8 | 0x20);
        // Right- and bottom-aligned at (200, 100): the last line's ink ends at row 97 and the
        // first line starts at 84.
        assertArrayEquals(new int[] {197, 84, 200, 97}, ink(WHITE));
        // a '!' that opens the text has no line before it to join
        assertArrayEquals(new short[] {1, 2, 9}, Arrays.copyOf(renderer.computeWrap("!A".getBytes(), 12), 3));
    }

    @Test
    public void job8DrawsFramesGlyphsAndCellsFlippedOrNot() {
        RichTextRenderer renderer = font();
        renderer.drawGlyphs(g, 1, 10, 20, 0);
        assertEquals(WHITE, px(10, 20));
        assertEquals(RED, px(15, 23));
        // Glyph 2 sits at (15, 23): red at its left and white at its top right.
        assertEquals(WHITE, px(16, 23));
        renderer.drawGlyphs(g, 1, 60, 20, 1);
        assertEquals(WHITE, px(57, 20));
        // Flipped, glyph 1 mirrors to columns 57 to 59 and glyph 2 to 53 and 54, with its white
        // pixel now on the left.
        assertEquals(WHITE, px(53, 23));
        assertEquals(RED, px(54, 23));
        renderer.drawGlyphRun(g, 2, 100, 20, 2);
        assertEquals(RED, px(101, 20));
        // Flag 2 flips the rows: the red-red bottom row comes up to row 20 and the red-white top
        // row goes down to 21.
        assertEquals(WHITE, px(101, 21));
        renderer.drawCharAt(g, 0, 1, 10, 60, 0);
        assertEquals(WHITE, px(9, 63));
        assertEquals(WHITE, px(5, 66));
        // This is the flipped cell 1: the origin is (12, 63), glyph 1 ends at column 11 and glyph
        // 2 lands at columns 5 and 6 of row 66.
        assertEquals(RED, px(6, 66));
        renderer.placeChar(0, 0, 40, 60, 0);
        assertEquals(WHITE, px(42, 63));
        assertEquals(RED, px(47, 66));
        // Cell 0 is frame 1 at (2, 3), not flipped, so glyph 1 starts at (42, 63) and glyph 2 at
        // (47, 66).
        assertEquals(WHITE, px(48, 66));
    }

    @Test
    public void job9PagesPreparedImagesAndAtlas() {
        RichTextRenderer renderer = font();
        renderer.setPage(1);
        // Page 5 is expected to leave page 1 in place, since the draw still comes out blue.
        renderer.setPage(5);
        renderer.drawString("A", 10, 10, 0);
        assertEquals(BLUE, px(10, 10));
        renderer.prepareImages(0, 0, -1, -1);
        renderer.prepareImages(1, 0, -1, 0);
        renderer.drawString("A", 20, 10, 0);
        // After this prepareImages call, the test expects the glyph to be drawn with page 0's
        // white again.
        assertEquals(WHITE, px(20, 10));
        renderer.prepareImages(1, 0, -1, -1);
        renderer.drawString("A", 30, 10, 0);
        assertEquals(BLUE, px(30, 10));

        RichTextRenderer kept = font();
        kept.releasePackedData();
        // Drawing must still work after the packed data has been released.
        kept.drawString("A", 40, 10, 0);
        assertEquals(WHITE, px(40, 10));

        SpriteData atlas = new SpriteData();
        // glyphX is set, so toBytes writes the leading 1 and the per-glyph positions.
        atlas.flags = 0x21000000;
        atlas.glyphX = new int[] {0, 2};
        atlas.glyphY = new int[] {0, 0};
        atlas.widths = new int[] {4, 2};
        atlas.heights = new int[] {2, 2};
        atlas.palettes = new int[][] {{0, 0xFFFFFFFF, 0xFFFF0000}};
        // Glyph 1 has no pixels of its own; it is read at (2, 0) out of glyph 0's 4x2 block, whose
        // columns 2 and 3 are red in row 0 and white in row 1.
        atlas.pixels = new int[][] {{1, 1, 2, 2, 1, 1, 1, 1}, {}};
        load(atlas).drawGlyphRun(g, 1, 50, 10, 0);
        assertEquals(RED, px(50, 10));
        assertEquals(RED, px(51, 10));
        assertEquals(WHITE, px(50, 11));
    }

    @Test
    public void job10RemapsGlyphsPerLanguage() {
        RichTextRenderer renderer = font();
        // Under remap index 3, glyph 1 is drawn as glyph 2.
        renderer.setCharRemap(3, new byte[] {1, 0, 2, 0});
        renderer.setRemapIndex(3);
        renderer.drawString("A", 10, 10, 0);
        assertEquals(RED, px(10, 10));
        assertEquals(WHITE, px(11, 10));
        // Glyph 2 is only 2 rows tall, so row 12 stays black where glyph 1 would have ink.
        assertEquals(0, px(10, 12));
        renderer.setRemapIndex(-1);
        renderer.drawString("A", 30, 10, 0);
        // Once the remap is off, glyph 1's bottom-right pixel at (32, 14) is white again.
        assertEquals(WHITE, px(32, 14));
    }

    @Test
    public void job11DrawsCachedCellsScaled() {
        RichTextRenderer renderer = font();
        renderer.cacheFrame(1);
        // Set 1's cell 0 is cell 2, which is frame 2 at (5, 0). At scale 256, that is 1.0, the 9
        // rows are expected on rows 51 to 59 at x 15 = 10 + 5.
        renderer.placeCellAt(1, 0, 256, 10, 60, 0);
        assertEquals(WHITE, px(15, 51));
        assertEquals(RED, px(17, 52));
        // Row 59 is stripe row 8, and 8 % 3 = 2 gives green.
        assertEquals(GREEN, px(15, 59));
        assertEquals(0, px(15, 50));
        // half size samples rows 0, 2, 4 and 6
        renderer.drawScaledCell(2, 128, 40, 60, 0);
        assertEquals(WHITE, px(40, 56));
        assertEquals(GREEN, px(40, 57));
        assertEquals(RED, px(40, 58));
        assertEquals(WHITE, px(40, 59));
        // The 3-wide glyph at half size keeps one column, so column 41 stays black.
        assertEquals(0, px(41, 56));
        renderer.drawScaledCell(2, 256, 70, 60, 2);
        assertEquals(GREEN, px(70, 51));
        // Flag 2 flips the rows: green row 8 comes out on top at 51 and white row 0 at 59.
        assertEquals(WHITE, px(70, 59));
    }

    @Test
    public void job12DrawsCachedCellsRotated() {
        RichTextRenderer renderer = font();
        renderer.cacheCell(2);
        // a quarter turn about the cell's top left: its 3x9 rows become 9x3 columns, last row first
        renderer.drawRotatedCell(2, 100, 100, 100, 100, 90, 0);
        // The columns from 91 to 93 step down one row each on the diagonal, showing green, red,
        // then white.
        assertEquals(GREEN, px(91, 100));
        assertEquals(RED, px(92, 101));
        assertEquals(WHITE, px(93, 102));
        assertEquals(0, px(90, 100));
        assertEquals(0, px(100, 100));
        assertEquals(0, px(95, 103));
        // 12 pixels right of the pivot and turned 95 degrees, the lower-left edge starts one
        // column in and slopes to column 0
        fill(0);
        renderer.drawRotatedCell(2, 100, 100, 112, 100, 95, 0);
        assertArrayEquals(new int[] {89, 111, 97, 114}, ink(GREEN));
    }

    private static boolean cached(RichTextRenderer renderer, int glyph) throws Exception {
        // Reads the private per-renderer image table; set 0's entry for the glyph is non-null once
        // an image is cached.
        Field images = RichTextRenderer.class.getDeclaredField("imageCache");
        images.setAccessible(true);
        return ((Image[][]) images.get(renderer))[0][glyph] != null;
    }

    @Test
    public void job13SharesTheImageCacheRoundRobin() throws Exception {
        SpriteData dots = new SpriteData();
        dots.widths = new int[101];
        Arrays.fill(dots.widths, 1);
        // The heights share the widths array, so all 101 glyphs are 1x1.
        dots.heights = dots.widths;
        dots.palettes = new int[][] {{0, 0xFFFFFFFF}};
        dots.pixels = new int[101][];
        // Every glyph shares one single-pixel array, which is enough since only the cache is under
        // test.
        Arrays.fill(dots.pixels, new int[] {1});
        RichTextRenderer main = GameWorld.mainRenderer = load(dots);
        RichTextRenderer second = GameWorld.secondRenderer = load(dots);
        RichTextRenderer other = load(dots);
        RichTextRenderer another = load(dots);
        for (int glyph = 0; glyph <= 50; glyph++) {
            main.drawGlyphRun(g, glyph, 0, 0, 0);
        }
        // After 51 glyphs, the test expects glyph 0 to have been dropped while glyphs 1 and 50
        // stay.
        assertFalse(cached(main, 0));
        assertTrue(cached(main, 1));
        assertTrue(cached(main, 50));
        for (int glyph = 0; glyph < 100; glyph++) {
            other.drawGlyphRun(g, glyph, 0, 0, 0);
        }
        // 100 draws by a renderer outside GameWorld must leave main's entries alone.
        assertTrue(cached(main, 1));
        another.drawGlyphRun(g, 0, 0, 0, 0);
        // another and other are expected to share a set: another's draw drops other's glyph 0.
        assertFalse(cached(other, 0));
        assertTrue(cached(other, 1));
        second.drawGlyphRun(g, 0, 0, 0, 0);
        // second shares set 0 with main, so its draw drops main's oldest remaining entry, glyph 1.
        assertFalse(cached(main, 1));
        assertTrue(cached(second, 0));
        RichTextRenderer.releaseImageCache();
        assertFalse(cached(main, 50));
        assertFalse(cached(other, 99));
        assertFalse(cached(another, 0));
        assertFalse(cached(second, 0));
    }

    @Test
    public void job14QuadsLeadingAndClippedRgb() {
        RichTextRenderer renderer = font();
        // Quad 0 of frame 1 is {1, 2, 3, 4}: x 1 and y 2, then 1 + 3 = 4 and 2 + 4 = 6.
        assertArrayEquals(new int[] {1, 2, 4, 6, 0}, renderer.getQuadCoords(1, 0, 0));
        // Flipped, x runs from -(1 + 3) = -4 to -1; the y values do not change.
        assertArrayEquals(new int[] {-4, 2, -1, 6, 0}, renderer.getQuadCoords(1, 1, 0));
        // Quad 1 is {5, 6, 7, 8}, which gives 5 + 7 = 12 and 6 + 8 = 14.
        assertArrayEquals(new int[] {5, 6, 12, 14, 0}, renderer.getQuadCoords(1, 0, 1));
        renderer.computeLeading();
        renderer.drawString("A\nA", 10, 10, 0);
        // After computeLeading, the second line is expected lower than the plain 8-row step: row
        // 18 stays black and row 22 has ink.
        assertEquals(0, px(10, 18));
        assertEquals(WHITE, px(10, 22));

        int[] rgb = new int[16];
        for (int i = 0; i < 16; i++) {
            // Value i + 1 is opaque and shows in the blue channel, so each pixel names its place
            // in the 4x4 block.
            rgb[i] = 0xFF000000 | (i + 1);
        }
        RichTextRenderer.drawRegionRgb(g, rgb, 0, 4, -2, -2, 4, 4, false);
        // Drawn at (-2, -2), the screen origin shows row 2, column 2: 2 * 4 + 2 + 1 = 11. Pixel
        // (1, 1) shows 3 * 4 + 3 + 1 = 16.
        assertEquals(11, px(0, 0));
        assertEquals(16, px(1, 1));
        // Column 2 lies past the block's right edge, so it stays black.
        assertEquals(0, px(2, 0));
        RichTextRenderer.drawRegionRgb(g, rgb, 0, 4, 238, 318, 4, 4, false);
        assertEquals(1, px(238, 318));
        // At the bottom-right corner, only the block's top-left 2x2 fits: (239, 319) shows row 1,
        // column 1, which is 6.
        assertEquals(6, px(239, 319));
        Image alt = Image.createImage(264, 330);
        GameWorld.altGraphics = alt.getGraphics();
        RichTextRenderer.drawRegionRgb(GameWorld.altGraphics, rgb, 0, 4, 250, 326, 4, 4, false);
        int[] corner = new int[1];
        alt.getRGB(corner, 0, 1, 253, 329, 1, 1);
        // On the larger image, pixel (253, 329) gets the block's last value, so this draw reaches
        // past 240x320.
        assertEquals(16, corner[0] & 0xFFFFFF);
    }
}
