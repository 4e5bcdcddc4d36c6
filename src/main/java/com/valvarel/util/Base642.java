/*
 * Converts between byte arrays and text in the standard Base64 alphabet (A–Z, a–z, 0–9, '+', '/')
 * with '=' padding, using two lookup tables built once in the static initializer. Encoding turns
 * each 3-byte group into 4 characters and pads the final group. Decoding first compacts out
 * spaces, tabs, CR and LF, then rebuilds 3 bytes from every 4 characters, accepting padding only
 * in the last group. Input with a length that is not a multiple of four, an out-of-alphabet
 * character or wrong padding makes decode return null.
 */
package com.valvarel.util;

public final class Base642 {
    private static char PAD = '=';

    /**
     * Maps a 7-bit character code to its 6-bit value; every code outside the alphabet keeps the
     * 0xff marker that isValidChar tests for, and '=' is one of those.
     */
    private static byte[] DECODE_TABLE = new byte[128];
    /**
     * Maps a 6-bit value 0–63 back to its alphabet character; for those 64 entries it is the exact
     * inverse of DECODE_TABLE.
     */
    private static char[] ENCODE_TABLE = new char[64];

    static {
        int i;
        int j;

        // initialize lookup tables:
        for (i = 0; i < 128; i++) {
            // Every slot starts as the 0xff marker so that only the entries set below count as
            // valid.
            DECODE_TABLE[i] = (byte) 0xff;
        }
        for (i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (i = 'z'; i >= 'a'; i--) {
            // The char constant here equals 26, so 'a'..'z' map to 26..51.
            DECODE_TABLE[i] = (byte) ('\u001a' + i - 'a');
        }
        for (i = '9'; i >= '0'; i--) {
            // '4' has code 52, so the digits '0'..'9' map to 52..61.
            DECODE_TABLE[i] = (byte) ('4' + i - '0');
        }

        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        // 65 和 97 分别代表'A'和'a'的asc2码
        int AascCode = 65;
        int aaascCode = 97;

        /* Fill encode table */
        for (i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) (AascCode + i);
        }
        for (i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (char) (aaascCode + j);
        }
        for (i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (char) ('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';

    }

    /**
     * Shifts every non-whitespace character to the front of data in place and returns how many
     * were kept; slots from that count onward hold leftovers and must be ignored. For example "QU
     * I=" ends with "QUI=" in the first four slots and returns 4. A null array yields 0.
     */
    private static int removeWhiteSpace(char[] data) {
        if (data == null) {
            return 0;
        }
        // count characters that's not whitespace
        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            if (!isWhiteSpace(data[i])) {
                data[newSize++] = data[i];
            }
        }
        return newSize;
    }

    /**
     * 编码
     *
     * @param data byte array to be encoded
     * @return string containing base64 byte data
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        } else {
            // Works in bits: the remainder modulo 24 can only be 0, 8 or 16, meaning zero, one or
            // two bytes left after the full 3-byte groups.
            int numberBit = data.length * 8;
            if (numberBit == 0) {
                return "";
            } else {
                // Rounds up to whole 4-character groups, so 4 bytes (32 bits) give 2 groups and an
                // 8-character result.
                int numberBlock = (numberBit % 24 != 0) ? numberBit / 24 + 1 : numberBit / 24;
                int position = 0;
                int outPosition = 0;
                char[] dataOut = new char[numberBlock * 4];
                // Each full 3-byte group yields four 6-bit indexes; for "Man" (0x4D 0x61 0x6E)
                // they are 19, 22, 5 and 46, giving "TWFu".
                for (int i = 0; i < numberBit / 24; i++) {
                    byte byte1 = data[position++];
                    byte byte2 = data[position++];
                    byte byte3 = data[position++];

                    byte val_4b_byte2 = (byte) (byte2 & (byte) 0xf);
                    byte val_2b_byte1 = (byte) (byte1 & (byte) 0x3);
                    // Java's >> on a byte sign-extends, so for bytes with the top bit set the XOR
                    // clears the copied sign bits: 0xFF >> 2 is -1, and -1 ^ 0xC0 leaves 0x3F
                    // (63). The next two lines do the same for the 4 and 2 remaining bits.
                    byte val_6b_byte1 = ((byte1 & (byte) 0x80) == 0) ? (byte) (byte1 >> 2) : (byte) ((byte) (byte1 >> 2) ^ (byte) 0xc0);
                    byte val_4b_byte1 = ((byte2 & (byte) 0x80) == 0) ? (byte) (byte2 >> 4) : (byte) ((byte) (byte2 >> 4) ^ (byte) 0xf0);
                    byte val_2b_byte3 = ((byte3 & (byte) 0x80) == 0) ? (byte) (byte3 >> 6) : (byte) ((byte) (byte3 >> 6) ^ (byte) 0xfc);

                    dataOut[outPosition++] = ENCODE_TABLE[val_6b_byte1];

                    dataOut[outPosition++] = ENCODE_TABLE[val_4b_byte1 | (val_2b_byte1 << 4)];

                    dataOut[outPosition++] = ENCODE_TABLE[val_2b_byte3 | (val_4b_byte2 << 2)];

                    // Masking with 0x3f needs no sign handling because only the low six bits are
                    // kept.
                    dataOut[outPosition++] = ENCODE_TABLE[byte3 & 0x3f];
                }
                // A remainder of 0 needs no tail, since the loop already filled every output slot.
                switch (numberBit % 24) {
                    // One leftover byte gives its 6 high bits, then its 2 low bits shifted into
                    // place, then two pad characters.
                    case 8:
                        byte byte1 = data[position];
                        byte val_2b_byte1 = (byte) (byte1 & (byte) 0x3);
                        byte val_6b_byte1 = ((byte1 & (byte) 0x80) == 0) ? (byte) (byte1 >> 2) : (byte) ((byte) (byte1 >> 2) ^ (byte) 0xc0);

                        dataOut[outPosition++] = ENCODE_TABLE[val_6b_byte1];

                        dataOut[outPosition++] = ENCODE_TABLE[val_2b_byte1 << 4];

                        dataOut[outPosition++] = (PAD);

                        dataOut[outPosition] = (PAD);
                        break;
                    // Two leftover bytes give three characters plus one pad; the last index holds
                    // the low 4 bits of the second byte shifted left by 2, with zeros below.
                    case 16:
                        byte1 = data[position++];
                        byte byte2 = data[position];

                        byte val_4b_byte2 = (byte) (byte2 & (byte) 0xf);
                        val_2b_byte1 = (byte) (byte1 & (byte) 0x3);
                        val_6b_byte1 = ((byte1 & (byte) 0x80) == 0) ? (byte) (byte1 >> 2) : (byte) ((byte) (byte1 >> 2) ^ (byte) 0xc0);
                        byte val_4b_byte1 = ((byte2 & (byte) 0x80) == 0) ? (byte) (byte2 >> 4) : (byte) ((byte) (byte2 >> 4) ^ (byte) 0xf0);

                        dataOut[outPosition++] = ENCODE_TABLE[val_6b_byte1];

                        dataOut[outPosition++] = ENCODE_TABLE[val_4b_byte1 | (val_2b_byte1 << 4)];

                        dataOut[outPosition++] = ENCODE_TABLE[val_4b_byte2 << 2];
                        dataOut[outPosition] = (PAD);
                        break;
                }
                return new String(dataOut);
            }
        }
    }

    /**
     * Only space, carriage return, line feed and tab count as whitespace; other control characters
     * are kept and later rejected by isValidChar.
     */
    private static boolean isWhiteSpace(char octect) {
        return ((octect == 0x20) || (octect == 0xd) || (octect == 0xa) || (octect == 0x9));
    }

    /**
     * 解码
     * Decodes a byte array from Base64 format. Blanks, tabs and line breaks
     * in the input are skipped.
     *
     * @param data
     *            A String containing Base64 data
     *
     * @return A byte array containing decoded data or null if the input
     *         wasn't properly formed
     */
    public static byte[] decode(String data) {
        if (data == null) {
            return null;
        } else {
            // Works on a copy of the characters, so compacting whitespace does not touch the
            // caller's String.
            char[] dig = data.toCharArray();
            int size = removeWhiteSpace(dig);

            int blocks = size/4;

            // After whitespace removal the length must be a whole number of 4-character groups;
            // input made only of whitespace decodes to an empty array.
            if (size%4 != 0) {
                return null;
            } else if(blocks==0){
                return new byte[0];
            }else{
                int position = 0;
                // Sized for full groups; when the last group carries padding the result is copied
                // into a shorter array below.
                byte[] dataOut = new byte[blocks*3];
                int cache = 0;

                // All groups but the last must hold four alphabet characters, so a '=' anywhere
                // before the final group makes the result null.
                for (int i = 0;i<blocks-1;i++) {
                    char char1 = dig[position++];
                    char char2 = dig[position++];
                    char char3 = dig[position++];
                    char char4 = dig[position++];

                    if (!(isValidChar(char1) && isValidChar(char2))){
                        return null;
                    }else if(!(isValidChar(char3) && isValidChar(char4))){
                        return null;
                    }

                    // Table values are 0–63, so the shifts below never see sign bits, and the
                    // casts to byte drop the bits above eight.
                    byte byte1 = DECODE_TABLE[char1];
                    byte byte2 = DECODE_TABLE[char2];
                    byte byte3 = DECODE_TABLE[char3];
                    byte byte4 = DECODE_TABLE[char4];

                    dataOut[cache++] = (byte) (byte1 << 2 | byte2 >> 4);

                    // By precedence this is ((byte2 & 0xf) << 4) | ((byte3 >> 2) & 0xf).
                    dataOut[cache++] = (byte) ((byte2 & 0xf) << 4 | byte3 >> 2 & 0xf);

                    dataOut[cache++] = (byte) (byte3 << 6 | byte4);
                }
                char char1 = dig[position++];
                char char2 = dig[position++];
                if(!(isValidChar(char1) &&  isValidChar(char2))){
                    return null;
                }
                byte byte1 = DECODE_TABLE[char1];
                byte byte2 = DECODE_TABLE[char2];

                char char3 = dig[position++];
                char char4 = dig[position++];
                // The final group takes one of three forms: four data characters, two data
                // characters plus "==", or three plus "="; any other pattern, such as '=' before a
                // data character, gives null.
                if((isValidChar(char3) && isValidChar(char4))){
                    byte byte3 = DECODE_TABLE[char3];
                    byte byte4 = DECODE_TABLE[char4];

                    dataOut[cache++] = (byte) (byte1 << 2 | byte2 >> 4);

                    dataOut[cache++] = (byte) ((byte2 & 0xf) << 4 | byte3 >> 2 & 0xf);

                    dataOut[cache++] = (byte) (byte4 | byte3 << 6);

                    return dataOut;
                }else if(isPad(char3) && isPad(char4)){
                    // The unused low 4 bits of the second value must be zero; "TQ==" passes (Q is
                    // 16) and decodes to the single byte 77.
                    if((byte2 & 0xf) != 0){
                        return null;
                    }
                    byte[] tempDataOut = new byte[(blocks-1)*3+1];
                    System.arraycopy(dataOut, 0, tempDataOut, 0, (blocks-1)*3);
                    tempDataOut[cache] = (byte) (byte1 << 2 | byte2 >> 4);
                    return tempDataOut;

                }else if(!isPad(char3) && isPad(char4)){
                    byte byte3 = DECODE_TABLE[char3];
                    // The unused low 2 bits of the third value must be zero; "TWE=" (values 19,
                    // 22, 4) passes and decodes to 77 and 97.
                    if((byte3 & 0x3) != 0){
                        return null;
                    }
                    byte[] tempDataOut = new byte[(blocks-1)*3+2];
                    System.arraycopy(dataOut, 0, tempDataOut, 0, (blocks-1)*3);
                    tempDataOut[cache++] = (byte) (byte1 << 2 | byte2 >> 4);
                    tempDataOut[cache] = (byte) (byte3 >> 2 & 0xf | (byte2 & 0xf) << 4);
                    return tempDataOut;
                }else{
                    return null;
                }
            }
        }
    }

    private static boolean isPad(char octect) {
        return (octect == PAD);
    }

    /**
     * Test whether the given char is within the base64 alphabet.
     *
     * char max >127
     * @param octect
     *            The character to test
     *
     * @return true if it is on the list of valid base64 characters, false
     *         otherwise.
     */
    private static boolean isValidChar(char octect) {
        // Characters of 128 or above are rejected before indexing, since the table only covers
        // 7-bit codes.
        return ((octect < 128) && (DECODE_TABLE[octect] != (byte) 0xff));
    }
}
