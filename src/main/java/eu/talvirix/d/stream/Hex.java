package eu.talvirix.d.stream;

/**
 * Lower-case hex text of bytes, and back.
 */
public class Hex {

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Either case is read. An odd length reads as if led by a 0, e.g. "abc" gives 0x0a 0xbc; a
     * character that is no hex digit throws IllegalArgumentException.
     */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (digit(hex.charAt(2 * i)) << 4 | digit(hex.charAt(2 * i + 1)));
        }
        return bytes;
    }

    private static int digit(char c) {
        int digit = Character.digit(c, 16);
        if (digit < 0) {
            throw new IllegalArgumentException("Not a hex digit: " + c);
        }
        return digit;
    }
}
