package it.infofactory.core;

/**
 * Static helpers for building and parsing frames. Multi-byte values are most significant byte
 * first, except in the methods named BigEndian, which read the first byte as the least
 * significant.
 */
public class ByteArrayUtils {
    /**
     * Calculate the checksum of a byte array. The checksum is a sum of the values of the byte array in Bigendian mode.
     *
     * @param data   byte array
     * @param length length of the entire array (all the bytes)
     * @return checksum
     */
    public static short calculateChecksum(byte[] data, int length) {
        short result = 0;
        // Sums bytes 1 to length - 4. This skips the start byte and the last three bytes, which
        // are the two checksum bytes and the end byte. Example: length 8 sums indices 1..4. The
        // short total wraps modulo 65536. A length below 5 returns 0.
        for (int i = 1; i < length - 3; i++) {
            result += data[i] & 0xFF;
        }
        return result;
    }

    /**
     * Put the checksum into the the command byte array
     *
     * @param cmd
     * @return
     */
    public static byte[] checkSum(byte[] cmd)
    {
        // Writes in place and returns the same array: high byte at length - 3, low byte at length
        // - 2, last byte left for END. Example: a sum of 0x01F4 is stored as 0x01, 0xF4.
        short result = ByteArrayUtils.calculateChecksum(cmd, cmd.length);
        // big endian format
        cmd[cmd.length-3 ] = (byte)((result & 0xFF00) >> 8);
        cmd[cmd.length-2 ] = (byte)(result & 0x00FF);
        return cmd;
    }

    /**
     * Copy an array
     *
     * @param from
     * @return
     */
    public static byte[] copyArray(byte[] from) {
        byte[] to = new byte[from.length];
        for (int i = 0; i < from.length; i++) {
            to[i] = from[i];
        }
        return to;
    }

    /**
     * Copy a byte array (1D) to another one
     *
     * @param from source array
     * @param n    size of the new array
     * @return new array
     */
    public static byte[] copyArray(byte[] from, int n) {
        // An n larger than from.length throws ArrayIndexOutOfBoundsException. A smaller n
        // truncates.
        byte[] to = new byte[n];

        for (int i = 0; i < n; i++) {
            to[i] = from[i];
        }

        return to;
    }

    /**
     * Copy a string byte array into another byte array until a 0 value
     * is encountered or until maxLen bytes are copied
     *
     * @param txt
     * @param offset
     * @param maxLen
     * @return
     */
    public static byte[] copyStrByteArray(byte[] txt, int offset, int maxLen) {
        // Stops at the first zero or after maxLen bytes. Example: {0x41,0x42,0x00,0x43}, offset 0,
        // maxLen 4 gives 2 bytes. The array must cover offset + maxLen - 1 unless a zero comes
        // earlier.
        int n = 0;
        while (n < maxLen && txt[n + offset] != 0)
            n++;

        byte[] temp = new byte[n];
        for (int i = 0; i < temp.length; i++)
            temp[i] = txt[i + offset];

        return temp;
    }

    /**
     * Calculate the CRC32 checkum
     *
     * @param data
     */
    public static void crc32Checksum(final byte[] data) {
        int crc = 0xFFFFFFFF;
        // Each word takes up to four bytes, the first as the lowest, each read as unsigned.
        for (int i = 0, k; i < data.length; ) {
            if (i + 3 < data.length) {
                k = (data[i + 0] & 0xFF) + ((data[i + 1] & 0xFF) << 8) + ((data[i + 2] & 0xFF) << 16) + ((data[i + 3] & 0xFF) << 24);
            } else if (i + 2 < data.length) {
                k = (data[i + 0] & 0xFF) + ((data[i + 1] & 0xFF) << 8) + ((data[i + 2] & 0xFF) << 16);
            } else if (i + 1 < data.length) {
                k = (data[i + 0] & 0xFF) + ((data[i + 1] & 0xFF) << 8);
            } else {
                k = data[i + 0] & 0xFF;
            }

            crc = ByteUtils.Crc32Fast(crc, k);
            i += 4;
        }

        System.out.printf("%08X test\n", crc);
    }

    /**
     * Create 2 bytes for the given integer (value <= 0xFFFF)
     *
     * @param value
     * @return
     */
    public static byte[] get2ByteValue(int value) {
        // Keeps only the low 16 bits, high byte first. Example: 0x1234 gives {0x12,0x34}, and
        // 0x12345 gives {0x23,0x45}.
        byte[] res = new byte[2];
        res[0] = (byte) ((value & 0xFF00) >> 8);
        res[1] = (byte) (value & 0x00FF);
        return res;
    }

    /**
     * Create 4 bytes for the given value
     *
     * @return
     */
    public static byte[] get4ByteValue(long value) {
        // Keeps the low 32 bits, high byte first.
        byte[] res = new byte[4];
        res[0] = (byte) ((value >> 24L) & 0xFF);
        res[1] = (byte) ((value >> 16L) & 0xFF);
        res[2] = (byte) ((value >> 8L) & 0xFF);
        res[3] = (byte) (value & 0xFF);
        return res;
    }

    /**
     * Create 1 byte for the given value
     *
     * @return
     */
    public static byte[] getByteValue(int value) {
        byte[] res = new byte[1];
        res[0] = (byte) (value & 0x00FF);
        return res;
    }

    /**
     * Return the 2 byte value from an array at the given start position
     *
     * @return
     */
    @Deprecated
    public static int getIntValue(byte[] array, int startPosition) {
        // The first byte is the high byte. Example: {0x01,0x02} gives 258.
        int index = startPosition;
        byte b0 = array[index];
        int b0i = (b0 & 0xFF) << 8;

        byte b1 = array[index + 1];
        int b1i = (b1 & 0xFF);

        return b0i + b1i;
    }


    /**
     * Return the 2 byte value from an array at the given start position
     *
     * @return
     */
    @Deprecated
    public static int getIntValueBigEndian(byte[] array, int startPosition) {
        // The first byte is the low byte. Example: {0x01,0x02} gives 513.
        int index = startPosition;
        byte b0 = array[index];
        int b0i = b0 & 0xFF;

        byte b1 = array[index + 1];
        int b1i = (b1 & 0xFF) << 8;

        return b0i + b1i;
    }

    /**
     * Return the 3 byte value from an array at the given start position
     *
     * @return
     */
    @Deprecated
    public static int getIntValueFrom3Byte(byte[] array, int startPosition) {
        int index = startPosition;
        byte b0 = array[index];
        int b0i = (b0 & 0xFF) << 16;

        byte b1 = array[index + 1];
        int b1i = (b1 & 0xFF) << 8;

        byte b2 = array[index + 2];
        int b2i = (b2 & 0xFF);

        return b0i + b1i + b2i;
    }

    /**
     * Return the long value (32bit) from an array at the given start position
     *
     * @return
     */
    public static long getLongValue(byte[] array, int startPosition) {
        // Returns a long, so 0xFF 0xFF 0xFF 0xFF stays positive as 4294967295.
        int index = startPosition;
        byte b0 = array[index];
        long b0i = (long) (b0 & 0xFF) << 24;

        byte b1 = array[index + 1];
        long b1i = (long) (b1 & 0xFF) << 16;

        byte b2 = array[index + 2];
        long b2i = (long) (b2 & 0xFF) << 8;

        byte b3 = array[index + 3];
        long b3i = (b3 & 0xFF);

        return b0i + b1i + b2i + b3i;
    }

    /**
     * The first byte is the least significant.
     */
    public static long getLongValueBigEndian(byte[] array, int startPosition) {
        int index = startPosition;

        byte b0 = array[index];
        long b0i = (b0 & 0xFF);

        byte b1 = array[index + 1];
        long b1i = (long) (b1 & 0xFF) << 8;

        byte b2 = array[index + 2];
        long b2i = (long) (b2 & 0xFF) << 16;

        byte b3 = array[index + 3];
        long b3i = (long) (b3 & 0xFF) << 24;

        return b0i + b1i + b2i + b3i;
    }

    /**
     * @param array
     * @param offset
     * @return
     */
    public static String getString(byte[] array, int offset, int length) {
        byte[] bytes = new byte[length];
        // Copies exactly length bytes from offset, so zero bytes inside that range are kept in the
        // string.
        System.arraycopy(array, offset, bytes, 0, length);
        String str = "";
        try {
            str = new String(bytes, "UTF-8"); // Best way to decode using "UTF-8"
        } catch (Exception e) {
            str = new String(bytes); // Usually a good default
        }
        return str;
    }

    /**
     * Returns a string without the zero termination of a byte array. Note: uses copyStrByteArray function
     *
     * @param array
     * @param offset
     * @return
     */
    public static String getStringWithoutZeroTermination(byte[] array, int offset, int length) {
        // The text ends at the first zero byte within length, so no trailing zeros reach the
        // string.
        byte[] temp = copyStrByteArray(array, offset, length);
        return getString(temp, 0, temp.length);
    }

    /**
     * Return a sub array
     *
     * @param array
     * @param offset
     * @param length
     * @return the sub array
     */
    public static byte[] getSubArray(byte[] array, int offset, int length) {
        byte[] temp = new byte[length];
        for (int i = 0; i < length; i++)
            temp[i] = array[offset + i];

        return temp;
    }

    /**
     * Return a sub array (ints)
     *
     * @param array
     * @param offset
     * @param length
     * @return the sub array
     */
    public static int[] getSubIntArray(byte[] array, int offset, int length) {
        int[] temp = new int[length];
        // Bytes are sign-extended, so 0xFF becomes -1.
        for (int i = 0; i < length; i++)
            temp[i] = array[offset + i];

        return temp;
    }

    /**
     * Check if the response carries an ACK at the given position
     *
     * @param responseArray 	the byte array of the response
     * @param ackPos				the ack/nack position in the byte array
     * @return ack
     */
    public static boolean isAck(byte[] responseArray, int ackPos) {
        // No bounds check, so ackPos must lie inside the array.
        return responseArray[ackPos] == ProtocolConstants.ACK;
    }

    /**
     * Check if the response carries a NACK at the given position
     *
     * @param responseArray 	the byte array of the response
     * @param nackPos				the ack/nack position in the byte array
     * @return nack
     */
    public static boolean isNAck(byte[] responseArray, int nackPos) {
        return responseArray[nackPos] == ProtocolConstants.NACK;
    }

    public static String printBytesinHexStr(byte[] data) {
        String resp = "";
        // An empty array returns placeholder text, not an empty string.
        if (data.length == 0) {
            return "Empty value!";
        }
        for (byte b : data) {
            resp += ByteUtils.hexToString(b);

        }
        return resp;
    }

    public static String printBytesinHexStr(byte[] data, int start, int end) {
        String resp = "";
        if (data.length == 0) {
            return "Empty value!";
        }
        // end is exclusive. start == end on a non-empty array returns "".
        for (int i = start; i < end; i++) {
            resp += String.format("%02X ", data[i]);
        }
        return resp;
    }

    /**
     * Check if the response has a payload or not
     *
     * @param responseArray 	the byte array of the response
     * @param dataLengthPos	the payload length position in the byte array
     * @return has the payload or not
     */
    public static boolean responseWithPayload(byte[] responseArray, int dataLengthPos) {
        // The byte at this position holds either ACK/NACK or a payload length. Any other value
        // means a payload follows.
        if (responseArray[dataLengthPos] != ProtocolConstants.ACK && responseArray[dataLengthPos] != ProtocolConstants.NACK)
            return true;

        return false;
    }

    /**
     * Swap two elements in an array
     *
     * @param command
     * @param x
     * @param y
     */
    public static void switchBytes(byte[] command, int x, int y) {
        byte temp = command[x];
        command[x] = command[y];
        command[y] = temp;
    }

    /**
     * Method to validate the checksum on the received answer
     *
     * @param response the response byte array
     * @param length   the length of the array
     * @return status
     */
    public static boolean validateChecksum(byte[] response, int length) {
        // Reads the stored checksum from the same two positions checkSum writes. Both sides are
        // compared as short, so a wrapped sum still matches.
        short checkSumRes = (short) (((response[length - 3] & 0xFF) << 8));
        short checkSumValRes = (short) ((response[length - 2] & 0xFF));
        short checkSumResTot = (short) (checkSumRes + checkSumValRes);

        short checkSumCalc = calculateChecksum(response, length);
        return checkSumCalc == checkSumResTot;
    }

    /**
     * @param response
     * @param length
     * @throws InvalidMessageException
     */
    public static void validateChecksumOrThrow(byte[] response, int length) throws InvalidMessageException {
        // Same comparison as validateChecksum, but a mismatch throws with both values in the
        // message.
        short checkSumRes = (short) (((response[length - 3] & 0xFF) << 8));
        short checkSumValRes = (short) ((response[length - 2] & 0xFF));
        short checkSumResTot = (short) (checkSumRes + checkSumValRes);

        short checkSumCalc = calculateChecksum(response, length);
        if (checkSumCalc != checkSumResTot) {
            throw new InvalidMessageException("Invalid checksum: expected " + checkSumResTot + " but found " + checkSumCalc);
        }
    }
}
