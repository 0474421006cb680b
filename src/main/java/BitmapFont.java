import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer.
 * Loads .hf font data and .png glyph sheets, optionally recoloured into
 * several palette variants (pages).
 *
 * Supports:
 * - Standard ASCII glyphs and extended glyphs
 * - Extended characters composed of two glyphs
 * - Text wrapping, alignment, clipping and scrolling
 * - Caching of encoded strings
 */
public final class BitmapFont {

    /** Flag set in draw results when lines were scrolled out above the box. */
    private static final int FLAG_SCROLLED = 0x200000;

    /** Flag set in draw results when the text ran past the bottom of the box. */
    private static final int FLAG_OVERFLOW = 0x400000;

    /** CRC-32 lookup table for PNG chunk checksums. */
    private static final int[] CRC_TABLE = new int[256];

    static {
        // This builds the table-driven CRC-32 with the reflected polynomial used by PNG, one entry
        // per byte value.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            CRC_TABLE[n] = c;
        }
    }

    // --- Clip Stack ---

    private int clipX, clipY, clipWidth, clipHeight, clipRight, clipBottom;

    // --- Font Data ---

    /** Width of each glyph, followed by the widths of the extended character pairs. */
    private byte[] glyphWidths;

    /** Character advance widths for measuring. */
    private byte[] charWidths;

    /** Glyph heights from font file. */
    private byte[] glyphHeights;

    /** Glyph vertical offsets. */
    private byte[] glyphYOffsets;

    /** Source X position in sprite sheet. */
    private byte[] glyphSrcX;

    /** Source Y position in sprite sheet. */
    private byte[] glyphSrcY;

    /** Extended character pairs: encoded character followed by the two glyph codes it is drawn with. */
    private char[] extendedChars;

    // --- State ---

    private Image image;
    private int imageCount;
    private int currentPage;
    private Image[] pages;

    /** Number of ASCII glyphs; the extended glyphs follow them. */
    private int glyphBase;

    /** Number of extended glyphs in sprite sheet. */
    private int extendedGlyphCount;

    /** Total glyphs (base + extended). */
    private int glyphTotal;

    /** Height of a line of text in pixels. */
    private int lineHeight;

    /** Horizontal padding between characters. */
    private int glyphPadding;

    /** Number of extended character pairs. */
    private int extendedPairCount;

    /** Extra spacing added to each character width. */
    private int extraSpacing = 0;

    /** Additional vertical spacing between lines. */
    public int lineGap;

    public static GameCanvas activeLoader = null;

    public void setPage(int page) {
        if(pages == null) return;
        // A page number out of range falls back to page 0. With no pages, as for an untinted font,
        // the call does nothing.
        if (page < 0 || page >= pages.length) page = 0;
        currentPage = page;
        image = pages[currentPage];
    }

    private void buildPagesFromTint(InputStream data, int rgba[][]) throws Exception {
        int paletteOffset = 0;
        int paletteSize = 0;

        byte[] palette = null;
        byte temp[];
        int crc = 0;

        // Copy the source PNG chunk by chunk, remembering where the palette is.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        DataInputStream dis = new DataInputStream(data);

        for (int j = 0; j < 8; j++) {
            dos.writeByte(dis.readByte()); // copy header
        }

        for (boolean done = false; !done;) {
            int len = dis.readInt();
            int type = dis.readInt();
            boolean copy = true;

            switch (type) {
                // This only ends the loop. copy stays true, so the IEND chunk is still written
                // below.
                case 0x49454e44: { // IEND
                    done = true;
                    break;
                }
                case 0x504c5445: { // PLTE
                    // This is the offset of the PLTE length field in the copy. The palette bytes
                    // start 8 bytes later and the chunk CRC follows right after them, and
                    // tintPalette relies on this layout.
                    paletteOffset = baos.size();
                    paletteSize = len;
                    dos.writeInt(len);
                    dos.writeInt(type);
                    // The palette is kept apart from the copy so that every tint starts from the
                    // source colours, not from the previous page's tint.
                    palette = new byte[len];
                    dis.readFully(palette, 0, len);
                    dos.write(palette, 0, len);
                    crc = dis.readInt();
                    dos.writeInt(crc);
                    copy = false;
                    break;
                }
            }

            // copy chunk
            if (copy) {
                dos.writeInt(len);
                dos.writeInt(type);
                temp = new byte[len];
                dis.readFully(temp, 0, len);
                dos.write(temp, 0, len);
                crc = dis.readInt();
                dos.writeInt(crc);
            }
        } // for !done

        temp = baos.toByteArray();

        imageCount = rgba.length + 1;
        pages = new Image[imageCount];

        System.gc();
        Runtime.getRuntime().freeMemory();

        // create the root image
        pages[0] = Image.createImage(temp, 0, temp.length);

        // Page 0 is decoded before any tinting, so it keeps the source palette. Each later page
        // overwrites the palette in the same byte array. Each rgba row holds a start and an end
        // colour as 0xRRGGBB, and page i + 1 uses row i.
        for (int i = 0; i < imageCount - 1; i++) {
            tintPalette(temp, palette, paletteOffset, paletteSize, rgba[i][0], rgba[i][1]);
            pages[i + 1] = Image.createImage(temp, 0, temp.length);
        }
        System.gc();
        Runtime.getRuntime().freeMemory();
        setPage(0);
    }

    private static void tintPalette(byte png[], byte palette[], int paletteOffset, int paletteLength, int col0, int col1) {
        int c0[] = new int[3];
        int vc[] = new int[3];

        // start colour and its distance to the end colour
        {
            c0[0] = (col0 >> 16) & 0xff;
            c0[1] = (col0 >> 8) & 0xff;
            c0[2] = (col0 >> 0) & 0xff;

            vc[0] = ((col1 >> 16) & 0xff) - c0[0];
            vc[1] = ((col1 >> 8) & 0xff) - c0[1];
            vc[2] = ((col1 >> 0) & 0xff) - c0[2];

        }

        // Entry 0 is never recoloured. The red byte of every other entry is used as a level from 0
        // to 255 along the ramp.
        for (int i = 1; i < (paletteLength / 3); i++) {
            int level = palette[i * 3];
            if (level < 0) {
                level = level + 256;
            }

            int dest_offset = paletteOffset + 8 + (i * 3);

            for (int j = 0; j < 3; j++) {
                // This is a linear ramp with a 256 divisor. Going from black to 0xFF0000 gives
                // vc[0] = 255, so level 128 yields 128 * 255 >> 8 = 127, and level 255 yields 254.
                int l = c0[j] + (((level * vc[j]) >> 8));
                png[dest_offset + j] = (byte) l;
            }
        }

        // now crc
        {
            // crc over chunk type and data
            int crc = 0xffffffff;

            // The PNG chunk CRC covers the 4 type bytes and the data but not the length, so it
            // starts 4 bytes into the chunk.
            for (int i = paletteOffset + 4; i < paletteOffset + 8 + paletteLength; i++) {
                crc = CRC_TABLE[(crc ^ png[i]) & 0xff] ^ (crc >>> 8);
            }

            // finalize it
            crc = crc ^ 0xffffffff;

            // The CRC is written big-endian straight after the palette data, replacing the source
            // CRC so the recoloured PNG still decodes.
            png[paletteOffset + 8 + paletteLength] = (byte) (crc >> 24);
            png[paletteOffset + 8 + paletteLength + 1] = (byte) (crc >> 16);
            png[paletteOffset + 8 + paletteLength + 2] = (byte) (crc >> 8);
            png[paletteOffset + 8 + paletteLength + 3] = (byte) crc;
        }
    }

    /**
     * @param filename
     *            : resource name without extension.
     */
    public BitmapFont(String filename) {
        loadFontFile(filename);
        try {
            image = Image.createImage(filename + ".png");
        } catch (Exception e) {
            System.out.println("createImage " + filename + " Exception " + e);
        }
    }

    public BitmapFont(String filename, int rgba_adjusts[][]) {
        loadFontFile(filename);

        InputStream i = null;

        try {
            i = Platform.openResource(filename + ".png");

            if (rgba_adjusts == null) {
                image = Image.createImage(i);
            } else {
                buildPagesFromTint(i, rgba_adjusts);
            }
            i.close();
            i = null;
        }catch(Exception E){
            try { i.close(); } catch (Exception e) { }
        }

    }

    /**
     * Loads font definition file (.hf format).
     * Parses glyph widths, positions, and extended character pairs.
     */
    private void loadFontFile(String filename) {
        InputStream s = null;
        try {
            GameCanvas.setShowOverlay(true);
            s = Platform.openResource(filename + ".hf");

            // header bytes not used by the renderer
            s.read();
            s.read();
            s.read();

            glyphPadding = s.read();      // Horizontal padding between characters
            lineHeight = s.read();        // Height of one line in pixels
            glyphBase = s.read();         // Number of ASCII glyphs
            extendedGlyphCount = s.read(); // Number of extended glyphs in sprite sheet
            glyphTotal = glyphBase + extendedGlyphCount;

            // Read extended character pairs
            extendedPairCount = s.read();
            extendedChars = new char[extendedPairCount << 1];

            // Each pair takes 4 bytes: a big-endian encoded character followed by the two glyph
            // codes it is drawn with.
            byte[] extBuf = new byte[extendedPairCount << 2];
            DataInputStream tables = new DataInputStream(s);
            tables.readFully(extBuf);

            // Read glyph source rectangles
            glyphSrcX = new byte[glyphTotal];
            // The .hf file holds these tables in this order, each glyphTotal bytes long: source X,
            // source Y, height, width, then Y offset.
            tables.readFully(glyphSrcX, 0, glyphTotal);
            glyphSrcY = new byte[glyphTotal];
            tables.readFully(glyphSrcY, 0, glyphTotal);
            glyphHeights = new byte[glyphTotal];
            tables.readFully(glyphHeights, 0, glyphTotal);
            // The extendedPairCount slots after the glyph widths are filled below with the pair
            // widths.
            glyphWidths = new byte[glyphTotal + extendedPairCount];
            tables.readFully(glyphWidths, 0, glyphTotal);
            glyphYOffsets = new byte[glyphTotal];
            tables.readFully(glyphYOffsets, 0, glyphTotal);

            // Process extended character pairs (4 bytes each)
            int widthIndex = glyphTotal;
            int bufIndex = 0;
            for (int i = 0; i < extendedPairCount << 1;) {
                char ch1 = (char) (extBuf[bufIndex++] & 0xFF);
                ch1 = (char) (((ch1 << 8) | (extBuf[bufIndex++] & 0xFF)) & 0xFFFF);
                // Pair widths are stored minus glyphPadding because getCharAdvance adds the
                // padding back. As a result a pair measures exactly as wide as its wider glyph.
                byte firstGlyph = extBuf[bufIndex++];
                byte secondGlyph = extBuf[bufIndex++];

                // Store the wider advance of the two glyphs
                glyphWidths[widthIndex++] = (byte) (Math.max(getCharAdvance(firstGlyph), getCharAdvance(secondGlyph)) - glyphPadding & 0xFF);

                extendedChars[i++] = ch1;
                extendedChars[i++] = (char) (((firstGlyph & 0xFF) << 8 | secondGlyph & 0xFF) & 0xFFFF);
            } // for

            // Build character width lookup table
            int maxChars = 0x80 + extendedGlyphCount + extendedPairCount;
            charWidths = new byte[0x100];
            for (int i = 0x20; i < maxChars; i++) {
                // Casting to byte makes codes from 0x80 upward negative, and getCharAdvance maps
                // them to extended glyphs and then to pairs. Codes below 0x20 keep width 0, so
                // line breaks and unmapped bytes add nothing when measured.
                charWidths[i] = (byte) (getCharAdvance((byte) i) & 0xFF);
            }

        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        } finally {
            try {
                if (s != null)
                    s.close();
            } catch (IOException e) {
            }
        }
        GameCanvas.setShowOverlay(false);
    } // loadFontFile()

    /**
     * The field initializer runs before either constructor body, so each font has its id before
     * loading. Ids start at 1, which cachePut requires.
     */
    private int instanceId = nextId();

    /**
     * Converts str into the byte encoding used by the drawing and measuring
     * methods. The first 4 bytes are a header used by wrapText().
     * Results are cached per font instance.
     *
     * @param str
     * @return byte[] array, compatible with this font input
     */
    public final byte[] encodeText(String str) {
        byte[] bufFontMap;

        // check cache...
        if ((bufFontMap = cacheGet(instanceId, str)) != null) {
            // cached. skip.
            return bufFontMap;
        } else {
            char[] txtConv;

            txtConv = new char[str.length()];
            // The 4 header bytes start at zero, which wrapText reads as never wrapped.
            bufFontMap = new byte[txtConv.length + 4];

            if (str == null) {
                return null;
            }

            str.getChars(0, txtConv.length, txtConv, 0);

            for (int i = 0; i < txtConv.length; i++) {
                // Codes below 0x20 also go through the ASCII branch, so '\n' and '\r' survive as
                // line breaks. ASCII beyond the glyph range stays 0.
                if (txtConv[i] >= 0x80) {
                    // This packs the character into the same bits as its two-byte UTF-8 form,
                    // valid for characters up to 0x7FF. For example, 'é' (0xE9) becomes 0xC3A9.
                    char ch = txtConv[i];

                    // pack the character into the form stored in the extended pair table
                    txtConv[i] = (char) (0xC080 | ((ch << 2) & 0x1F00) | (ch & 0x3F));

                    // Scan for encoded "extended" character pair from character code
                    for (int c2 = 0; c2 < (extendedPairCount << 1); c2 += 2) {
                        if (txtConv[i] == extendedChars[c2]) {
                            // Pair p is encoded as 0x80 + extendedGlyphCount + p, just past the
                            // extended glyph codes. A character with no matching pair stays 0, so
                            // it is neither drawn nor measured.
                            bufFontMap[i + 4] = (byte) ((0x80) + (c2 >> 1) + extendedGlyphCount);
                            break;
                        }
                    } // for
                } else if (txtConv[i] < 0x20 + glyphBase) {
                    // Valid normal, standard ASCII character.
                    bufFontMap[i + 4] = (byte) (txtConv[i] & 0x7F);
                }
            } // for

            // mapping finished, put into cache
            cachePut(instanceId, str, bufFontMap);
        } // else

        // The array returned is the one stored in the cache. Every caller for this font and string
        // shares it, including wrapText's in-place line breaks.
        return bufFontMap;
    }

    /**
     * @param ch
     *            : ASCII or extended glyph code
     * @return width in pixels
     */
    private int getCharAdvance(byte ch) {
        if (ch - 0x20 >= glyphWidths.length) {
            return 0;
        }

        // Control codes such as '\n' and '\r' have no width.
        if (0 <= ch && ch < 0x20) {
            return 0;
        }

        // Glyph index 0 is the space character 0x20.
        if ((ch & 0x80) == 0) {
            // Valid normal, standard ASCII character.
            return glyphWidths[ch - 0x20] + glyphPadding;
        }

        // For a byte from 0x80 to 0xFF, XOR with 0xFFFFFF80 leaves code - 0x80. For example, 0x81
        // is -127 and gives index 1 + glyphBase. Codes past the extended glyphs land on the pair
        // widths at glyphTotal + pairIndex, which matches what encodeText writes.
        return glyphWidths[(ch ^ 0xFFFFFF80) + glyphBase] + glyphPadding;
    }

    /**
     * Computes width of the first line of encoded text by summing character widths.
     * Skips the first 4 bytes, which are the header written by encodeText().
     * Used internally by measureText() after encoding.
     */
    public int measureWidth(byte[] buf) {
        return measureWidthLimited(buf, buf.length - 4);
    }

    /**
     * Internal: Measures up to length characters after the 4-byte header,
     * stopping at the first line break.
     */
    private int measureWidthLimited(byte[] buf, int length) {
        int x = 4;
        int width = 0;
        // A zero or negative length returns 0 before the trailing-gap subtraction could push the
        // result below zero.
        if (4 >= (length + 4))
            return 0;

        for (; x < length + 4; x++) {
            if ((buf[x] == '\n') || (buf[x] == '\r')) {
                break;
            }
            width += charWidths[buf[x] & 0xFF] + extraSpacing;
        } // for

        // adjust for first and last character
        width -= glyphPadding + extraSpacing;
        return width;
    }

    // return how many chars can legally fit into totalWidth
    public final int charsFitWidth(String str, int totalWidth) {
        int x, ch, cursorWidth;
        final int length = str.length();
        final byte[] codes = encodeText(str);

        cursorWidth = 0;
        for (x = 0; x < length;) {
            ch = str.charAt(x);
            // stop at a line break
            if ((ch == '\n') || ch == '\r') {
                break;
            }

            // ASCII indexes charWidths directly; other characters by their encoded font code.
            cursorWidth += charWidths[ch < 0x80 ? ch : codes[x + 4] & 0xFF] + extraSpacing;

            // The character that reaches totalWidth is not counted. With 5-pixel advances and
            // totalWidth 12, the third character brings the sum to 15, and 2 is returned.
            if (cursorWidth >= totalWidth) {
                break;
            }
            ++x;
        } // for

        return x;
    }

    public final int maxLineWidth(byte buf[]) {
        int maxLine = 0;
        int tmpWidth;
        int x = 4; // encoded strings always have 4 offset
        int length = buf.length;

        if (x >= length) {
            return 0;
        }

        tmpWidth = 0;

        for (; x < length; x++) {
            if ((buf[x] == '\n') || (buf[x] == '\r')) {
                if (maxLine < tmpWidth) {
                    maxLine = tmpWidth;
                }

                tmpWidth = 0;
                continue;
            }

            tmpWidth += charWidths[buf[x] & 0xFF] + extraSpacing;
        } // for

        // match the last line...
        if (maxLine < tmpWidth) {
            maxLine = tmpWidth;
        }

        // adjust for first and last character
        maxLine -= (glyphPadding + extraSpacing);
        return maxLine;
    }

    public final int charWidth(int ch) {
        return charWidths[ch & 0xFF] + extraSpacing;
    }

    /**
     * Measures pixel width of the first line of a string.
     * @param str : string to measure
     * @return width in pixels
     */
    public final int measureText(String str) {
        return measureWidth(encodeText(str));
    }

    public final int getLineHeight() {
        return lineHeight + lineGap;
    }

    private int measureHeight(byte[] buf) {
        return measureHeightLimited(buf, buf.length - 4);
    }

    /**
     * Internal: Measures the height of up to length characters after the 4-byte header.
     */
    private int measureHeightLimited(byte[] buf, int length) {
        // The result is one line height for the first line plus one per break, minus the gap below
        // the last line. With lineHeight 10, lineGap 2 and one break this gives 12 + 12 - 2 = 22.
        int height = lineHeight + lineGap;
        int x = 4;
        if (4 >= (length + 4))
            return 0;

        for (; x < length + 4; x++) {
            if ((buf[x] == '\n') || (buf[x] == '\r')) {
                height += lineHeight + lineGap;
            }
        } // for
        height -= lineGap;

        return height;
    }

    public final int setLineGap(int lG) {
        lineGap = lG;
        return lineHeight + lineGap;
    }

    /**
     * Word-wraps encoded text in place by turning spaces or underscores into
     * '\r' line breaks. The wrap width and line count are kept in the header.
     *
     * @param buf
     *            : encoded string, modified in place
     * @param width
     *            : number of pixels wide to wrap with
     * @return number of lines
     */
    public final int wrapText(byte[] buf, int width) {
        int x, cursorWidth, returnLines;
        int lastWhiteSpace;
        int length;
        int curFirst;
        if ((buf == null) || buf.length <= 4) {
            return 0;
        }
        length = buf.length;

        cursorWidth = 0;
        x = 4;
        lastWhiteSpace = 0;
        returnLines = 0;
        curFirst = 0; // line beginning

        // the header holds the width of the previous wrap and its line count
        int prevWidth = ((buf[0] & 0x7F) << 8) + (buf[1] & 0xFF);
        // Header bytes 0 and 1 hold the last wrap width (15 bits), and byte 2 holds its line count
        // modulo 256. Wrapping again at the same width just returns that count. A fresh buffer
        // reads as width 0, so wrapping it at width 0 returns 0 without scanning.
        if (prevWidth == width) {
            return buf[2] & 0xFF;
        }

        // undo an earlier wrap: its inserted line breaks become spaces again
        if (prevWidth != 0) {
            do {
                // Every '\r' becomes a space so the text can be wrapped again at a new width.
                if (buf[x] == '\r') {
                    buf[x] = ' ';
                }
            } while (++x < length);
            x = 4;
        } // if

        // do the word wrapping
        for (; x < length; x++) {
            cursorWidth = 0;
            // measure a line
            while (cursorWidth < width && x < length) {
                // explicit newline ends the line
                if ((buf[x] == '\n')) {
                    // The line stops before the '\n', and the for loop's increment steps over it.
                    break;
                }
                cursorWidth += charWidths[buf[x] & 0xFF] + extraSpacing;

                // Spaces and underscores are the only break points.
                if (buf[x] == ' ' || buf[x] == '_') {
                    if (cursorWidth >= width) {
                        // keep following punctuation on this line
                        if ((x + 1 < length) && "!?;:@/-".indexOf(buf[x + 1]) != -1) {
                            x++;
                            continue;
                        }
                        lastWhiteSpace = x;
                        break;
                    }
                    ++x;
                    if (x < length) {
                        // a break point unless punctuation follows
                        if ("!?;:@/-".indexOf(buf[x]) == -1) {
                            lastWhiteSpace = x - 1;
                        }
                        continue;
                    }
                }
                x++;
            } // while in line

            // A full line with no break point after its start is left unbroken.
            if (cursorWidth >= width && lastWhiteSpace > curFirst) {
                // line is full: break it at the last whitespace
                buf[lastWhiteSpace] = '\r';

                // The for loop's increment then starts the next line just after the inserted
                // break.
                x = lastWhiteSpace;
            }
            returnLines++;
            curFirst = x;

        } // for

        // remember wrap width and line count in the header
        buf[0] = (byte) ((width >> 8) & 0xFF);
        buf[1] = (byte) (width & 0xFF);
        buf[2] = (byte) (returnLines & 0xFF);
        return returnLines;
    }

    /**
     * Draws a string without wrapping or clipping box.
     *
     * @param g  graphics
     * @param str string to draw
     * @param x  anchor x
     * @param y  anchor y
     * @param align anchor flags
     * @return bits of the drawEncoded() result shifted right by 10, masked with 0x200
     */
    public final int drawText(Graphics g, String str, int x, int y, int align) {
        return ((drawEncoded(g, encodeText(str), x, y, -1, -1, 0, align) >> 10) & 0x200);
    }

    /**
     * Draws a string word-wrapped to the given width.
     *
     * @return same as drawEncoded(), or 0 for a null or empty string
     */
    public final int drawWrapped(Graphics g, String str, int x, int y, int width, int align) {

        if ((null == str) || (0 == str.length())) {
            return 0;
        }

        byte[] encoded = encodeText(str);

        wrapText(encoded, width);

        return drawEncoded(g, encoded, x, y, width, -1, 0, align);
    }

    /**
     * Draws clipped text and restores the clip afterwards.
     *
     * @param g  graphics
     * @param estr compatible encoded string with font
     * @param x  location
     * @param y  location
     * @param width  box width, zero or less for none
     * @param height  box height, zero or less for none
     * @param scrollY  vertical scroll offset of the text inside the box
     * @param align  anchor flags
     * @return flags 0x200000 (lines scrolled out above) and 0x400000 (overflow at the bottom),
     * <br>or-ed with the drawn height and the widest line shifted left by 10
     */
    public final int drawEncoded(Graphics g, byte[] estr, int x, int y, int width, int height, int scrollY, int align) {
        int clip_x = g.getClipX();
        int clip_y = g.getClipY();
        int clip_width = g.getClipWidth();
        int clip_height = g.getClipHeight();

        // Drawing changes the clip. The caller's clip is put back after every return from the
        // internal method.
        int return_point = drawEncodedInternal(g, estr, x, y, width, height, scrollY, align);

        g.setClip(clip_x, clip_y, clip_width, clip_height);
        // The height occupies bits 0 to 9 and the width starts at bit 10. Heights below 1024 and
        // widths below 2048 keep these apart from each other and from the flags. For example,
        // height 40 and width 100 give 40 | 100 << 10 = 102440.
        return return_point;
    }

    // called through drawEncoded(), which restores the clip afterwards
    private final int drawEncodedInternal(Graphics g, byte[] estr, int x, int y, int width, int height, int scrollY, int align) {
        int cursorIndex = 4;
        int lengthEstr = estr.length;
        int boxY = y;
        int returnFlags = 0;
        int lineHeightSpaced = lineHeight + lineGap;
        int highestLineWidth = 0;

        // 4 = encoded header
        if (4 >= (lengthEstr)) {
            return 0;
        }

        // Initialize default flags if not specified
        if (align == 0) {
            align = Graphics.TOP | Graphics.LEFT;
        }

        // Vertical alignment based on text height
        if ((align & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            boxY -= measureHeight(estr);
        } else if ((align & Graphics.VCENTER) != 0) {
            boxY -= measureHeight(estr) >> 1;
        }
        int lineY = boxY - scrollY;

        // This first save records the caller's clip so that clipTo can intersect the box with it.
        saveClip(g);

        int cursorX;
        if (width > 0) {
            if ((align & Graphics.RIGHT) != 0) {
                cursorX = x - width;
            } else if ((align & Graphics.HCENTER) != 0) {
                cursorX = x - (width >> 1);
            } else {
                cursorX = x;
            }

            if (height > 0) {
                clipTo(g, cursorX, boxY, width, height);
            } else {
                clipTo(g, cursorX, boxY, width, clipHeight);
            }
        } else {
            // With no box width, the current clip width stands in for it when aligning the box.
            if ((align & Graphics.RIGHT) != 0) {
                cursorX = x - clipWidth;
            } else if ((align & Graphics.HCENTER) != 0) {
                cursorX = x - (clipWidth >> 1);
            } else {
                cursorX = x;
            }

            if (height > 0) {
                clipTo(g, cursorX, boxY, clipWidth, height);
            }
        }

        // This second save records the box clip, which drawGlyph puts back after every glyph.
        saveClip(g);

        if (height > 0) {
            // text starts below the box
            if (lineY >= boxY + height - (lineHeightSpaced - lineGap)) {
                return FLAG_SCROLLED;
            }
            // skip the lines scrolled out above the box
            for (; lineY <= boxY - lineHeightSpaced; lineY += lineHeightSpaced) {
                returnFlags |= FLAG_SCROLLED;
                int code;
                // This consumes characters through the next break, dropping one line that lies
                // wholly above the box.
                do {
                    code = estr[cursorIndex++] & 0xFF;
                } while (cursorIndex < lengthEstr && code != '\r' && code != '\n');
                if (cursorIndex >= lengthEstr) {
                    return FLAG_SCROLLED;
                }
            }
            // A line partly above the box is drawn clipped and still gets the scrolled flag.
            if (lineY < boxY) {
                returnFlags |= FLAG_SCROLLED;
            }
        }

        // horizontally aligned text measures its first line before drawing it
        boolean measureLine = (align & (Graphics.HCENTER | Graphics.RIGHT)) != 0;

        // For centred or right-aligned text, the first pass only measures the first line.
        // "continue nextPass" re-enters the for loop without running ++cursorIndex, so the same
        // first character is then drawn.
        nextPass: while (true) {
            for (; cursorIndex < lengthEstr; ++cursorIndex) {
                int code = estr[cursorIndex] & 0xFF;

                if (!measureLine && code >= 0x20) {
                    // A space advances by glyph 0's width without drawing anything.
                    if (code == 0x20) {
                        // draw simple space
                        cursorX += glyphWidths[0] + (glyphPadding + extraSpacing);
                    } else if (code < 0x80) {
                        cursorX += drawGlyph(g, code - 0x20, cursorX, lineY) + (glyphPadding + extraSpacing);
                    } else {
                        code -= 0x80;

                        if (code < extendedGlyphCount) {
                            cursorX += drawGlyph(g, code + glyphBase, cursorX, lineY) + (glyphPadding + extraSpacing);
                        } else {
                            // extended pair: draw both glyphs centred in the pair width
                            int pairIndex = code - extendedGlyphCount;
                            // With mask 8 the first glyph comes from the high byte, and with mask
                            // 0 the second comes from the low byte.
                            for (int mask = 8; mask >= 0; mask -= 8) {
                                int maskAscii = extendedChars[(pairIndex << 1) + 1] >> mask & 0xFF;

                                // A half with a code below 0x20 is left empty.
                                if (maskAscii >= 0x20) {
                                    if (maskAscii < 0x80) {
                                        maskAscii -= 0x20;
                                    } else {
                                        maskAscii -= 0x80 - glyphBase;
                                    }
                                    if (maskAscii < glyphTotal) {
                                        // Subtraction binds tighter than the shift, so the offset
                                        // is (pairWidth - glyphWidth) >> 1. An 8-pixel pair with a
                                        // 4-pixel glyph gives an offset of 2.
                                        drawGlyph(g, maskAscii, cursorX + (glyphWidths[glyphTotal + pairIndex] - glyphWidths[maskAscii] >> 1), lineY);
                                    }
                                }
                            } // for
                            cursorX += glyphWidths[glyphTotal + pairIndex] + (glyphPadding + extraSpacing);
                        }
                    }
                } else if (measureLine || code == '\r' || code == '\n') {
                    if ((align & Graphics.LEFT) == 0) {
                        // width of the line starting here
                        int lineEnd = cursorIndex;
                        // The sum starts with the current byte. On a break that byte is the break
                        // itself, which adds 0 plus extraSpacing. In the measuring pass it is the
                        // first character. The sum then runs through the line that follows, up to
                        // the next break.
                        int totalWidth = charWidths[estr[lineEnd] & 0xFF] + extraSpacing;

                        while (++lineEnd < lengthEstr && estr[lineEnd] != '\n' && estr[lineEnd] != '\r') {
                            totalWidth += charWidths[estr[lineEnd] & 0xFF] + extraSpacing;
                        }

                        int lineWidth = totalWidth - (glyphPadding + extraSpacing);
                        if (lineWidth > highestLineWidth) {
                            highestLineWidth = lineWidth;
                        }

                        if ((align & Graphics.RIGHT) != 0) {
                            cursorX = x - lineWidth;
                        } else if ((align & Graphics.HCENTER) != 0) {
                            cursorX = x - (lineWidth >> 1);
                        } else {
                            cursorX = x;
                        }
                    } else {
                        // Left-aligned lines are measured from the pen position, so this width
                        // includes the gap after the last glyph.
                        int lineWidth = cursorX - x;
                        if (lineWidth > highestLineWidth) {
                            highestLineWidth = lineWidth;
                        }
                        cursorX = x;
                    }

                    if (measureLine) {
                        measureLine = false;
                        continue nextPass;
                    }

                    // When a break moves past the bottom of the box, the result reports the box
                    // width and height, not the widest line.
                    lineY += lineHeightSpaced;
                    if (height > 0 && lineY >= boxY + height) {
                        return returnFlags | FLAG_OVERFLOW | height | (width << 10);
                    }
                }
            } // for

            if ((align & Graphics.LEFT) != 0 && (cursorX - x) > highestLineWidth) {
                highestLineWidth = cursorX - x;
            }

            if (height > 0 && lineY + lineHeightSpaced > boxY + height) {
                return returnFlags | FLAG_OVERFLOW | height | (highestLineWidth << 10);
            }

            // The drawn height runs from the box top to the bottom of the last line. Two lines
            // with lineHeight 10, lineGap 2 and no scroll give 12 + 12 = 24.
            return returnFlags | (lineY + lineHeightSpaced - boxY) | (highestLineWidth << 10);
        }
    }

    private int drawGlyph(Graphics g, int index, int destX, int destY) {
        int glyphWidth = glyphWidths[index];
        int glyphHeight = glyphHeights[index];

        int x = destX;
        int y = destY + glyphYOffsets[index];
        int srcX = glyphSrcX[index] & 0xFF;
        int srcY = glyphSrcY[index] & 0xFF;

        g.drawRegion(image, srcX, srcY, glyphWidth, glyphHeight, 0, x, y, Graphics.LEFT | Graphics.TOP);
        // This puts back the clip saved by the second saveClip after each glyph.
        restoreClip(g);
        return glyphWidth;
    }

    private void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    private void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * This intersects the requested rectangle with the saved clip. An empty intersection leaves
     * the clip unchanged and returns false.
     */
    private boolean clipTo(Graphics g, int clip_x, int clip_y, int clip_width, int clip_height) {
        int right = clip_x + clip_width;
        int left = clip_x;
        if (left < clipX) {
            left = clipX;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        int top = clip_y, bottom = clip_y + clip_height;
        if (top < clipY) {
            top = clipY;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }

        if (right <= left) {
            return false;
        }

        if (bottom <= top) {
            return false;
        }

        g.setClip(left, top, right - left, bottom - top);

        return true;
    }
    // ============================================================================
    // INTEGRATED FONT CACHE
    // Caches encoded text to avoid re-processing same strings
    // ============================================================================

    /**
     * Global font cache entry hash table size.
     */
    private static final int FONTCACHE_ENTRY_HASH_SIZE = 23;
    /**
     * Global font cache maximum number of entries.
     */
    private static int fontcache_size = 0;
    /**
     * Global font cache byte limit.
     */
    private static int fontcache_max_bytes = 0;
    /**
     * Global font cache hash table.
     */
    private static byte[] fontcache_entries = null;
    /**
     * Global font cache hash chain and free list next pointers.
     */
    private static byte[] fontcache_next = null;
    /**
     * Global font cache links towards less recently used entries.
     */
    private static byte[] fontcache_prev = null;
    /**
     * Global font cache links towards more recently used entries.
     */
    private static byte[] fontcache_prev_lru = null;
    /**
     * Global font cache instance ids of the entries.
     */
    private static byte[] fontcache_instance_ids = null;
    /**
     * Global font cache string keys for exact matching.
     */
    private static String[] fontcache_strings = null;
    /**
     * Global font cache encoded text storage.
     */
    private static byte[][] fontcache_encoded = null;
    /**
     * Global font cache most recently used entry index.
     */
    private static byte fontcache_mru = 0;
    /**
     * Global font cache least recently used entry index.
     */
    private static byte fontcache_lru = 0;
    /**
     * Global font cache first free entry index.
     */
    private static byte fontcache_first_empty = 0;
    /**
     * Global font cache used entries counter.
     */
    private static int fontcache_used = 0;
    /**
     * Global font cache approximate bytes in use.
     */
    private static int fontcache_size_bytes = 0;

    private static final Object cacheLock = new Object();

    /**
     * Next font instance id for cache keys.
     */
    private static int nextCacheId = 1;

    static {
        // This runs after the cache field initializers above because static initializers run in
        // textual order. Placed before them, their "= null" and "= 0" would wipe out what
        // initCache sets.
        initCache(16, 2048);
    }

    /**
     * Index 0 means no entry in every link, so the arrays have one slot more than the entry count
     * and real entries are 1 to numberOfEntries. Indices are stored in bytes, hence the cap of 255
     * and unsignedByte on every read.
     */
    private static final void initCache(int numberOfEntries, int approxBytesUsedInCache) {
        // Clamp entries to valid range (min 4, max 255 for byte indexing)
        if (numberOfEntries < 4) {
            numberOfEntries = 4;
        } else if (numberOfEntries > 0xFF) {
            numberOfEntries = 0xFF;
        }

        // Allocate cache structures
        byte[] buckets = new byte[FONTCACHE_ENTRY_HASH_SIZE];
        byte[] next = new byte[numberOfEntries + 1];
        byte[] prev = new byte[numberOfEntries + 1];
        byte[] prevLru = new byte[numberOfEntries + 1];
        byte[] instanceIds = new byte[numberOfEntries + 1];
        String[] keys = new String[numberOfEntries + 1];
        byte[][] values = new byte[numberOfEntries + 1][];

        synchronized (cacheLock) {
            fontcache_size = numberOfEntries;
            fontcache_max_bytes = approxBytesUsedInCache;
            fontcache_entries = buckets;
            // fontcache_next is the hash chain link for used entries and the free list link for
            // free ones.
            fontcache_next = next;
            fontcache_prev = prev;
            fontcache_prev_lru = prevLru;
            fontcache_instance_ids = instanceIds;
            fontcache_strings = keys;
            fontcache_encoded = values;
            fontcache_mru = 0;
            fontcache_lru = 0;
            fontcache_first_empty = 0;

            // chain all entries except zero into the free list
            if (numberOfEntries > 0) {
                fontcache_first_empty = toByte(1);
                // This links 1 to 2 and onward up to numberOfEntries. The last entry keeps 0,
                // which ends the list.
                for (int i = 1; i < fontcache_next.length - 1; i++) {
                    fontcache_next[i] = toByte(i + 1);
                }
            }

            fontcache_used = 0;
            fontcache_size_bytes = 0;
        }

    }

    private static final int nextId() {
        int aNewId;
        synchronized (cacheLock) {
            aNewId = nextCacheId++;
        }
        return aNewId;
    }

    private static byte[] cacheGet(int instanceId, String str) {
        int fcHashEntry;
        int fcEntry;

        fcHashEntry = fontcacheHash(instanceId, str);
        synchronized (cacheLock) {
            fcEntry = fontcacheGetHashEntry(instanceId, str, fcHashEntry);
            if (0 == fcEntry) {
                return null;
            }
            fontcacheUpdateMru(fcEntry);
            return fontcache_encoded[fcEntry];
        }
    }

    private static void cachePut(int instance_id, String str, byte[] encoded) {
        int fc_hash_entry;
        int fc_entry = 0;

        // Ids start at 1, so a zero or negative id is never cached.
        if ((0 >= instance_id) || (null == str) || (null == encoded)) {
            return;
        }

        fc_hash_entry = fontcacheHash(instance_id, str);
        synchronized (cacheLock) {
            fc_entry = fontcacheGetHashEntry(instance_id, str, fc_hash_entry);

            if (0 == fc_entry) {
                // With no free slot, the least recently used entry is dropped first to make one.
                if (0 == fontcache_first_empty) {
                    if (false == fontcacheDestroyLru()) {
                        return;
                    }
                }

                fc_entry = unsignedByte(fontcache_first_empty);
                fontcache_first_empty = fontcache_next[fc_entry];
                // The new entry becomes the head of its bucket chain.
                fontcache_next[fc_entry] = fontcache_entries[fc_hash_entry];
                fontcache_entries[fc_hash_entry] = toByte(fc_entry);
            } else {
                // Replacing an entry first takes back its old count and bytes, so the totals below
                // are not counted twice.
                fontcache_used--;

                if (null != fontcache_strings[fc_entry]) {
                    fontcache_size_bytes -= 2 * fontcache_strings[fc_entry].length();
                }

                if (null != fontcache_encoded[fc_entry]) {
                    fontcache_size_bytes -= fontcache_encoded[fc_entry].length;
                }
            }

            // Now insert the fc entry.
            fontcache_instance_ids[fc_entry] = toByte(instance_id);
            fontcache_strings[fc_entry] = str;
            fontcache_encoded[fc_entry] = encoded;

            fontcache_used++;
            // The cost is estimated as 2 bytes per char plus the encoded array. For example, "Hi"
            // costs 4 + 6 = 10.
            fontcache_size_bytes += 2 * str.length();
            fontcache_size_bytes += encoded.length;

            fontcacheUpdateMru(fc_entry);

            // evict least recently used entries while over the limits
            while (((fontcache_size_bytes > fontcache_max_bytes) || (fontcache_used > fontcache_size))) {
                // Eviction works from the least recently used end. An entry larger than the byte
                // limit on its own is evicted too, after all the others.
                if (!fontcacheDestroyLru()) {
                    break;
                }
            }
        }

    }

    private static int fontcacheHash(int id, String str) {
        int hash = 0;
        hash = str.hashCode() ^ id;
        // Clearing the sign bit keeps the modulo from giving a negative bucket.
        hash = hash & 0x7FFFFFFF;
        hash %= FONTCACHE_ENTRY_HASH_SIZE;
        return hash;
    }

    private static int fontcacheGetHashEntry(int id, String str, int hash) {
        int fc_entry;

        // Look up cache item.
        fc_entry = unsignedByte(fontcache_entries[hash]);
        while (0 != fc_entry) {
            if (fontcache_match(id, str, fontcache_instance_ids[fc_entry], fontcache_strings[fc_entry])) {
                break;
            }
            fc_entry = unsignedByte(fontcache_next[fc_entry]);
        }

        return fc_entry;
    }

    // true on match
    private static boolean fontcache_match(int instance_id, String str, int entry_id, String entry_str) {
        if ((instance_id != entry_id)) {
            return false;
        }

        if (!str.equals(entry_str)) {
            return false;
        }

        return true;
    }

    private static void fontcacheUpdateMru(int fc_entry) {
        int fc_u8Prev;
        int fc_u8Next;

        // An entry already at the front needs no move.
        if (fontcache_mru == fc_entry) {
            return;
        }

        // unlink from its place in the recency list
        fc_u8Prev = unsignedByte(fontcache_prev_lru[fc_entry]);
        fc_u8Next = unsignedByte(fontcache_prev[fc_entry]);

        if (0 != fc_u8Prev) {
            fontcache_prev[fc_u8Prev] = toByte(fc_u8Next);
        }

        if (0 != fc_u8Next) {
            fontcache_prev_lru[fc_u8Next] = toByte(fc_u8Prev);
        }

        // insert in front of the old most recently used entry
        if (0 != fontcache_mru) {
            fontcache_prev_lru[fontcache_mru] = toByte(fc_entry);
        }
        fontcache_prev_lru[fc_entry] = 0;
        fontcache_prev[fc_entry] = fontcache_mru;
        fontcache_mru = toByte(fc_entry);

        // If the entry was the LRU, its more recent neighbour takes over that role.
        if (fc_entry == fontcache_lru) {
            fontcache_lru = toByte(fc_u8Prev);
        }

        // An entry added to an empty list is both the MRU and the LRU.
        if (0 == fontcache_lru) {
            fontcache_lru = toByte(fc_entry);
        }

    } // fontcacheUpdateMru

    private static boolean fontcacheDestroyLru() {

        if (0 == fontcache_lru) {
            return false;
        }
        fontcacheDestroyEntry(fontcache_lru);

        return true;

    }

    private static void fontcacheDestroyEntry(int fc_entry) {
        byte fc_fallthru_prev;
        byte fc_fallthru_next;

        int entryId = unsignedByte(fontcache_instance_ids[fc_entry]);
        String entryStr = fontcache_strings[fc_entry];
        byte[] encoded = fontcache_encoded[fc_entry];

        // The bucket is recomputed from the stored id and string, so it has to hash the same as it
        // did at insert.
        int fc_hash_entry = fontcacheHash(entryId, entryStr);

        fontcache_instance_ids[fc_entry] = 0;
        fontcache_strings[fc_entry] = null;
        fontcache_encoded[fc_entry] = null;

        // remove from the hash chain
        if (unsignedByte(fontcache_entries[fc_hash_entry]) != fc_entry) {
            int prevEntry = unsignedByte(fontcache_entries[fc_hash_entry]);
            for (int chainEntry = unsignedByte(fontcache_next[prevEntry]); chainEntry != 0; chainEntry = unsignedByte(fontcache_next[prevEntry])) {
                if (chainEntry == fc_entry) {
                    fontcache_next[prevEntry] = fontcache_next[chainEntry];
                    break;
                }
                prevEntry = chainEntry;
            }
        } else {
            // entry is the chain head
            fontcache_entries[fc_hash_entry] = fontcache_next[fc_entry];
        }

        // remove from the recency list
        fc_fallthru_prev = fontcache_prev_lru[fc_entry];
        fc_fallthru_next = fontcache_prev[fc_entry];

        if (0 != fc_fallthru_prev) {
            fontcache_prev[fc_fallthru_prev] = fc_fallthru_next;
        }
        if (0 != fc_fallthru_next) {
            fontcache_prev_lru[fc_fallthru_next] = fc_fallthru_prev;
        }

        if (toByte(fc_entry) == fontcache_lru) {
            fontcache_lru = fc_fallthru_prev;
        }

        if (toByte(fc_entry) == fontcache_mru) {
            fontcache_mru = fc_fallthru_next;
        }

        // Clearing the links keeps the rule that entries outside the recency list have zero links.
        fontcache_prev[fc_entry] = 0;
        fontcache_prev_lru[fc_entry] = 0;

        // push onto the free list
        fontcache_next[fc_entry] = fontcache_first_empty;
        fontcache_first_empty = toByte(fc_entry);

        fontcache_used--;

        if (null != entryStr) {
            fontcache_size_bytes -= 2 * entryStr.length();
        }

        if (null != encoded) {
            fontcache_size_bytes -= 1 * encoded.length;
        }
    } // fontcacheDestroyEntry()

    /**
     * Treats signed byte as unsigned (0-255).
     */
    private static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Casts int to byte.
     */
    private static byte toByte(int i) {
        return (byte) i;
    }

}
