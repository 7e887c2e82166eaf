import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Sprite and bitmap font renderer. Loads packed sprite data (glyphs, frames, glyph sets,
 * palettes and compressed pixels) and draws glyphs, frames and text to the current graphics context.
 */
final class RichTextRenderer {
    /**
     * Static draw target shared by all instances; the draw wrappers set it, and renderGlyph,
     * drawScaledCell and drawRotatedCell read it, so it must be set before any drawing path runs.
     */
    private static Graphics graphics;
    // maps the 3 flip/rotate flag bits to drawRegion transforms
    private static int[] flipTransforms = {0, 2, 1, 3, 5, 7, 4, 6};
    // false makes decodePixels output raw palette indices instead of colours
    private static boolean decodeColours = true;
    /**
     * Written by measureLines as the widest line in pixels, less one trailing character spacing;
     * drawBytes uses it for right and centre alignment, and measureWidth returns it plus 2.
     */
    static int maxLineWidth;
    /**
     * Height of the last measured text: glyph 0's height plus one line stride for each newline,
     * used by drawBytes for bottom and middle alignment.
     */
    private static int lineHeight;

    // character-to-frame mapping (charToGlyph[charCode] = frame module index)
    byte[] charToGlyph;
    /**
     * Extra pixels between lines; added to glyph 0's height it gives the line stride used by every
     * multi-line method here.
     */
    private int leading = 0;
    /**
     * Shared result of computeWrap, overwritten on each call: slot 0 holds the count and the rest
     * hold end/width pairs, so it has room for 49 lines.
     */
    private static short[] breakLines = new short[100];
    /**
     * When rangeStart and rangeEnd are both at least 0, drawBytes and measureLines only process
     * text[rangeStart..rangeEnd); drawSegments and drawWrapped set them for each line and put -1
     * back afterwards.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Page that drawing returns to when it ends and when a text control byte 1 carries the value
     * 15.
     */
    private int savedPage;
    /**
     * drawBytes reads this and then sets it to true; drawSegments clears it before each line so
     * drawBytes neither saves nor restores the page, letting page switches carry on to the next
     * line.
     */
    private boolean restorePageAfterDraw;
    /**
     * Shared scratch of 250 x 250 ints used by decodePixels, drawScaledCell and drawRotatedCell;
     * its content is valid only until the next of these calls.
     */
    static int[] pixelBuffer = new int[62500];

    // font atlas parallel arrays (indexed by glyph)
    private int glyphCount;
    /**
     * Source positions of each glyph inside the page's atlas image, used only when formatFlags bit
     * 0x20000000 is set; they are allocated only when the header flag byte equals 1.
     */
    private short[] glyphX;
    private short[] glyphY;
    /**
     * Read as unsigned (& 0xff); a glyph with width or height 0 is neither drawn nor counted in
     * any bounds.
     */
    private byte[] glyphWidth;
    // height of each glyph in pixels
    byte[] glyphHeight;

    // frame definitions (a frame is a list of modules)
    private int frameCount;
    /**
     * Unsigned module count for each frame; drawGlyphSequence draws that many modules starting at
     * frameStart.
     */
    private byte[] frameModuleCount;
    /**
     * Prefix sums of frameModuleCount, so frame f's modules sit at frameStart[f] .. frameStart[f]
     * + count - 1 in the module arrays.
     */
    short[] frameStart;
    /**
     * Only needed to split coordTable while loading; load sets it to null afterwards.
     */
    private byte[] frameQuadCount;
    private short[] coordTable;
    /**
     * Each quad table keeps four values per frame at index frame << 2 (x, y, width, height); a
     * frame's first quad goes to the normal table, then mirrored, rotated and flipped in that
     * order.
     */
    private short[] quadCoordsNormal;
    private short[] quadCoordsRotated;
    private short[] quadCoordsFlipped;
    private short[] quadCoordsMirrored;

    // cached frame bitmaps (palette indices) and their bounds
    byte[][] glyphPixels;
    /**
     * For each frame cached by cacheCell: bitmap width, height and the x and y origin of its
     * bounding box.
     */
    short[][] glyphBounds;

    // frame modules
    byte[] glyphIndex;
    /**
     * Per-module x offset from the frame origin; in text, entry 0 also serves as the spacing added
     * after every character and space.
     */
    private short[] charOffsetX;
    private short[] charOffsetY;
    /**
     * Per-module flags: the low bits are XORed into the flip flags, 0x04 swaps width and height,
     * 0x10 makes the module a nested frame, and 0xC0 holds bits 8-9 of the glyph number.
     */
    byte[] charFlags;

    // glyph sets
    private byte[] glyphSetSizes;
    /**
     * Prefix sums of glyphSetSizes; cell n of set s is found at glyphSetStart[s] + n in all cell
     * arrays.
     */
    short[] glyphSetStart;
    /**
     * Low 8 bits of each cell's frame number; bits 6-7 of cellFlags supply bits 8-9, and the low 4
     * bits of cellFlags are flip flags.
     */
    byte[] cellIndex;
    private byte[] cellWidth;
    byte[] cellOffsetX;
    byte[] cellOffsetY;
    byte[] cellFlags;

    // glyph remapping for language switching
    private short[][] charRemap;
    /**
     * Which charRemap table renderGlyph applies; -1, the value load sets, turns remapping off.
     */
    private int remapIndex;
    /**
     * Bit 0x1000000 marks palettes and packed pixels as present and enables image caching; bit
     * 0x20000000 makes each page draw from one atlas image.
     */
    private int formatFlags;
    /**
     * A second copy of every palette entry, filled in the same loop as pagePalettes.
     */
    private int[][] pagePaletteBackup;
    /**
     * Palette pages chosen by currentPage; 17 slots are allocated but only the first pageCount are
     * filled, and the others stay null.
     */
    private int[][] pagePalettes;
    int pageCount;
    private int paletteSize;
    /**
     * Palette page used by decodePixels, the image cache row and the scaled and rotated draws.
     */
    private int currentPage;

    /**
     * True once any loaded palette entry is not fully opaque; passed as the alpha flag when
     * renderGlyph creates images and when the scaled cell is drawn.
     */
    private boolean hasTransparency;
    private short compressionType;
    /**
     * Used only by compression type 0x64F0: indexMask selects the palette-index bits of a byte and
     * indexShift moves the run length down to bit 0.
     */
    private int indexMask;
    private int indexShift;

    /**
     * The packed pixel data of all glyphs, with their 2-byte size prefixes removed; packedOffsets
     * holds each glyph's start.
     */
    byte[] packedPixels;
    private int[] packedOffsets;
    /**
     * Images per [page][glyph]; filled by prepareImages or on demand by renderGlyph, and in atlas
     * mode only [page][0] is used.
     */
    private Image[][] imageCache;

    /**
     * 0 draws and 1 only grows the static bounds; the measure methods set it to 1 and put 0 back
     * afterwards.
     */
    static int renderMode = 0;
    /**
     * Bounding box grown by renderGlyph in mode 1; the measure methods preset these to extreme
     * values and copy them out afterwards.
     */
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int spareCounter = 0;

    // shared image cache: set 0 for the main renderers, set 1 for all others
    private static final int[] cacheSize = {50, 100};
    /**
     * For each set and slot, the renderer whose imageCache holds the image; together with
     * cachePage and cacheRef it lets an eviction null that exact entry, even in another renderer.
     */
    private static RichTextRenderer[][] cacheOwners = new RichTextRenderer[2][];
    private static int[][] cacheRef = new int[2][];
    private static int[][] cachePage = new int[2][];
    /**
     * Next slot to overwrite in each set; it wraps to 0 at cacheSize.
     */
    private static int[] cacheCursor = {0, 0};

    /**
     * Reads sections in a fixed order starting at pos: glyph sizes, frame modules, frames, quads,
     * glyph-set cells, glyph sets, format flags, then palettes and packed pixels when the flags
     * ask for them. All multi-byte values are little-endian, and a section whose count is 0 leaves
     * its arrays null.
     */
    final void load(byte[] data, int pos) {
        // Font Atlas
        // The three header bytes (cell-data flag, then a 16-bit glyph count) are read at pos.
        byte hasGlyphPositions = data[pos++];
        byte maxQuadCount = 0;
        // Low byte first: the bytes 0x2C then 0x01 give 300.
        glyphCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
        if (glyphCount > 0) {
            if (hasGlyphPositions == 1) {
                glyphX = new short[glyphCount];
                glyphY = new short[glyphCount];
                // All x positions are stored as one run, followed by all y positions as a second
                // run.
                for (int count = 0; count < glyphCount; count++) {
                    glyphX[count] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }
                for (int count = 0; count < glyphCount; count++) {
                    glyphY[count] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }
            }

            glyphWidth = new byte[glyphCount];
            glyphHeight = new byte[glyphCount];
            System.arraycopy(data, pos, glyphWidth, 0, glyphCount);
            pos += glyphCount;
            System.arraycopy(data, pos, glyphHeight, 0, glyphCount);
            pos += glyphCount;
        }

        // frame modules
        int moduleCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
        if (moduleCount > 0) {
            glyphIndex = new byte[moduleCount];
            charOffsetX = new short[moduleCount];
            charOffsetY = new short[moduleCount];
            charFlags = new byte[moduleCount];
            // Module data is stored as separate runs: glyph indices, 16-bit x offsets, 16-bit y
            // offsets, then flags.
            System.arraycopy(data, pos, glyphIndex, 0, moduleCount);
            pos += moduleCount;
            for (int count = 0; count < moduleCount; count++) {
                charOffsetX[count] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            }
            for (int count = 0; count < moduleCount; count++) {
                charOffsetY[count] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            }
            System.arraycopy(data, pos, charFlags, 0, moduleCount);
            pos += moduleCount;
        }

        // frames
        int cellCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
        frameCount = cellCount;
        if (cellCount > 0) {
            frameModuleCount = new byte[cellCount];
            frameStart = new short[cellCount];
            frameQuadCount = new byte[cellCount];
            // Running start of each frame's modules; module counts 3, 2 and 4 give starts 0, 3 and
            // 5.
            short runningCharCount = 0;
            for (int count = 0; count < cellCount; count++) {
                frameModuleCount[count] = data[pos++];
                frameQuadCount[count] = data[pos++];

                // The largest quad count of any frame decides how many of the four quad tables are
                // allocated; the comparison is on signed bytes.
                if (frameQuadCount[count] > maxQuadCount) {
                    maxQuadCount = frameQuadCount[count];
                }

                frameStart[count] = runningCharCount;
                runningCharCount += frameModuleCount[count] & 0xFF;
            }
        }

        // Fetch all quads referenced by the frames
        coordTable = new short[((short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8))) << 2];
        for (int count = 0; count < coordTable.length; count++) {
            coordTable[count] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        }

        // Divide quads into separate tables, one per quad slot of a frame
        if (coordTable != null) {
            // source walks coordTable in order because each frame's quads are stored one after
            // another; a frame with 2 quads uses 8 values, the first four going to the normal
            // table and the next four to the mirrored one.
            int source = 0;
            if (maxQuadCount > 0) {
                quadCoordsNormal = new short[frameCount << 2];
            }
            if (maxQuadCount > 1) {
                quadCoordsMirrored = new short[frameCount << 2];
            }
            if (maxQuadCount > 2) {
                quadCoordsRotated = new short[frameCount << 2];
            }
            if (maxQuadCount > 3) {
                quadCoordsFlipped = new short[frameCount << 2];
            }
            for (int frame = 0; frame < frameCount; frame++) {
                byte quadCount = frameQuadCount[frame];
                if (quadCount > 0) {
                    System.arraycopy(coordTable, source, quadCoordsNormal, frame << 2, 4);
                    source += 4;
                }
                if (quadCount > 1) {
                    System.arraycopy(coordTable, source, quadCoordsMirrored, frame << 2, 4);
                    source += 4;
                }
                if (quadCount > 2) {
                    System.arraycopy(coordTable, source, quadCoordsRotated, frame << 2, 4);
                    source += 4;
                }
                if (quadCount > 3) {
                    System.arraycopy(coordTable, source, quadCoordsFlipped, frame << 2, 4);
                    source += 4;
                }
            }
            // The combined table and quad counts are dropped once split, so later code only sees
            // the per-slot tables.
            coordTable = null;
            frameQuadCount = null;
        }

        // Glyph set cells
        cellCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
        if (cellCount > 0) {
            cellIndex = new byte[cellCount];
            cellWidth = new byte[cellCount];
            cellOffsetX = new byte[cellCount];
            cellOffsetY = new byte[cellCount];
            cellFlags = new byte[cellCount];
            System.arraycopy(data, pos, cellIndex, 0, cellCount);
            pos += cellCount;
            System.arraycopy(data, pos, cellWidth, 0, cellCount);
            pos += cellCount;
            System.arraycopy(data, pos, cellOffsetX, 0, cellCount);
            pos += cellCount;
            System.arraycopy(data, pos, cellOffsetY, 0, cellCount);
            pos += cellCount;
            System.arraycopy(data, pos, cellFlags, 0, cellCount);
            pos += cellCount;
        }

        // Glyph Set Definition
        cellCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
        if (cellCount > 0) {
            glyphSetSizes = new byte[cellCount];
            glyphSetStart = new short[cellCount];
            System.arraycopy(data, pos, glyphSetSizes, 0, cellCount);
            pos += cellCount;
            short runningCharCount = 0;
            for (int j = 0; j < cellCount; j++) {
                glyphSetStart[j] = runningCharCount;
                runningCharCount += glyphSetSizes[j] & 0xFF;
            }
        }

        // Two header bytes here are skipped without being read.
        pos++;
        pos++;

        formatFlags = (data[pos++] & 0xFF) |
                     ((data[pos++] & 0xFF) << 8) |
                     ((data[pos++] & 0xFF) << 16) |
                     ((data[pos++] & 0xFF) << 24);
        if ((formatFlags & 0x1000000) != 0) {
            // Selects the entry format of every palette page; any value other than the three below
            // reads no entry bytes and leaves the pages filled with zeros.
            short paletteMode = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            pageCount = data[pos++] & 0xFF;
            paletteSize = data[pos++] & 0xFF;

            // The count is stored in one byte, so 0 stands for 256 entries.
            if (paletteSize == 0) {
                paletteSize = 0x100;
            }
            pagePalettes = new int[17][];
            pagePaletteBackup = new int[17][];

            for (int page = 0; page < pageCount; page++) {
                pagePalettes[page] = new int[paletteSize];
                pagePaletteBackup[page] = new int[paletteSize];

                if (paletteMode == -30584) {
                    // 32-bit ARGB entries
                    for (int reference = 0; reference < paletteSize; reference++) {
                        int color = (data[pos++] & 0xFF) |
                                    ((data[pos++] & 0xFF) << 8) |
                                    ((data[pos++] & 0xFF) << 16) |
                                    ((data[pos++] & 0xFF) << 24);
                        // One entry with alpha below 0xFF is enough to set hasTransparency for the
                        // whole renderer.
                        if ((color & 0xFF000000) != 0xFF000000) {
                            hasTransparency = true;
                        }
                        pagePalettes[page][reference] = color;
                        pagePaletteBackup[page][reference] = color;
                    }
                } else if (paletteMode == 0x4444) {
                    // 16-bit ARGB4444 entries
                    for (int reference = 0; reference < paletteSize; reference++) {
                        int packed = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                        if ((packed & 0xF000) != 0xF000) {
                            hasTransparency = true;
                        }
                        // Each 4-bit channel is copied into both nibbles of its byte, so packed
                        // 0xF84C becomes 0xFF8844CC.
                        int color = (packed & 0xF000) << 16 | (packed & 0xF000) << 12
                                | (packed & 0x0F00) << 12 | (packed & 0x0F00) << 8
                                | (packed & 0x00F0) << 8 | (packed & 0x00F0) << 4
                                | (packed & 0x000F) << 4 | packed & 0x000F;
                        pagePalettes[page][reference] = color;
                        pagePaletteBackup[page][reference] = color;
                    }
                } else if (paletteMode == 0x6505) {
                    // 16-bit RGB565 entries, magenta is transparent
                    for (int reference = 0; reference < paletteSize; reference++) {
                        int packed = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                        int alpha = 0xFF000000;
                        if (packed == 0xF81F) {
                            alpha = 0;
                            hasTransparency = true;
                        }
                        // Channels are shifted into place with their low bits left at zero, so
                        // 0xFFFF becomes 0xFFF8FCF8.
                        int color = alpha | (packed & 0xF800) << 8 | (packed & 0x07E0) << 5 | (packed & 0x001F) << 3;
                        pagePalettes[page][reference] = color;
                        pagePaletteBackup[page][reference] = color;
                    }
                }
            }

            compressionType = (short) ((data[pos++] & 0xff) | ((data[pos++] & 0xff) << 8));

            if (compressionType == 0x64F0) {
                // Counts the bits needed to hold paletteSize - 1: a 16-entry palette gives
                // indexShift 4 and indexMask 15, leaving the upper 4 bits for the run length,
                // while 256 entries leave no run bits.
                int bits = paletteSize - 1;
                indexMask = 1;
                indexShift = 0;
                while (bits != 0) {
                    bits >>= 1;
                    indexMask <<= 1;
                    indexShift++;
                }
                indexMask--;
            }

            if (glyphCount > 0) {
                packedOffsets = new int[glyphCount];
                int total = 0;
                // A first pass with temp reads each 2-byte size to find the total and each glyph's
                // offset without moving pos; the second pass copies the data and skips the
                // prefixes.
                int temp = pos;
                for (int reference = 0; reference < glyphCount; reference++) {
                    int size = (data[temp++] & 0xff) | ((data[temp++] & 0xff) << 8);
                    packedOffsets[reference] = total;
                    temp += size;
                    total += size;
                }
                packedPixels = new byte[total];
                for (int reference = 0; reference < glyphCount; reference++) {
                    int size = (data[pos++] & 0xff) | ((data[pos++] & 0xff) << 8);
                    System.arraycopy(data, pos, packedPixels, packedOffsets[reference], size);
                    pos += size;
                }
            }
        }
        // Up to 25 remap tables; remapIndex -1 leaves glyphs unmapped until setRemapIndex is
        // called.
        charRemap = new short[25][];
        remapIndex = -1;
        System.gc();
    }

    /**
     * Builds images for glyphs 0..lastGlyph of one page, where -1 means every glyph. A sourcePage
     * of 0 or more copies that page's Image references instead of decoding, so that row must
     * already exist. Otherwise currentPage is switched to page while decoding, so decodePixels
     * uses that page's palette, and then put back.
     */
    final void prepareImages(int page, int start, int lastGlyph, int sourcePage) {
        if ((formatFlags & 0x1000000) == 0 || glyphCount == 0) {
            return;
        }

        if (lastGlyph == -1) {
            lastGlyph = glyphCount - 1;
        }

        // The row count is pageCount, so page and sourcePage must be below it.
        if (imageCache == null) {
            imageCache = new Image[pageCount][];
        }
        if ((formatFlags & 0x1000000) != 0) {
            if (imageCache[page] == null) {
                imageCache[page] = new Image[glyphCount];
            }
            if (sourcePage >= 0) {
                for (int currentIndex = 0; currentIndex <= lastGlyph; currentIndex++) {
                    imageCache[page][currentIndex] = imageCache[sourcePage][currentIndex];
                }
            } else {
                int previousPage = currentPage;
                currentPage = page;
                System.gc();
                for (int glyph = 0; glyph <= lastGlyph; glyph++) {
                    int w = glyphWidth[glyph] & 0xff;
                    int h = glyphHeight[glyph] & 0xff;
                    int[] glyphRGB;
                    // Glyphs of zero size or with no decodable data keep a null slot, which
                    // renderGlyph later fills on demand.
                    if (w > 0 && h > 0 && (glyphRGB = decodePixels(glyph)) != null) {
                        int totalPixels = w * h;
                        boolean hasAlpha = false;
                        // Alpha is checked for each glyph, so an opaque glyph gets an opaque image
                        // even when its palette has transparent entries elsewhere.
                        for (int t = 0; t < totalPixels; t++) {
                            if ((glyphRGB[t] & 0xff000000) != 0xff000000) {
                                hasAlpha = true;
                                break;
                            }
                        }
                        imageCache[page][glyph] = Image.createRGBImage(glyphRGB, w, h, hasAlpha);
                    }
                }
                System.gc();
                currentPage = previousPage;
            }
        }
        System.gc();
    }

    /**
     * Frees the packed data only when bit 0x1000000 is clear; with the bit set it is kept because
     * renderGlyph decodes uncached glyphs from it.
     */
    final void releasePackedData() {
        if ((formatFlags & 0x1000000) != 0) {
            return;
        }
        packedPixels = null;
        packedOffsets = null;
        System.gc();
    }

    /**
     * The first call for a languageId builds an identity table of glyphCount entries, then each
     * 4-byte pair of little-endian shorts redirects a source glyph to a target, so bytes 05 00 09
     * 00 draw glyph 5 as glyph 9. Later calls for the same id apply on top; languageId must be
     * below 25.
     */
    final void setCharRemap(int languageId, byte[] remapData) {
        if (remapData == null) {
            return;
        }
        if (charRemap[languageId] == null) {
            charRemap[languageId] = new short[glyphCount];
            for (short i = 0; i < glyphCount; i++) {
                charRemap[languageId][i] = i;
            }
        }
        int idx = 0;
        while (idx < remapData.length) {
            int source = (remapData[idx++] & 0xff) | ((remapData[idx++] & 0xff) << 8);
            int target = (remapData[idx++] & 0xff) | ((remapData[idx++] & 0xff) << 8);
            charRemap[languageId][source] = (short) target;
        }
    }

    final void setRemapIndex(int index) {
        this.remapIndex = index;
    }

    /**
     * Width of the cell, looked up through the set's start the same way as the other cell
     * accessors.
     */
    final int getCellWidth(int glyphSet, int cellNumber) {
        return cellWidth[glyphSetStart[glyphSet] + cellNumber] & 0xff;
    }

    final int getGlyphSetSize(int glyphSet) {
        return glyphSetSizes[glyphSet] & 0xff;
    }

    /**
     * The quad tables have been split out per slot, so fetch the given slot's quad for a frame.
     */
    public final int[] getQuadCoords(int frame, int flags, int rel) {
        // rel picks the quad slot: 0 normal, 1 mirrored, 2 rotated, 4 flipped. The result holds
        // left, top, right and bottom in [0..3], and [4] stays 0.
        short[] quads = null;
        int[] quad = new int[5];
        int fetchIndex = frame << 2;
        if (rel == 3) {
            quads = null;
        } else if (rel == 0) {
            quads = quadCoordsNormal;
        } else if (rel == 1) {
            quads = quadCoordsMirrored;
        } else if (rel == 2) {
            quads = quadCoordsRotated;
        } else if (rel == 4) {
            quads = quadCoordsFlipped;
        }
        short x = quads[fetchIndex];
        short y = quads[fetchIndex + 1];
        short qw = quads[fetchIndex + 2];
        short qh = quads[fetchIndex + 3];

        // flip the quad horizontally if requested
        if ((flags & 1) != 0) {
            // Bit 0 of flags mirrors the quad about x = 0, with the ends swapped so [0] stays the
            // left edge. For example, x = 2 and width 5 give -7..-2.
            quad[0] = -x;
            quad[2] = -(x + qw);
            if (quad[0] > quad[2]) {
                int temp = quad[0];
                quad[0] = quad[2];
                quad[2] = temp;
            }
        } else {
            quad[0] = x;
            quad[2] = x + qw;
        }
        // Only bit 0 of flags is applied; the vertical extent is always y to y + height.
        quad[1] = y;
        quad[3] = y + qh;
        return quad;
    }

    /**
     * Joins the 8-bit cell index with bits 6-7 of the cell flags as bits 8-9, so index 5 with
     * flags 0x40 gives frame 261.
     */
    final int getCellFrame(int glyphSet, int cellNumber) {
        int cellIdx = glyphSetStart[glyphSet] + cellNumber;
        return cellIndex[cellIdx] & 0xff | (cellFlags[cellIdx] & 0xc0) << 2;
    }

    /**
     * Runs the frame through the normal drawing path with renderMode 1, so renderGlyph only widens
     * the static bounds, including for nested frames and remapped glyphs; coords receives left,
     * top, right and bottom, with right and bottom exclusive. A frame with no visible glyph leaves
     * left greater than right.
     */
    final void measureText(int[] coords, int frame, int x, int y, int flags) {
        boundLeft = 26214400;
        boundTop = 26214400;
        boundRight = -26214400;
        boundBottom = -26214400;
        renderMode = 1;
        drawGlyphSequence(frame, x, y, flags);
        renderMode = 0;
        coords[0] = boundLeft;
        coords[1] = boundTop;
        coords[2] = boundRight;
        coords[3] = boundBottom;
    }

    /**
     * Same as measureText for a single glyph, with smaller starting extremes.
     */
    final void measureGlyphs(int[] coords, int glyph, int x, int y, int flags) {
        boundLeft = 0x190 * 0x100;
        boundTop = 0x190 * 0x100;
        boundRight = -0x190 * 0x100;
        boundBottom = -0x190 * 0x100;

        renderMode = 1;
        renderGlyph(glyph, x, y, flags);

        renderMode = 0;
        coords[0] = boundLeft;
        coords[1] = boundTop;
        coords[2] = boundRight;
        coords[3] = boundBottom;
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    static Graphics getGraphics() {
        return graphics;
    }

    /**
     * Each of these draw methods stores g in the static graphics field before delegating, so the
     * target persists for later calls that take no Graphics.
     */
    final void drawText(Graphics g, byte[] text, int x, int y, int flags) {
        graphics = g;
        drawBytes(text, x, y, flags);
    }

    final void drawTextSegments(Graphics g, byte[] text, short[] segments,
            int x, int y, int firstLine, int lineCount, int flags) {
        graphics = g;
        drawSegments(text, segments, x, y, firstLine, lineCount, flags);
    }

    final void drawBlock(Graphics g, byte[] text, int x, int y, int flags) {
        graphics = g;
        drawWrapped(text, x, y, flags);
    }

    final void drawCharAt(Graphics g, int glyphSet, int cellNumber, int x, int y, int flags) {
        graphics = g;
        placeChar(glyphSet, cellNumber, x, y, flags);
    }

    final void drawGlyphs(Graphics g, int frame, int x, int y, int flags) {
        graphics = g;
        drawGlyphSequence(frame, x, y, flags);
    }

    final void drawGlyphRun(Graphics g, int glyph, int x, int y, int flags) {
        graphics = g;
        renderGlyph(glyph, x, y, flags);
    }

    /**
     * Bounds of one glyph-set cell, found by running placeChar in measure mode.
     */
    final void measureChar(int[] coords, int glyphSet, int cellNumber, int x, int y, int flags) {
        boundLeft = 0x190 * 0x100;
        boundTop = 0x190 * 0x100;
        boundRight = -0x190 * 0x100;
        boundBottom = -0x190 * 0x100;

        renderMode = 1;

        placeChar(glyphSet, cellNumber, x, y, flags);

        renderMode = 0;
        coords[0] = boundLeft;
        coords[1] = boundTop;
        coords[2] = boundRight;
        coords[3] = boundBottom;
    }

    /**
     * Gives the same result as measureText.
     */
    final void measureTextAlt(int[] coords, int frame, int x, int y, int flags) {
        measureText(coords, frame, x, y, flags);
    }

    /**
     * The cell's offsets are mirrored under the caller's flip bits, and the cell's own low 4 flag
     * bits are XORed in, so drawing a cell flagged 1 with flags 1 shows it unflipped.
     */
    final void placeChar(int glyphSet, int cellNumber, int x, int y, int glyphFlags) {
        int charData = glyphSetStart[glyphSet] + cellNumber;
        int frame = getCellFrame(glyphSet, cellNumber);
        int drawX;
        int drawY;

        if ((glyphFlags & 1) != 0) {
            drawX = x - cellOffsetX[charData];
        } else {
            drawX = x + cellOffsetX[charData];
        }

        if ((glyphFlags & 2) != 0) {
            drawY = y - cellOffsetY[charData];
        } else {
            drawY = y + cellOffsetY[charData];
        }

        drawGlyphSequence(frame, drawX, drawY, glyphFlags ^ (cellFlags[charData] & 0xf));
    }

    /* A frame is a sequence of modules.
     */
    final void drawGlyphSequence(int frame, int x, int y, int flags) {
        // Modules are drawn in stored order, so later modules cover earlier ones.
        int moduleCount = frameModuleCount[frame] & 0xff;
        for (int idx = 0; idx < moduleCount; idx++) {
            placeGlyph(frame, idx, x, y, flags);
        }
    }

    /**
     * Bits 6-7 of the module flags extend the glyph (or frame) number to 10 bits, as in
     * getCellFrame. Bit 0x10 makes the module a nested frame, and bit 4 swaps width and height for
     * flip offsets.
     */
    private void placeGlyph(int frameIndex, int moduleIndex, int x, int y, int glyphFlags) {
        // Module charData is the frame's first module plus moduleIndex, and glyph is a 10-bit
        // number that names a glyph or, with flag 0x10, a frame.
        int charData = frameStart[frameIndex] + moduleIndex;
        int moduleFlags = charFlags[charData] & 0xff;
        int glyph = (glyphIndex[charData] & 0xff) | ((moduleFlags & 0xc0) << 2);

        boolean swapAxes = (moduleFlags & 0x04) != 0;
        int drawX;
        int drawY;

        // When bit 4 of glyphFlags is set, the x offset moves y and the y offset moves x; for
        // plain glyph modules, a flipped axis also subtracts the glyph's width or height so the
        // glyph mirrors about the origin.
        if ((glyphFlags & 4) != 0) {
            // rotated drawing: module offsets apply to the other axis
            if ((moduleFlags & 0x10) != 0) {
                if ((glyphFlags & 1) != 0) {
                    drawY = y - charOffsetX[charData];
                } else {
                    drawY = y + charOffsetX[charData];
                }

                if ((glyphFlags & 2) != 0) {
                    drawX = x - charOffsetY[charData];
                } else {
                    drawX = x + charOffsetY[charData];
                }
            } else {
                if ((glyphFlags & 1) != 0) {
                    drawY = y - (charOffsetX[charData] + (glyphWidth[glyph] & 0xff));
                } else {
                    drawY = y + charOffsetX[charData];
                }

                if ((glyphFlags & 2) != 0) {
                    drawX = x - (charOffsetY[charData] + (glyphHeight[glyph] & 0xff));
                } else {
                    drawX = x + charOffsetY[charData];
                }
            }
        } else if ((moduleFlags & 0x10) != 0) {
            // module refers to a nested frame
            if ((glyphFlags & 1) != 0) {
                drawX = x - charOffsetX[charData];
            } else {
                drawX = x + charOffsetX[charData];
            }

            if ((glyphFlags & 2) != 0) {
                drawY = y - charOffsetY[charData];
            } else {
                drawY = y + charOffsetY[charData];
            }
        } else {
            // normal drawing, flipped modules are offset by the glyph size
            if ((glyphFlags & 1) != 0) {
                // Flipped offsets subtract the glyph's extent: offset 3 and width 10 at x = 100
                // give 87, so the glyph covers 87 to 97, the mirror of 103 to 113.
                drawX = x - (charOffsetX[charData] + (swapAxes ? glyphHeight[glyph] & 0xff : glyphWidth[glyph] & 0xff));
            } else {
                drawX = x + charOffsetX[charData];
            }

            if ((glyphFlags & 2) != 0) {
                drawY = y - (charOffsetY[charData] + (swapAxes ? glyphWidth[glyph] & 0xff : glyphHeight[glyph] & 0xff));
            } else {
                drawY = y + charOffsetY[charData];
            }
        }

        // Swap x/y flip bits when rotation is active
        if (swapAxes && (glyphFlags & 0x07) != 0) {
            // Replaces the flags with the inverted flip bits and drops bit 4: flags 1 becomes 2,
            // flags 3 becomes 0, and flags 4 becomes 3; flags 0 are left alone.
            glyphFlags = ~glyphFlags & 0x03;
        }

        if ((moduleFlags & 0x10) != 0) {
            // The module's glyph number is used as a frame number here, and the frame is drawn
            // recursively with the combined flags.
            drawGlyphSequence(glyph, drawX, drawY, glyphFlags ^ (moduleFlags & 0xf));
            return;
        }
        renderGlyph(glyph, drawX, drawY, glyphFlags ^ (moduleFlags & 0xf));
    }

    private void renderGlyph(int glyph, int x, int y, int flags) {
        // Apply character remapping if active
        if (remapIndex >= 0 && charRemap[remapIndex] != null) {
            // The remap runs before the size lookup, so measuring and drawing both use the
            // replacement glyph's width and height.
            glyph = charRemap[remapIndex][glyph];
        }

        // usage marking mode; the marking table is never allocated
        if (renderMode == 3) {
            ((byte[]) null)[glyph] |= 1 << (flags & 7);
            return;
        }

        int w = glyphWidth[glyph] & 0xff;
        int h = glyphHeight[glyph] & 0xff;
        // Zero-size glyphs return here, so they add nothing to measured bounds either.
        if (w <= 0 || h <= 0) {
            return;
        }

        // Flags are ignored while measuring, so a glyph always adds x..x + w and y..y + h as
        // stored.
        if (renderMode == 1) {
            // Measurement mode - just compute bounding area
            if (x < boundLeft) {
                boundLeft = x;
            }
            if (y < boundTop) {
                boundTop = y;
            }
            if (x + w > boundRight) {
                boundRight = x + w;
            }
            if (y + h > boundBottom) {
                boundBottom = y + h;
            }
            return;
        }

        // Actual drawing mode
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Skip if entirely outside the clip
        if (x + w < clipX || y + h < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
            return;
        }

        Image glyphImage = null;

        if ((formatFlags & 0x20000000) != 0) {
            // Atlas format - glyphs at fixed x,y in the page's single image
            if (imageCache == null || imageCache[currentPage] == null) {
                // lastGlyph 0 builds only glyph 0's image, so glyph 0's packed pixels and size
                // must make up the page's whole atlas.
                prepareImages(currentPage, 0, 0, -1);
            }
            Image atlas = imageCache[currentPage][0];

            switch (renderMode) {
                case 0:
                    // glyphX and glyphY select the source rectangle, and flipTransforms turns the
                    // three flag bits into a Sprite transform constant.
                    graphics.drawRegion(atlas, glyphX[glyph], glyphY[glyph], w, h,
                            flipTransforms[flags & 7], x, y, 0);
                    break;
                default:
                    break;
            }
            return;
        }
        if ((formatFlags & 0x1000000) != 0) {
            // Packed format - each glyph is its own image
            if (imageCache != null && imageCache[currentPage] != null) {
                // An Image from prepareImages or an earlier on-demand decode is used directly.
                glyphImage = imageCache[currentPage][glyph];
            }

            // If not cached, create from packed data
            if (glyphImage == null) {
                int[] glyphRgb = decodePixels(glyph);
                if (glyphRgb == null) {
                    return;
                }

                // On-demand images use the renderer-wide transparency flag, unlike prepareImages,
                // which checks each glyph.
                glyphImage = Image.createRGBImage(glyphRgb, w, h, hasTransparency);

                // Round-robin cache: evict the entry at the cursor
                boolean isMainRenderer = false;
                // GameWorld.mainRenderer and GameWorld.secondRenderer share set 0 (50 slots);
                // every other renderer uses set 1 (100 slots).
                if (GameWorld.mainRenderer != null && this == GameWorld.mainRenderer) {
                    isMainRenderer = true;
                }
                if (GameWorld.secondRenderer != null && this == GameWorld.secondRenderer) {
                    isMainRenderer = true;
                }

                int cacheSet = isMainRenderer ? 0 : 1;
                int slot = cacheCursor[cacheSet];

                // Clear old cache entry if occupied
                if (cacheOwners[cacheSet][slot] != null) {
                    // The evicted image may belong to another renderer; nulling its slot makes
                    // that renderer decode the glyph again on its next use. Images stored by
                    // prepareImages never enter this ring, so they are never evicted.
                    cacheOwners[cacheSet][slot].imageCache[cachePage[cacheSet][slot]][cacheRef[cacheSet][slot]] = null;
                    cacheOwners[cacheSet][slot] = null;
                    cachePage[cacheSet][slot] = -1;
                    cacheRef[cacheSet][slot] = -1;
                }

                // Initialize cache arrays if needed
                if (imageCache == null) {
                    imageCache = new Image[pageCount][];
                }
                if (imageCache[currentPage] == null) {
                    imageCache[currentPage] = new Image[glyphCount];
                }

                // Store in cache
                imageCache[currentPage][glyph] = glyphImage;
                cacheOwners[cacheSet][slot] = this;
                cachePage[cacheSet][slot] = currentPage;
                cacheRef[cacheSet][slot] = glyph;
                // The cursor wraps, so in set 0 the 51st on-demand image reuses slot 0 and evicts
                // the first.
                cacheCursor[cacheSet]++;

                if (cacheCursor[cacheSet] >= cacheSize[cacheSet]) {
                    cacheCursor[cacheSet] = 0;
                }
            }

            switch (renderMode) {
                case 0:
                    if (glyphImage != null) {
                        // Flags 0 use drawImage; other values go through flipTransforms, where
                        // flag 1 maps to Sprite's mirror transform 2.
                        if ((flags & 7) == 0) {
                            // No transformation - fast drawImage
                            graphics.drawImage(glyphImage, x, y, 0);
                            return;
                        }
                        graphics.drawRegion(glyphImage, 0, 0, w, h, flipTransforms[flags & 7], x, y, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a raw RGB array clipped to the screen area
     * (240x320, or 264x330 for the alternate graphics context).
     */
    public static void drawRegionRgb(Graphics g, int[] rgbBuf, int offset, int scanLength, int x, int y, int w, int h, boolean processAlpha) {
        int x1 = x;
        int y1 = y;

        // Clipping limits default to 240 x 320 for any Graphics other than the two compared below,
        // which are matched by identity.
        int maxW = 240;
        int maxH = 320;

        if (g == GameWorld.mainGraphics) {
            maxW = 240;
            maxH = 320;
        } else if (g == GameWorld.altGraphics) {
            maxW = 264;
            maxH = 330;
        }

        // Off-screen check
        if (x1 >= maxW || x1 + w <= 0 || y1 >= maxH || y1 + h <= 0) {
            return;
        }

        // X-axis clipping
        if (x1 <= 0) {
            // Left clipping drops -x1 columns by starting that far into the row, replacing the
            // passed offset: x = -5 with w = 20 gives offset 5, w = 15 and x1 = 0.
            offset = 0 - x1;
            w += x1;
            x1 = 0;
        }
        if (x1 + w >= maxW) {
            w = maxW - x1;
        }

        // Y-axis clipping
        if (y1 + h >= maxH) {
            // The bottom edge is clipped before the top, using the unclipped y1.
            h = maxH - y1;
        }
        if (y1 <= 0) {
            // Top clipping skips whole rows: y = -3 with scanLength 250 adds 750 to offset and
            // removes 3 rows from h.
            offset -= y1 * scanLength;
            h += y1;
            y1 = 0;
        }

        g.drawRGB(rgbBuf, offset, scanLength, x1, y1, w, h, processAlpha);
    }

    /**
     * Fills and returns the shared pixelBuffer, so the result is valid only until the next decode.
     * It returns null when there is no packed data or the current page has no palette. Raw-index
     * mode (decodeColours false) returns each index as a sign-extended byte.
     */
    private int[] decodePixels(int glyph) {
        // Renderers loaded without packed pixels get null, and callers then skip the glyph.
        if (packedPixels == null || packedOffsets == null) {
            return null;
        }

        int width = glyphWidth[glyph] & 0xff;
        int height = glyphHeight[glyph] & 0xff;
        byte[] data = packedPixels;
        int pos = packedOffsets[glyph];
        int pixelIdx = 0;
        int totalPixels = width * height;
        int[] out = pixelBuffer;
        // The palette is required even in raw-index mode, so decoding on a page without a palette
        // returns null.
        int[] palette = pagePalettes[currentPage];
        if (palette == null) {
            return null;
        }

        if (compressionType == 0x64F0) {
            // run length in the high bits, palette index in the low bits
            while (pixelIdx < totalPixels) {
                // With a 16-entry palette, byte 0x35 gives index 5 and run 3, and the
                // post-decrement test writes run + 1 = 4 pixels.
                int byteValue = data[pos++] & 0xff;
                int color = decodeColours ? palette[byteValue & indexMask] : (byte) (byteValue & indexMask);
                int run = byteValue >> indexShift;
                while (run-- >= 0) {
                    out[pixelIdx++] = color;
                }
            }
        } else if (compressionType == 0x27F1) {
            // values above 127 start a run of the following index
            while (pixelIdx < totalPixels) {
                // Byte 0x83 followed by 0x07 writes 3 pixels of index 7; any byte up to 127 is one
                // pixel of that index.
                int value = data[pos++] & 0xff;
                if (value > 127) {
                    int paletteIndex = data[pos++] & 0xff;
                    int color = decodeColours ? palette[paletteIndex] : (byte) paletteIndex;
                    value -= 128;
                    while (value-- > 0) {
                        out[pixelIdx++] = color;
                    }
                } else {
                    out[pixelIdx++] = decodeColours ? palette[value] : (byte) value;
                }
            }
        } else if (compressionType == 0x56F2) {
            // values above 127 start a literal block, others a run of the following index
            while (pixelIdx < totalPixels) {
                // Byte 0x82 is followed by 2 literal indices; byte 0x05 is followed by one index
                // repeated 5 times.
                int runLength = data[pos++] & 0xff;
                if (runLength > 127) {
                    runLength -= 128;
                    while (runLength-- > 0) {
                        out[pixelIdx++] = decodeColours ? palette[data[pos++] & 0xff] : (byte) data[pos++];
                    }
                } else {
                    int color = decodeColours ? palette[data[pos++] & 0xff] : (byte) data[pos++];
                    while (runLength-- > 0) {
                        out[pixelIdx++] = color;
                    }
                }
            }
        } else if (compressionType == 0x1600) {
            // 4 bits per pixel
            while (pixelIdx < totalPixels) {
                // The high nibble is the first pixel and the low nibble the second.
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 4 & 0xf] : (byte) (data[pos] >> 4 & 0xf);
                out[pixelIdx++] = decodeColours ? palette[data[pos] & 0xf] : (byte) (data[pos] & 0xf);
                pos++;
            }
        } else if (compressionType == 0x0800) {
            // 3 bits per pixel, 8 pixels in 3 bytes
            while (pixelIdx < totalPixels) {
                // Eight 3-bit indices fill three bytes, most significant bits first; pixels 3 and
                // 6 take their upper bits from one byte and their low bits from the next. The
                // checks inside the group stop once all pixels are written.
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 5 & 7] : (byte) (data[pos] >> 5 & 7);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 2 & 7] : (byte) (data[pos] >> 2 & 7);
                if (pixelIdx >= totalPixels) {
                    return out;
                }
                int target = pixelIdx++;
                int highBits = data[pos] << 1 & 6;
                pos++;
                out[target] = decodeColours ? palette[highBits | data[pos] >> 7 & 1] : (byte) (highBits | data[pos] >> 7 & 1);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 4 & 7] : (byte) (data[pos] >> 4 & 7);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 1 & 7] : (byte) (data[pos] >> 1 & 7);
                if (pixelIdx >= totalPixels) {
                    return out;
                }
                target = pixelIdx++;
                highBits = data[pos] << 2 & 4;
                pos++;
                out[target] = decodeColours ? palette[highBits | data[pos] >> 6 & 3] : (byte) (highBits | data[pos] >> 6 & 3);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 3 & 7] : (byte) (data[pos] >> 3 & 7);
                out[pixelIdx++] = decodeColours ? palette[data[pos] & 7] : (byte) (data[pos] & 7);
                pos++;
            }
        } else if (compressionType == 0x0400) {
            // 2 bits per pixel
            while (pixelIdx < totalPixels) {
                // Four 2-bit indices per byte, starting with the top two bits.
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 6 & 3] : (byte) (data[pos] >> 6 & 3);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 4 & 3] : (byte) (data[pos] >> 4 & 3);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 2 & 3] : (byte) (data[pos] >> 2 & 3);
                out[pixelIdx++] = decodeColours ? palette[data[pos] & 3] : (byte) (data[pos] & 3);
                pos++;
            }
        } else if (compressionType == 0x0200) {
            // 1 bit per pixel
            while (pixelIdx < totalPixels) {
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 7 & 1] : (byte) (data[pos] >> 7 & 1);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 6 & 1] : (byte) (data[pos] >> 6 & 1);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 5 & 1] : (byte) (data[pos] >> 5 & 1);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 4 & 1] : (byte) (data[pos] >> 4 & 1);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 3 & 1] : (byte) (data[pos] >> 3 & 1);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 2 & 1] : (byte) (data[pos] >> 2 & 1);
                out[pixelIdx++] = decodeColours ? palette[data[pos] >> 1 & 1] : (byte) (data[pos] >> 1 & 1);
                out[pixelIdx++] = decodeColours ? palette[data[pos] & 1] : (byte) (data[pos] & 1);
                pos++;
            }
        } else if (compressionType == 0x5602) {
            // 8-bit palette index per pixel
            while (pixelIdx < totalPixels) {
                out[pixelIdx++] = decodeColours ? palette[data[pos++] & 0xff] : (byte) data[pos++];
            }
        }
        return out;
    }

    final int getLeading() {
        return leading;
    }

    final void setLeading(int leading) {
        this.leading = leading;
    }

    /**
     * Half of glyph 0's height, rounded down: height 11 gives leading 5.
     */
    final void computeLeading() {
        leading = (glyphHeight[0] & 0xff) >> 1;
    }

    /**
     * Glyph 0's height, which every line-stride calculation in this class also uses.
     */
    final int getFirstHeight() {
        return glyphHeight[0] & 0xff;
    }

    /* Computes the word wrap of a text for the given width.
     * Entry 0 of the returned (shared) array holds the number of lines, followed by an
     * <end_index>,<width_of_line> pair for each line.
     */
    final short[] computeWrap(byte[] text, int maxWidth) {
        int textLength = text.length;
        short lineWidth = 0;
        // Writing starts at index 1 because slot 0 gets the line count at the end.
        short lineBreak = 1;
        short lastWsIdx = 0;
        short wordWidth = 0;
        boolean canBreak = false;
        for (int idx = 0; idx < textLength; idx++) {
            int ch = text[idx] & 0xff;
            // A space adds glyph 0's width plus the spacing, records itself as the latest break
            // point and starts a new word.
            if (ch == 32) {
                lineWidth += (glyphWidth[0] & 0xff) + charOffsetX[0];
                lastWsIdx = (short) idx;
                wordWidth = 0;
                canBreak = true;
                // When a space overflows the line, the trailing spaces' widths are removed, the
                // break moves past the whole run of spaces, and idx is set so the loop's increment
                // resumes at the next word.
                if (lineWidth > maxWidth) {
                    canBreak = false;
                    int textIdx = lastWsIdx;
                    while (textIdx >= 0 && (text[textIdx] & 0xff) == 32) {
                        textIdx--;
                        lineWidth -= (glyphWidth[0] & 0xff) + charOffsetX[0];
                    }
                    for (; lastWsIdx < textLength && (text[lastWsIdx] & 0xff) == 32; lastWsIdx++) {
                    }
                    idx = --lastWsIdx;
                    breakLines[lineBreak++] = (short) (lastWsIdx + 1);
                    breakLines[lineBreak++] = lineWidth;
                    lineWidth = 0;
                }
            } else {
                int glyphChar;
                // A byte 33 that comes right after a break (line width 0) extends the previous
                // line's end by one to take it; unless it is the last byte, a further entry ending
                // at the next index with width 0 is recorded.
                if (ch == 33) {
                    if (lineWidth == 0 && lineBreak > 1) {
                        breakLines[lineBreak - 2] = (short) (breakLines[lineBreak - 2] + 1);
                        if (idx != textLength - 1) {
                            idx++;
                            breakLines[lineBreak++] = (short) idx;
                            breakLines[lineBreak++] = lineWidth;
                            lineWidth = 0;
                            wordWidth = 0;
                        }
                        continue;
                    }
                    glyphChar = charToGlyph[ch] & 0xff;
                } else {
                    // A newline forces a break at its own index with the width measured so far.
                    if (ch == 10) {
                        breakLines[lineBreak++] = (short) idx;
                        breakLines[lineBreak++] = lineWidth;
                        lineWidth = 0;
                        wordWidth = 0;
                        continue;
                    }
                    // Control byte 1 skips itself and the byte after it, 2 uses the next byte
                    // directly as a module index, 7 and 8 use their own value as the module index,
                    // and other bytes below 32 are skipped.
                    if (ch < 32) {
                        if (ch == 1) {
                            idx++;
                            continue;
                        }
                        if (ch == 2) {
                            idx++;
                            glyphChar = text[idx] & 0xff;
                        } else {
                            if (ch != 7 && ch != 8) {
                                continue;
                            }
                            glyphChar = text[idx] & 0xff;
                        }
                    } else {
                        glyphChar = charToGlyph[ch] & 0xff;
                    }
                }
                // A module index beyond frame 0's modules, or a module whose glyph is not below
                // glyphCount, falls back to module 0.
                if (glyphChar >= (frameModuleCount[0] & 0xff)) {
                    glyphChar = 0;
                }
                int glyph;
                if ((glyph = glyphIndex[glyphChar] & 0xff) >= glyphCount) {
                    glyph = 0;
                    glyphChar = 0;
                }
                int tempWidth;
                // Glyph 0 advances by its width plus the spacing; others also add their module's x
                // offset, so width 6, offset 1 and spacing 1 advance 8.
                if (glyph == 0) {
                    tempWidth = (glyphWidth[0] & 0xff) + charOffsetX[0];
                } else {
                    tempWidth = (glyphWidth[glyph] & 0xff) + charOffsetX[glyphChar] + charOffsetX[0];
                }
                wordWidth += tempWidth;
                // A break needs a space seen since the last break, so a word with no earlier space
                // on its line is kept there even if it runs past maxWidth.
                if ((lineWidth += tempWidth) > maxWidth && canBreak) {
                    canBreak = false;
                    int textIdx = lastWsIdx;
                    while (textIdx >= 0 && (text[textIdx] & 0xff) == 32) {
                        textIdx--;
                        lineWidth -= (glyphWidth[0] & 0xff) + charOffsetX[0];
                    }
                    breakLines[lineBreak++] = (short) (lastWsIdx + 1);
                    // The recorded width leaves out the word being moved, and idx goes back to the
                    // break space so that word is measured again on the new line.
                    breakLines[lineBreak++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    idx = lastWsIdx;
                }
            }
        }
        // The last unfinished line ends at the text length; text that ends in a newline adds no
        // empty line after it.
        if (lineWidth != 0) {
            breakLines[lineBreak++] = (short) textLength;
            breakLines[lineBreak++] = lineWidth;
        }
        // Each line used two slots, so lineBreak 7 means 3 lines.
        breakLines[0] = (short) (lineBreak / 2);
        return breakLines;
    }

    /**
     * Draws lines of a computeWrap result starting at firstLine; a negative or too large lineCount
     * draws all remaining lines.
     */
    final void drawSegments(byte[] text, short[] breaks, int x, int y,
            int firstLine, int lineCount, int flags) {
        short totalLines = breaks[0];

        if (lineCount < 0 || lineCount > totalLines - firstLine) {
            lineCount = totalLines - firstLine;
        }

        int stride = leading + (glyphHeight[0] & 0xff);
        // Flag 0x20 lifts the block by all but one stride and flag 2 by half that; each line then
        // removes glyph 0's height, or half of it, below.
        if ((flags & 0x20) != 0) {
            y -= stride * (lineCount - 1);
        } else if ((flags & 2) != 0) {
            y -= stride * (lineCount - 1) >> 1;
        }
        savedPage = currentPage;

        int line = 0;
        int segment = firstLine;
        while (line < lineCount) {
            rangeStart = segment > 0 ? breaks[(segment - 1 << 1) + 1] : 0;
            rangeEnd = breaks[(segment << 1) + 1];

            // A line that begins on its newline byte skips it.
            if (text[rangeStart] == 10) {
                rangeStart++;
            }

            int lineX = x;
            int lineY = y + line * stride;

            // Horizontal alignment uses the width stored by computeWrap, with flag 8 aligning
            // right and flag 1 centring.
            if ((flags & 0x2B) != 0) {
                if ((flags & 8) != 0) {
                    lineX -= breaks[segment + 1 << 1];
                } else if ((flags & 1) != 0) {
                    lineX -= breaks[segment + 1 << 1] >> 1;
                }

                if ((flags & 0x20) != 0) {
                    lineY -= glyphHeight[0] & 0xff;
                } else if ((flags & 2) != 0) {
                    lineY -= (glyphHeight[0] & 0xff) >> 1;
                }
            }

            // Keeps drawBytes from saving and restoring the page, so a page switch carries to the
            // following lines; the page saved above is put back once all lines are drawn.
            restorePageAfterDraw = false;

            // Alignment has already been applied to lineX and lineY, so the line is drawn with
            // flags 0.
            drawBytes(text, lineX, lineY, 0);

            line++;
            segment++;
        }

        rangeStart = -1;
        rangeEnd = -1;
        currentPage = savedPage;
    }

    final int measureWidth(byte[] text) {
        measureLines(text);
        return maxLineWidth + 2;
    }

    /**
     * Walks text[rangeStart..rangeEnd) when a range is set, and otherwise the whole text, sizing
     * characters like computeWrap does.
     */
    final void measureLines(byte[] text) {
        maxLineWidth = 0;
        lineHeight = glyphHeight[0] & 0xff;

        int lineWidth = 0;

        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length;

        for (int i = start; i < end; i++) {
            int ch = text[i] & 0xff;
            int glyphChar;
            if (ch > 32) {
                glyphChar = charToGlyph[ch] & 0xff;
            } else {
                if (ch == 32) {
                    lineWidth += (glyphWidth[0] & 0xff) + charOffsetX[0];
                    continue;
                }
                if (ch == 10) {
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    lineWidth = 0;
                    lineHeight += leading + (glyphHeight[0] & 0xff);
                    continue;
                }
                if (ch == 1) {
                    i++;
                    continue;
                }
                if (ch == 2) {
                    i++;
                } else if (ch != 7 && ch != 8) {
                    continue;
                }
                // For control bytes 2, 7 and 8 the byte now at i is used directly as the module
                // index.
                glyphChar = text[i] & 0xff;
            }

            int glyph;
            if ((glyph = glyphIndex[glyphChar] & 0xff) == 0) {
                lineWidth += (glyphWidth[0] & 0xff) + charOffsetX[0];
            } else {
                lineWidth += (glyphWidth[glyph] & 0xff) + charOffsetX[glyphChar] + charOffsetX[0];
            }
        }

        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }

        if (maxLineWidth > 0) {
            // Removes the spacing after the last character once: three glyphs of width 5 with
            // spacing 1 give 18 - 1 = 17.
            maxLineWidth -= charOffsetX[0];
        }
    }

    final void drawString(String s, int x, int y, int flags) {
        // The bytes come from the platform default encoding, and each is used as a character code.
        drawBytes(s.getBytes(), x, y, flags);
    }

    final void drawBytes(byte[] text, int x, int y, int flags) {
        // Only a call that finds the flag true saves and restores the page; the flag is reset to
        // true so the next direct call does.
        boolean restorePage = restorePageAfterDraw;
        restorePageAfterDraw = true;
        // Shifting up by module 0's y offset, which placeGlyph adds back, places glyph 0 exactly
        // at y.
        y -= charOffsetY[0];

        // Bits 0x2B cover the alignment flags 1, 2, 8 and 0x20, which need the text measured
        // first.
        if ((flags & 0x2B) != 0) {
            measureLines(text);

            if ((flags & 8) != 0) {
                x -= maxLineWidth;
            } else if ((flags & 1) != 0) {
                x -= maxLineWidth >> 1;
            }

            if ((flags & 0x20) != 0) {
                y -= lineHeight;
            } else if ((flags & 2) != 0) {
                y -= lineHeight >> 1;
            }
        }

        int penX = x;
        int penY = y;

        if (restorePage) {
            savedPage = currentPage;
        }

        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length;

        for (int i = start; i < end; i++) {
            int ch = text[i] & 0xff;
            int glyphChar;

            if (ch > 32) {
                glyphChar = charToGlyph[ch] & 0xff;
            } else {
                if (ch == 32) {
                    penX += (glyphWidth[0] & 0xff) + charOffsetX[0];
                    continue;
                }
                if (ch == 10) {
                    penX = x;
                    penY += leading + (glyphHeight[0] & 0xff);
                    continue;
                }
                // Control byte 1 switches the page to the next byte's value, with 15 restoring the
                // saved page and values of pageCount or more ignored; 2 takes the next byte as the
                // module index; other bytes below 32 except 7 and 8 draw nothing.
                if (ch != 7 && ch != 8) {
                    if (ch == 1) {
                        // page (colour) switch, 15 restores the saved page
                        i++;
                        int page;
                        if ((page = text[i] & 0xff) == 15) {
                            currentPage = savedPage;
                            continue;
                        }
                        if (page < pageCount) {
                            currentPage = page;
                        }
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    i++;
                    glyphChar = text[i] & 0xff;
                } else {
                    glyphChar = charToGlyph[ch] & 0xff;
                }
            }

            int glyph = glyphIndex[glyphChar] & 0xff;

            // Every character is drawn as a module of frame 0, so the module's offsets and flags
            // place the glyph.
            placeGlyph(0, glyphChar, penX, penY, 0);

            // The pen advances by the same rule that computeWrap and measureLines use, keeping
            // wrapping, measuring and drawing in step.
            if (glyph == 0) {
                penX += (glyphWidth[0] & 0xff) + charOffsetX[0];
            } else {
                penX += (glyphWidth[glyph] & 0xff) + charOffsetX[glyphChar] + charOffsetX[0];
            }
        }

        if (restorePage) {
            currentPage = savedPage;
        }
    }

    /**
     * Slot 0 is set to offset - 1 so line i spans breakLines[i] + 1 up to breakLines[i + 1]; for
     * "ab\ncd" from 0 it writes -1, 2, 5 and returns 2. length is the end index, and the array
     * needs room for one entry more than the line count.
     */
    static int splitLines(byte[] text, int offset, int length, int delim, int[] breakLines) {
        int lineCount = 0;
        breakLines[0] = offset - 1;

        for (int i = offset; i < length; i++) {
            if ((text[i] & 0xff) == 10) {
                lineCount++;
                breakLines[lineCount] = i;
            }
        }

        lineCount++;
        breakLines[lineCount] = length;

        return lineCount;
    }

    /**
     * Breaks only at newline bytes and never by width; each line is drawn by drawBytes with the
     * same flags, so horizontal alignment follows that line's own width. The table of 100 ends
     * allows at most 99 lines.
     */
    final void drawWrapped(byte[] text, int x, int y, int flags) {
        int length = text.length;
        int[] lineEnds = new int[100];
        int lineCount = splitLines(text, 0, length, 10, lineEnds);

        int stride = leading + (glyphHeight[0] & 0xff);

        if ((flags & 0x20) != 0) {
            y -= stride * (lineCount - 1);
        } else if ((flags & 2) != 0) {
            // vertical center: subtract half total height
            y -= stride * (lineCount - 1) >> 1;
        }

        for (int i = 0; i < lineCount; i++) {
            // Each line starts one past the previous newline and stops before the next one.
            rangeStart = lineEnds[i] + 1;
            rangeEnd = lineEnds[i + 1];

            drawBytes(text, x, y + i * stride, flags);
        }

        rangeStart = -1;
        rangeEnd = -1;
    }

    /**
     * An index at or above pageCount leaves the current page unchanged.
     */
    final void setPage(int pageIndex) {
        if (pageIndex < pageCount) {
            currentPage = pageIndex;
        }
    }

    /**
     * Caches the frame of every cell in the glyph set.
     */
    final void cacheFrame(int glyphSet) {
        for (int i = 0; i < getGlyphSetSize(glyphSet); i++) {
            cacheCell(getCellFrame(glyphSet, i));
        }
    }

    // Render a frame once into a palette-index bitmap for scaled/rotated drawing
    final void cacheCell(int frame) {
        // Renders the frame once into a bitmap of palette indices sized to its bounding box; later
        // calls for the same frame return at once.
        if (glyphPixels == null) {
            glyphPixels = new byte[frameCount][];
        }
        if (glyphPixels[frame] != null) {
            return;
        }

        if (glyphBounds == null) {
            glyphBounds = new short[frameCount][];
        }

        int[] bounds = new int[4];

        // Bounds are measured at origin 0,0 with no flags, giving the box's top-left and size.
        measureText(bounds, frame, 0, 0, 0);

        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];

        System.gc();

        // Starts all zero, so areas no module covers hold index 0.
        int[] frameBuffer = new int[width * height];

        byte moduleCount = frameModuleCount[frame];
        int pos = frameStart[frame];

        for (int i = 0; i < moduleCount; i++) {
            int glyph = glyphIndex[pos] & 0xff;
            // Offsets are made relative to the box's top-left so they index the bitmap from 0,0.
            int xOffset = charOffsetX[pos] - x;
            int yOffset = charOffsetY[pos] - y;
            byte flags = charFlags[pos];
            pos++;
            int w = glyphWidth[glyph] & 0xff;
            int h = glyphHeight[glyph] & 0xff;
            boolean flipHorizontal = (flags & 1) != 0;
            boolean flipVertical = (flags & 2) != 0;
            boolean swapXY = (flags & 4) != 0;

            // decode raw palette indices into pixelBuffer
            if (packedPixels != null) {
                boolean usePalette = decodeColours;
                decodeColours = false;
                decodePixels(glyph);
                decodeColours = usePalette;
            }

            int lx = 0;
            int yStart;
            int yEnd;
            int yStep;

            if (flipVertical) {
                yStart = h - 1;
                yEnd = -1;
                yStep = -1;
            } else {
                yStart = 0;
                yEnd = h;
                yStep = 1;
            }

            for (int y2 = yStart; y2 != yEnd; y2 += yStep) {
                int offset = (yOffset + y2) * width + xOffset;
                if (flipHorizontal) {
                    // For horizontal flips lx jumps to the row's last pixel and is read backwards;
                    // with w = 4 it reads 3, 2, 1, 0, then the increment after the loop moves it
                    // to 4, the next row's start.
                    lx += w - 1;
                    for (int x2 = 0; x2 < w; x2++) {
                        // The mask test skips index 0, so index 0 acts as transparent and later
                        // modules draw over earlier ones everywhere else; sign-extended indices of
                        // 128 and above still pass.
                        if ((pixelBuffer[lx - x2] & 0x00FF00FF) != 0) {
                            if (swapXY) {
                                // With swapped axes the pixel is transposed: source column x2
                                // becomes the row and h - 1 - y2 becomes the column.
                                frameBuffer[(x2 + yOffset) * width + h - y2 - 1 + xOffset] = pixelBuffer[lx - x2];
                            } else {
                                frameBuffer[offset] = pixelBuffer[lx - x2];
                            }
                        }
                        offset++;
                    }
                    lx++;
                } else {
                    for (int x2 = 0; x2 < w; x2++) {
                        if ((pixelBuffer[lx] & 0x00FF00FF) != 0) {
                            if (swapXY) {
                                frameBuffer[(x2 + yOffset) * width + h - y2 - 1 + xOffset] = pixelBuffer[lx];
                            } else {
                                frameBuffer[offset] = pixelBuffer[lx];
                            }
                        }
                        lx++;
                        offset++;
                    }
                }
            }
        }

        glyphPixels[frame] = new byte[frameBuffer.length];
        for (int i = 0; i < frameBuffer.length; i++) {
            // Only the low byte is kept, which is the palette index.
            glyphPixels[frame][i] = (byte) frameBuffer[i];
        }

        // bitmap width/height
        glyphBounds[frame] = new short[4];
        glyphBounds[frame][0] = (short) width;
        glyphBounds[frame][1] = (short) height;
        // origin
        glyphBounds[frame][2] = (short) x;
        glyphBounds[frame][3] = (short) y;
    }

    // Place a cell from a glyph set with scaling support
    final void placeCellAt(int glyphSet, int cellNumber, int scale, int x, int y, int flags) {
        // Offsets and cell flags are applied as in placeChar, but the frame is drawn from its
        // cached bitmap at the given scale.
        int idx = glyphSetStart[glyphSet] + cellNumber;
        int frame = getCellFrame(glyphSet, cellNumber);
        int drawX;
        int drawY;

        if ((flags & 1) != 0) {
            drawX = x - cellOffsetX[idx];
        } else {
            drawX = x + cellOffsetX[idx];
        }
        if ((flags & 2) != 0) {
            drawY = y - cellOffsetY[idx];
        } else {
            drawY = y + cellOffsetY[idx];
        }
        // & binds tighter than ^, so only the cell's low 4 flag bits are XORed into flags.
        drawScaledCell(frame, scale, drawX, drawY, flags ^ cellFlags[idx] & 0xf);
    }

    // Scale (8.8 fixed point) and draw a cached frame bitmap
    final void drawScaledCell(int frame, int scale, int x, int y, int flags) {
        // Needs cacheCell to have run for the frame. scale is 8.8 fixed point, so 256 keeps the
        // size and 128 turns a 40 x 30 bitmap into 20 x 15; the screen is taken as 240 x 320.
        short baseWidth = glyphBounds[frame][0];
        short baseHeight = glyphBounds[frame][1];
        short originX = glyphBounds[frame][2];
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int newWidth = baseWidth * scale >> 8;
        int newHeight = baseHeight * scale >> 8;

        if (newWidth == 0) {
            return;
        }
        if (newHeight == 0) {
            return;
        }

        // Only the x origin is scaled and used; y is treated as the bitmap's bottom edge, since
        // the drawn top is y - newHeight.
        int scaledOffsetX = originX * scale >> 8;

        int startX;
        int step;
        int drawX;

        if ((flags & 1) == 0) {
            // Normal X orientation
            if (x + scaledOffsetX >= 240) {
                return;
            }
            if (x + scaledOffsetX + newWidth < 0) {
                return;
            }
            if (x + newWidth + scaledOffsetX > 240) {
                x2 = x + newWidth + scaledOffsetX - 240;
            }
            if (x + scaledOffsetX < 0) {
                x1 = -(x + scaledOffsetX);
                x = -scaledOffsetX;
            }
            startX = 0;
            step = 1;
            drawX = x + scaledOffsetX;
        } else {
            // Flipped X orientation
            if (x - newWidth - scaledOffsetX >= 240) {
                return;
            }
            if (x - scaledOffsetX < 0) {
                return;
            }
            if (x - scaledOffsetX > 240) {
                x1 = x - scaledOffsetX - 240;
            }
            if (x - newWidth - scaledOffsetX < 0) {
                x2 = -(x - newWidth - scaledOffsetX);
                x += x2;
            }
            startX = newWidth - 1 - x1 - x2;
            step = -1;
            drawX = x - (scaledOffsetX + newWidth);
        }

        int startY;
        int yStep;
        int drawY;
        if ((flags & 2) == 0) {
            // Normal Y orientation
            if (y - newHeight >= 320) {
                return;
            }
            if (y < 0) {
                return;
            }
            if (y > 320) {
                y2 = y - 320;
            }
            if (y - newHeight < 0) {
                y1 = -(y - newHeight);
                y = newHeight;
            }
            startY = 0;
            yStep = 1;
            drawY = y - newHeight;
        } else {
            // Flipped Y orientation
            startY = newHeight - 1;
            yStep = -1;
            drawY = y - newHeight;
        }

        // Bounds check for renderer buffer
        if ((newWidth - x1 - x2) * (newHeight - y1 - y2) >= pixelBuffer.length) {
            return;
        }

        // Nearest-neighbour steps in 8.8 fixed point. For example, 40 -> 60 pixels gives (40 << 8)
        // / 60 = 170, about 0.66 source pixel per output pixel. Samples are clamped to the last
        // row and column.
        int uStep = (baseWidth << 8) / newWidth;
        int startU = x1 * uStep;
        int vStep = (baseHeight << 8) / newHeight;
        int v = y1 * vStep;
        // Output rows are as wide as the clipped width; for vertical flips incrPerRow is negative,
        // so rows fill from the bottom.
        int dstIndex = startX + startY * (newWidth - x1 - x2);
        int incrPerRow = yStep * (newWidth - x1 - x2);

        for (int vCur = y1; vCur < newHeight - y2; vCur++) {
            int sampleV = v >> 8;
            int u = startU;
            int saveDstIndex = dstIndex;
            if (sampleV < 0) {
                sampleV = 0;
            }
            if (sampleV >= baseHeight) {
                sampleV = baseHeight - 1;
            }
            int baseSrcIndex = sampleV * baseWidth;
            for (int uCur = x1; uCur < newWidth - x2; uCur++) {
                int sampleU;
                if ((sampleU = u >> 8) < 0) {
                    sampleU = 0;
                }
                if (sampleU >= baseWidth) {
                    sampleU = baseWidth - 1;
                }
                // Colours come from the current page's palette at draw time, so one cached bitmap
                // can be drawn with any page.
                pixelBuffer[dstIndex] = pagePalettes[currentPage][glyphPixels[frame][sampleU + baseSrcIndex] & 0xFF];
                dstIndex += step;
                u += uStep;
            }
            dstIndex = saveDstIndex + incrPerRow;
            v += vStep;
        }

        drawRegionRgb(graphics, pixelBuffer, 0, newWidth - x1 - x2, drawX, drawY, newWidth - x1 - x2,
                newHeight - y1 - y2, hasTransparency);
    }

    // Draw a cached frame bitmap rotated around a pivot with affine texture mapping
    final void drawRotatedCell(int frame, int pivotX, int pivotY, int x, int y, int angle, int flipMode) {
        // Draws a bitmap built by cacheCell, so cacheCell must have run for frame first or
        // glyphBounds/glyphPixels are null. Colours come from the current page's palette at draw
        // time.
        short baseWidth = glyphBounds[frame][0];
        short baseHeight = glyphBounds[frame][1];
        short originX = glyphBounds[frame][2];
        short originY = glyphBounds[frame][3];
        // Edge tables cover up to 320 rows, and each pixelBuffer row is 250 ints wide.
        final int scanlineHeight = 320;
        final int pixelBufferWidth = 250;
        int[] rowMinX = new int[scanlineHeight];
        int[] rowMaxX = new int[scanlineHeight];
        int[] rowStartU = new int[scanlineHeight];
        int[] rowStartV = new int[scanlineHeight];
        int[] rowEndU = new int[scanlineHeight];
        int[] rowEndV = new int[scanlineHeight];

        int[] cornerX = new int[4];
        int[] cornerY = new int[4];
        int[] textureU = new int[4];
        int[] textureV = new int[4];

        // Initialize corner coordinates relative to pivot
        cornerX[0] = x + originX - pivotX;
        cornerY[0] = y + originY - pivotY;
        cornerX[1] = x + originX + baseWidth - pivotX;
        cornerY[1] = y + originY - pivotY;
        cornerX[2] = x + originX + baseWidth - pivotX;
        cornerY[2] = y + originY + baseHeight - pivotY;
        cornerX[3] = x + originX - pivotX;
        cornerY[3] = y + originY + baseHeight - pivotY;

        // Default texture coordinates
        textureU[0] = 0;
        textureV[0] = 0;
        textureU[1] = baseWidth - 1;
        textureV[1] = 0;
        textureU[2] = baseWidth - 1;
        textureV[2] = baseHeight - 1;
        textureU[3] = 0;
        textureV[3] = baseHeight - 1;

        // A horizontal flip swaps the left and right texture columns, so the image is mirrored
        // before rotation.
        if ((flipMode & 1) != 0) {
            // Horizontal flip
            textureU[0] = baseWidth - 1;
            textureV[0] = 0;
            textureU[1] = 0;
            textureV[1] = 0;
            textureU[2] = 0;
            textureV[2] = baseHeight - 1;
            textureU[3] = baseWidth - 1;
            textureV[3] = baseHeight - 1;
        }

        if ((flipMode & 2) != 0) {
            // Vertical flip: reverse corner order
            int[] tempU = new int[4];
            int[] tempV = new int[4];
            for (int i = 0; i < 4; i++) {
                tempU[i] = textureU[i];
                tempV[i] = textureV[i];
            }
            textureU[0] = tempU[3];
            textureV[0] = tempV[3];
            textureU[1] = tempU[2];
            textureV[1] = tempV[2];
            textureU[2] = tempU[1];
            textureV[2] = tempV[1];
            textureU[3] = tempU[0];
            textureV[3] = tempV[0];
        }

        // Rotate corners around pivot using fixed-point trig
        int[] rotCornerX = new int[4];
        int[] rotCornerY = new int[4];
        // The >> 8 below treats products with these values as 8.8 fixed point, so a value of 256
        // acts as 1.0.
        int sin = GameWorld.sine(angle);
        int cos = GameWorld.cosine(angle);
        for (int i = 0; i < 4; i++) {
            // Standard 2D rotation: x' = x cos - y sin and y' = x sin + y cos.
            rotCornerX[i] = cornerX[i] * cos - cornerY[i] * sin >> 8;
            rotCornerY[i] = cornerX[i] * sin + cornerY[i] * cos >> 8;
        }

        // Find topmost vertex (smallest Y)
        int topIndex = 0;
        int minY = rotCornerY[0];
        for (int i = 1; i < 4; i++) {
            if (rotCornerY[i] < minY) {
                minY = rotCornerY[i];
                topIndex = i;
            }
        }

        // Check if polygon is degenerate (horizontal line)
        int polyPartner = (topIndex + 2) % 4;
        if (minY == rotCornerY[polyPartner]) {
            return;
        }

        // Determine left and right edge vertices
        int leftIndex = topIndex - 1;
        if (leftIndex < 0) {
            leftIndex = 3;
        }
        int rightIndex = topIndex + 1;
        if (rightIndex > 3) {
            rightIndex = 0;
        }
        if (rotCornerX[leftIndex] > rotCornerX[rightIndex]) {
            int temp = leftIndex;
            leftIndex = rightIndex;
            rightIndex = temp;
        }

        // Find leftmost X for buffer alignment
        int minX = rotCornerX[leftIndex];
        if (minX > rotCornerX[topIndex]) {
            minX = rotCornerX[topIndex];
        }
        if (minX > rotCornerX[polyPartner]) {
            minX = rotCornerX[polyPartner];
        }

        // Translate to buffer-local coordinates
        for (int i = 0; i < 4; i++) {
            // After this shift, every corner lies at or right of column 0 and at or below row 0 of
            // pixelBuffer. Rows are pixelBufferWidth (250) wide and at most 320 are tracked, so
            // the rotated bounds must fit in 250x320.
            rotCornerX[i] -= minX;
            rotCornerY[i] -= minY;
        }

        // texture steps, shared by the edge walks and the scanlines
        int du = 0;
        int dv = 0;

        // Walk left edge: top to lower-left vertex
        if (rotCornerY[leftIndex] - rotCornerY[topIndex] != 0) {
            // Texture steps per scanline are 8.8 fixed point: u going from 0 to 39 over 20 rows
            // steps (39 << 8) / 20 = 499.
            du = (textureU[leftIndex] - textureU[topIndex] << 8) / (rotCornerY[leftIndex] - rotCornerY[topIndex]);
            dv = (textureV[leftIndex] - textureV[topIndex] << 8) / (rotCornerY[leftIndex] - rotCornerY[topIndex]);
            int texU = textureU[topIndex] << 8;
            int texV = textureV[topIndex] << 8;
            int dx = (rotCornerX[leftIndex] - rotCornerX[topIndex] << 8) / (rotCornerY[leftIndex] - rotCornerY[topIndex]);
            int colStart = rotCornerX[topIndex] << 8;
            // This walk fills rows from 0 down to the left corner, and the next walk continues
            // from there to the bottom corner.
            for (int scanY = 0; scanY < rotCornerY[leftIndex]; scanY++) {
                rowMinX[scanY] = colStart >> 8;
                rowStartU[scanY] = texU;
                rowStartV[scanY] = texV;
                colStart += dx;
                texU += du;
                texV += dv;
            }
        }

        // Walk left edge: lower-left to bottom vertex
        if (rotCornerY[polyPartner] - rotCornerY[leftIndex] != 0) {
            du = (textureU[polyPartner] - textureU[leftIndex] << 8) / (rotCornerY[polyPartner] - rotCornerY[leftIndex]);
            dv = (textureV[polyPartner] - textureV[leftIndex] << 8) / (rotCornerY[polyPartner] - rotCornerY[leftIndex]);
            int texU = textureU[leftIndex] << 8;
            int texV = textureV[leftIndex] << 8;
            int dx = (rotCornerX[polyPartner] - rotCornerX[leftIndex] << 8) / (rotCornerY[polyPartner] - rotCornerY[leftIndex]);
            int colStart = rotCornerX[leftIndex] << 8;
            for (int scanY = rotCornerY[leftIndex]; scanY < rotCornerY[polyPartner]; scanY++) {
                rowMinX[scanY] = colStart >> 8;
                rowStartU[scanY] = texU;
                rowStartV[scanY] = texV;
                colStart += dx;
                texU += du;
                texV += dv;
            }
        }

        // Walk right edge: top to lower-right vertex
        if (rotCornerY[rightIndex] - rotCornerY[topIndex] != 0) {
            du = (textureU[rightIndex] - textureU[topIndex] << 8) / (rotCornerY[rightIndex] - rotCornerY[topIndex]);
            dv = (textureV[rightIndex] - textureV[topIndex] << 8) / (rotCornerY[rightIndex] - rotCornerY[topIndex]);
            int texU = textureU[topIndex] << 8;
            int texV = textureV[topIndex] << 8;
            int dx = (rotCornerX[rightIndex] - rotCornerX[topIndex] << 8) / (rotCornerY[rightIndex] - rotCornerY[topIndex]);
            int colStart = rotCornerX[topIndex] << 8;
            for (int scanY = 0; scanY < rotCornerY[rightIndex]; scanY++) {
                rowMaxX[scanY] = colStart >> 8;
                rowEndU[scanY] = texU;
                rowEndV[scanY] = texV;
                colStart += dx;
                texU += du;
                texV += dv;
            }
        }

        // Walk right edge: lower-right to bottom vertex
        if (rotCornerY[polyPartner] - rotCornerY[rightIndex] != 0) {
            du = (textureU[polyPartner] - textureU[rightIndex] << 8) / (rotCornerY[polyPartner] - rotCornerY[rightIndex]);
            dv = (textureV[polyPartner] - textureV[rightIndex] << 8) / (rotCornerY[polyPartner] - rotCornerY[rightIndex]);
            int texU = textureU[rightIndex] << 8;
            int texV = textureV[rightIndex] << 8;
            int dx = (rotCornerX[polyPartner] - rotCornerX[rightIndex] << 8) / (rotCornerY[polyPartner] - rotCornerY[rightIndex]);
            int colStart = rotCornerX[rightIndex] << 8;
            for (int scanY = rotCornerY[rightIndex]; scanY < rotCornerY[polyPartner]; scanY++) {
                rowMaxX[scanY] = colStart >> 8;
                rowEndU[scanY] = texU;
                rowEndV[scanY] = texV;
                colStart += dx;
                texU += du;
                texV += dv;
            }
        }

        // Rasterize polygon with affine texture mapping
        int bufferStart = 0;
        // Each row's texture step is recomputed from its end values; a zero-width row keeps the
        // previous step and so avoids dividing by zero.
        for (int scanY = 0; scanY < rotCornerY[polyPartner]; scanY++) {
            if (rowMaxX[scanY] != rowMinX[scanY]) {
                du = (rowEndU[scanY] - rowStartU[scanY]) / (rowMaxX[scanY] - rowMinX[scanY]);
                dv = (rowEndV[scanY] - rowStartV[scanY]) / (rowMaxX[scanY] - rowMinX[scanY]);
            }

            int u = rowStartU[scanY];
            int v = rowStartV[scanY];
            int spanStart = rowMinX[scanY];
            int spanEnd = rowMaxX[scanY];
            // The right corner's x is the polygon's full width after the shift, so it is also the
            // width cleared and drawn.
            int rowWidth = rotCornerX[rightIndex];
            int[] palette = pagePalettes[currentPage];
            byte[] textureData = glyphPixels[frame];

            // sample the texture with rounding of the 8.8 coordinates
            for (int scanX = spanStart; scanX < spanEnd; scanX++) {
                // Adding bit 7 moved up to bit 8 rounds each coordinate to the nearest texel: v =
                // 0x2C0 (2.75) becomes 0x3C0 and samples row 3.
                pixelBuffer[bufferStart + scanX] = palette[textureData[(v + (v << 1 & 0x100) >> 8) * baseWidth + (u + (u << 1 & 0x100) >> 8)] & 0xFF];
                u += du;
                v += dv;
            }

            // Clear out-of-span pixels with transparency
            for (int scanX = 0; scanX < spanStart; scanX++) {
                pixelBuffer[bufferStart + scanX] = 0;
            }
            for (int scanX = spanEnd; scanX < rowWidth; scanX++) {
                pixelBuffer[bufferStart + scanX] = 0;
            }

            bufferStart += pixelBufferWidth;
        }

        // The shifted coordinates are moved back by the pivot and minX, and the region's size is
        // the polygon's width and height.
        drawRegionRgb(graphics, pixelBuffer, 0, pixelBufferWidth, pivotX + minX, pivotY + minY,
                rotCornerX[rightIndex], rotCornerY[polyPartner], true);
    }

    /**
     * Must run before renderGlyph stores its first on-demand image, because that step reads and
     * writes these slot arrays.
     */
    public static void initImageCache() {
        for (int set = 0; set < 2; set++) {
            cacheOwners[set] = new RichTextRenderer[cacheSize[set]];
            cacheRef[set] = new int[cacheSize[set]];
            cachePage[set] = new int[cacheSize[set]];
            for (int slot = 0; slot < cacheSize[set]; slot++) {
                cacheOwners[set][slot] = null;
                cachePage[set][slot] = -1;
                cacheRef[set][slot] = -1;
            }
            cacheCursor[set] = 0;
        }
    }

    /**
     * Nulls every ring-held image in its owner's cache and empties the slots; images stored by
     * prepareImages stay in place.
     */
    public static void releaseImageCache() {
        for (int set = 0; set < 2; set++) {
            for (int slot = 0; slot < cacheSize[set]; slot++) {
                if (cacheOwners[set][slot] != null) {
                    cacheOwners[set][slot].imageCache[cachePage[set][slot]][cacheRef[set][slot]] = null;
                }
                cacheOwners[set][slot] = null;
                cachePage[set][slot] = -1;
                cacheRef[set][slot] = -1;
            }
            cacheCursor[set] = 0;
        }
        System.gc();
    }
}
