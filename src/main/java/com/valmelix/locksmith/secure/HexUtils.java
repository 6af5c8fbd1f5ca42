/*
 * Converts bytes to lowercase or uppercase hex text through a 512-entry lookup table built once
 * when the class loads. It also converts between char arrays, UTF-8 bytes and strings. Each UTF-8
 * conversion zeroes its input array after use, so callers lose their copy of the data they pass
 * in.
 */
package com.valmelix.locksmith.secure;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class HexUtils {
    /**
     * Byte value v owns entries 2v and 2v+1, which hold the ASCII codes of its high and low hex
     * digits.
     */
    private static final byte[] hexTable = new byte[512];

    static {
        char[] chars = "0123456789abcdef".toCharArray();

        // Calculate hex table
        for (int i = 0, j = 0; i < 256; i++) {
            // Example: i = 0xA7 (167) writes 'a' at index 334 and '7' at index 335.
            hexTable[j++] = (byte) chars[(i >>> 4) & 0xf];
            hexTable[j++] = (byte) chars[i & 0xf];
        }
    }

    // Uppercase helper
    public static String toHexUpper(byte[] input) {
        return toHex(input).toUpperCase();
    }

    // Fast public method for converting bytes into hex string
    public static String toHex(byte[] input) {
        // Two output characters per input byte; an empty input gives an empty string.
        final byte[] results = new byte[input.length << 1];
        int i = 0;
        int
                offset;

        for (byte b : input) {
            // Masking with 0xff maps a negative byte to 0..255 before doubling, so the offset
            // stays inside the table; byte -1 gives offset 510.
            offset = (b & 0xff) << 1;
            System.arraycopy(hexTable, offset, results, i << 1, 2);
            i++;
        }

        return new String(results);
    }

    public static byte[] encodeUtf8(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer utf8Buffer = StandardCharsets.UTF_8.encode(charBuffer);

        byte[] bytes = new byte[utf8Buffer.limit()];
        utf8Buffer.get(bytes);

        // CharBuffer.wrap shares the caller's array, so this zeroes the caller's chars; the
        // encoded buffer's backing array can be longer than its limit and is wiped whole.
        Arrays.fill(charBuffer.array(), (char) 0);
        Arrays.fill(utf8Buffer.array(), (byte) 0);

        return bytes;
    }

    public static char[] decodeUtf8Chars(byte[] utf8Bytes, int length) {
        ByteBuffer utf8Buffer = ByteBuffer.wrap(utf8Bytes);
        CharBuffer charBuffer = StandardCharsets.UTF_8.decode(utf8Buffer);

        // Keeps only the first length chars of the decoded array; if length exceeds that array,
        // copyOfRange pads the result with zero chars.
        char[] result = Arrays.copyOfRange(charBuffer.array(), 0, length);

        Arrays.fill(utf8Bytes, (byte) 0);
        Arrays.fill(charBuffer.array(), (char) 0);

        return result;
    }

    public static String decodeUtf8String(byte[] utf8Bytes) {
        String result = new String(utf8Bytes, StandardCharsets.UTF_8);

        Arrays.fill(utf8Bytes, (byte) 0);

        return result;
    }
}
