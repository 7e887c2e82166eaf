/*
 * Builds, in memory, the byte layout that RichTextRenderer.load reads from a given offset, so that
 * tests can describe glyphs, modules, frames, quads, cells, palettes and packed pixels as plain
 * int arrays. Every field starts empty apart from the flags, the palette mode and the format, so a
 * test fills in only the tables it uses. toBytes writes the tables in a fixed order, with each
 * count written before its entries.
 */
import java.io.ByteArrayOutputStream;

/* Writes sprite data in the layout that RichTextRenderer.load reads. */
final class SpriteData {
    int[] glyphX;
    int[] glyphY;
    int[] widths = {};
    int[] heights = {};
    int[] moduleGlyph = {};
    int[] moduleX = {};
    int[] moduleY = {};
    int[] moduleFlags = {};
    int[] frameModules = {};
    int[] frameQuads = {};
    int[] quads = {};
    int[] cellFrame = {};
    int[] cellX = {};
    int[] cellY = {};
    int[] cellFlags = {};
    int[] setCells = {};
    int flags = 0x1000000;
    int paletteMode = 0x8888;
    int[][] palettes = {};
    int compression = 0x5602;
    // each glyph's packed pixel bytes
    int[][] pixels = {};

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Each value keeps only its low 8 bits, as ByteArrayOutputStream.write does.
     */
    private void bytes(int... values) {
        for (int value : values) {
            out.write(value);
        }
    }

    private void shorts(int... values) {
        for (int value : values) {
            // Little-endian: 0x1234 is written as 0x34 and then 0x12.
            bytes(value, value >> 8);
        }
    }

    // The data, behind offset bytes that are not part of it.
    byte[] toBytes(int offset) {
        // The buffer is reset, so each call returns only its own bytes.
        out.reset();
        for (int i = 0; i < offset; i++) {
            bytes(0x7F);
        }
        // A leading 1 marks that glyph positions follow, as in job9's atlas; 0 means they are left
        // out.
        bytes(glyphX == null ? 0 : 1);
        shorts(widths.length);
        if (glyphX != null) {
            shorts(glyphX);
            shorts(glyphY);
        }
        bytes(widths);
        bytes(heights);
        shorts(moduleGlyph.length);
        bytes(moduleGlyph);
        shorts(moduleX);
        shorts(moduleY);
        bytes(moduleFlags);
        shorts(frameModules.length);
        for (int frame = 0; frame < frameModules.length; frame++) {
            bytes(frameModules[frame], frameQuads[frame]);
        }
        // The quads array is flat, four values per quad, so its length divided by 4 is the quad
        // count.
        shorts(quads.length / 4);
        shorts(quads);
        shorts(cellFrame.length);
        bytes(cellFrame);
        // One zero byte for each cell.
        bytes(new int[cellFrame.length]);
        bytes(cellX);
        bytes(cellY);
        bytes(cellFlags);
        shorts(setCells.length);
        bytes(setCells);
        shorts(0);
        // The 32-bit flags go as two shorts, low half first: the default 0x1000000 is written as
        // 0x0000 and then 0x0100.
        shorts(flags, flags >> 16);
        shorts(paletteMode);
        // The palette count and the entry count of the first palette come first, and every palette
        // is expected to have that many entries.
        bytes(palettes.length, palettes[0].length);
        for (int[] palette : palettes) {
            for (int colour : palette) {
                // Mode 0x8888 entries are written as 32 bits in two shorts; every other mode
                // writes only the low 16 bits.
                if (paletteMode == 0x8888) {
                    shorts(colour, colour >> 16);
                } else {
                    shorts(colour);
                }
            }
        }
        shorts(compression);
        for (int[] glyph : pixels) {
            // Each glyph's pixel bytes come after their own length.
            shorts(glyph.length);
            bytes(glyph);
        }
        return out.toByteArray();
    }
}
