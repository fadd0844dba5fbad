/*
 * Turns hex text into bytes, two digits per byte with the high nibble first. Each byte is then
 * XOR-ed with the key, repeated cyclically, and the result is built into a string using the
 * platform default charset.
 */
package app.core;

public class StringDecoder {
    public static byte[] xorKey = new byte[] {};

    public static String decode(String cipher) {
        return xorDecode(hex2bytes(cipher));
    }

    public static String xorDecode(byte[] xorCipher) {
        StringBuilder sb = new StringBuilder();
        byte[] xored = new byte[xorCipher.length];
        for (int i = 0; i < xorCipher.length; i++) {
            xored[i] = (byte) (xorCipher[i] ^ xorKey[i % xorKey.length]);
        }

        sb.append(new String(xored));
        return sb.toString();
    }

    public static byte[] hex2bytes(String stringData) {
        byte[] data = new byte[stringData.length() / 2];
        for (int index = 0; index < stringData.length();) {
            // "4f" gives 4 << 4 = 0x40, and the next line adds 15 to make 0x4f. An odd-length
            // input throws, because the last pair reaches past the array's end.
            data[index / 2] = (byte) (Character.digit(stringData.charAt(index++), 16) << 4);
            data[(index - 1) / 2] += (byte) Character.digit(stringData.charAt(index++), 16);
        }
        return data;
    }
}
