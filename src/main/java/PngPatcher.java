public final class PngPatcher {

    /**
     * Fixed PNG signature followed by an IHDR chunk prefix; patchPalette starts its search after
     * this many bytes.
     */
    private static final byte[] pngHeader = {
        (byte) 0x89,
        (byte) 0x50,
        (byte) 0x4E,
        (byte) 0x47,
        (byte) 0x0D,
        (byte) 0x0A,
        (byte) 0x1A,
        (byte) 0x0A,
        0x00,
        0x00,
        0x00,
        0x0D,
        0x49,
        0x48,
        0x44,
        0x52,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x01,
        0x03,
        0x00,
        0x00,
        0x00};
    private static final byte[] paletteTag = {0x50, 0x4C, 0x54, 0x45}; // "PLTE"   
    /**
     * Length of the IEND chunk; the search stops before reaching it.
     */
    private static final byte[] pngTrailer = {0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
    private static int[] crcTable = new int[256];

    static {
        int i, j, n;
        for (i = 0; i < 256; i++) {
            n = i;
            j = 8;
            while (--j >= 0) {
                if ((n & 1) != 0) {
                    n = 0xedb88320 ^ (n >>> 1);
                } else {
                    n >>>= 1;
                }
            }
            crcTable[i] = n;
        }
    }

    /**
     * Recolors the given PNG by rewriting every entry of its palette and
     * recalculating the CRC of the PLTE chunk. The data is modified in place.
     *
     * @param pngData PNG data that will be modified
     * @param high value that is combined with the complement of {@code low}
     * and ORed into each palette entry
     * @param low value whose complement is XORed into each palette entry
     * @return the modified PNG data for convenience or <code>null</code> when
     * pngData is null
     * @throws Exception if no PLTE chunk was found
     */
    public static byte[] patchPalette(byte[] pngData, int high, int low) throws Exception {
        if (pngData == null) {
            return null;
        }

        int plteIndex = 0;
        // Combined with the XOR in the loop below, each entry ends up as (entry | high ^ ~low) ^
        // ~low.
        high = high ^ ~low;

        // find the PLTE tag
        for (int i = pngHeader.length; i < pngData.length; ++i) {
            // Stops before the trailer so a tag split over the end is never read, and throws when
            // no PLTE is found.
            if (i + 4 > pngData.length - pngTrailer.length) {
                throw new Exception("PLTE chunk not found!");
            }
            if (pngData[i] == paletteTag[0] && pngData[i + 1] == paletteTag[1] && pngData[i + 2] == paletteTag[2] && pngData[i + 3] == paletteTag[3]) {
                plteIndex = i;
                break;
            }
        }

        // calculate palette entry count from the chunk length
        int entryCount = (readInt(pngData, plteIndex - 4) / 3);

        // change to palette data
        int idx = plteIndex + 4;

        for (int j = 0; j < entryCount; ++j) {
            writeUInt24(pngData, idx, (readUInt24(pngData, idx) | high) ^ ~low);
            idx += 3;
        }

        // recalculate the CRC of the modified PLTE chunk (CRC is the last 4 bytes of the chunk)
        writeInt(pngData, idx, crc32(pngData, plteIndex, 4 + entryCount * 3));

        return pngData;
    }

    private static int writeInt(byte[] bytes, int idx, long val) {
        bytes[idx++] = (byte) (val >> 24);
        bytes[idx++] = (byte) (val >> 16);
        bytes[idx++] = (byte) (val >> 8);
        bytes[idx++] = (byte) (val);
        return idx;
    }

    private static int readInt(byte[] Data, int idx) {
        return ((Data[idx++] & 0xFF) << 24) | ((Data[idx++] & 0xFF) << 16) | ((Data[idx++] & 0xFF) << 8) | (Data[idx] & 0xFF);
    }

    private static int readUInt24(byte[] Data, int idx) {
        return ((Data[idx++] & 0xFF) << 16) | ((Data[idx++] & 0xFF) << 8) | (Data[idx] & 0xFF);
    }

    private static int writeUInt24(byte[] buf, int idx, int val) {
        buf[idx++] = (byte) (val >> 16);
        buf[idx++] = (byte) (val >> 8);
        buf[idx++] = (byte) (val);
        return idx;
    }

    /**
     * Returns the CRC widened to a long so the top bit is not read as a sign.
     */
    private static long crc32(byte[] bytes, int offset, int length) {
        int crc = 0xFFFFFFFF;
        while (--length >= 0) {
            crc = crcTable[(crc ^ bytes[offset++]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc & 0xFFFFFFFFL;
    }
}
