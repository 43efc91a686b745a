package it.infofactory.core;

public class ByteUtils {
    /**
     * Each nibble becomes one decimal digit. Example: {0x12,0x34,0x00,0x56} gives 12340056.
     */
    public static long BCDToDecimal(byte b0, byte b1, byte b2, byte b3) {
        byte[] ba = new byte[]{b0, b1, b2, b3};
        return Long.valueOf(BCDtoString(ba));
    }

    public static long BCDToDecimal(byte[] ba) {
        return Long.valueOf(BCDtoString(ba));
    }

    public static String BCDtoString(byte packed) {
        StringBuffer buf = new StringBuffer();
        // High nibble first. The unsigned shift and mask keep a set top bit from producing a
        // negative digit.
        buf.append((byte) (((packed & 0xF0) >>> 4) & 0x0F));
        buf.append((byte) (packed & 0x0F));
        return buf.toString();
    }

    public static String BCDtoString(byte[] packedBCDs) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < packedBCDs.length; i++) {
            buf.append(BCDtoString(packedBCDs[i]));
        }
        return buf.toString();
    }

    /**
     * Bitwise, MSB first, one 32-bit word per call. Pass the returned value back as crc for the
     * next word.
     */
    public static int Crc32(int crc, int value) {
        int poly = 0x04c11db7; // CRC-32 polynom
        int msb = 0x80000000;

        crc = crc ^ value;
        for (int x = 0; x < 32; x++) {
            if ((crc & msb) != 0) {
                crc <<= 1;
                crc ^= poly;
            } else {
                crc <<= 1;
            }
        }
        return crc;
    }

    /**
     * CRC-32 computation with a lookup table. It is faster than the brute force
     * computation.
     *
     * @param crc initial CRC value. Set it 0xFFFFFFFF for a new CRC calculation
     * @param ch  the value to add to the checksum. If you add an int, treat it as a long word
     * @return CRC
     */

    public static int Crc32Fast(int crc, int ch) {
        int[] crcLUT = {
                0x00000000, 0x04c11db7, 0x09823b6e, 0x0d4326d9,
                0x130476dc, 0x17c56b6b, 0x1a864db2, 0x1e475005,
                0x2608edb8, 0x22c9f00f, 0x2f8ad6d6, 0x2b4bcb61,
                0x350c9b64, 0x31cd86d3, 0x3c8ea00a, 0x384fbdbd
        };

        // Eight 4-bit steps consume all 32 bits of crc ^ ch.
        crc = crc ^ ch;
        // >>> 28 keeps the table index within 0..15 even when the top bit is set.
        crc = ((crc << 4) ^ crcLUT[(crc) >>> 28]);
        crc = ((crc << 4) ^ crcLUT[(crc) >>> 28]);
        crc = ((crc << 4) ^ crcLUT[(crc) >>> 28]);
        crc = ((crc << 4) ^ crcLUT[(crc) >>> 28]);
        crc = ((crc << 4) ^ crcLUT[(crc) >>> 28]);
        crc = ((crc << 4) ^ crcLUT[(crc) >>> 28]);
        crc = ((crc << 4) ^ crcLUT[(crc) >>> 28]);
        crc = ((crc << 4) ^ crcLUT[(crc) >>> 28]);

        return crc;
    }

    public static int getIntValue(byte b0) {
        return (b0 & 0xFF);
    }

    public static int getIntValue(byte b0, byte b1) {
        int b0i = (b0 & 0xFF) << 8;
        int b1i = (b1 & 0xFF);

        return b0i + b1i;
    }

    public static int getIntValue(byte b0, byte b1, byte b2) {
        int b0i = (b0 & 0xFF) << 16;
        int b1i = (b1 & 0xFF) << 8;
        int b2i = (b2 & 0xFF);

        return b0i + b1i + b2i;
    }

    /**
     * The result is negative when b0 >= 0x80. Use getLongValue for an unsigned value.
     */
    public static int getIntValue(byte b0, byte b1, byte b2, byte b3) {
        int b0i = (b0 & 0xFF) << 24;
        int b1i = (b1 & 0xFF) << 16;
        int b2i = (b2 & 0xFF) << 8;
        int b3i = (b3 & 0xFF);

        return b0i + b1i + b2i + b3i;
    }

    public static long getLongValue(byte b0, byte b1, byte b2, byte b3) {
        long b0i = (long) (b0 & 0xFF) << 24;
        long b1i = (long) (b1 & 0xFF) << 16;
        long b2i = (long) (b2 & 0xFF) << 8;
        long b3i = (b3 & 0xFF);

        return b0i + b1i + b2i + b3i;
    }

    public static byte negate(byte b) {
        return (byte) ((~b) & 0xFF);
    }

    /**
     * Method to create a single byte from an integer value
     *
     * @param i the value
     * @return byte from the int
     */
    public static byte getSingleByteValue(int i) {
        return (byte) (i & 0xFF);
    }

    /**
     * Method to convert a byte to hex string.
     *
     * @param b byte to convert
     * @return String value in Hex
     */
    public static String hexToString(byte b) {
        // Two uppercase hex digits plus a trailing space. A negative byte prints as unsigned, so
        // 0xFF gives "FF ".
        return String.format("%02X ", b);
    }

    public static byte getMostSignificantByte(short val) {
        return (byte) ((val & 65280) >> 8);
    }

    public static byte getLeastSignificantByte(short val) {
        return (byte) (val & 255);
    }

    /**
     * For 0x12345678: LswLsb is 0x78, LswMsb 0x56, MswLsb 0x34 and MswMsb 0x12.
     */
    public static byte getLswLsb(long lsw) {
        return (byte) (lsw & 0xFF);
    }

    public static byte getLswMsb(long lsw) {
        return (byte) ((lsw & 0xFF00) >> 8);
    }

    public static byte getMswLsb(long msw) {
        return (byte) ((msw & 0xFF0000) >> 16);
    }

    public static byte getMswMsb(long msw) {
        return (byte) ((msw & 0xFF000000) >> 24);
    }
}
