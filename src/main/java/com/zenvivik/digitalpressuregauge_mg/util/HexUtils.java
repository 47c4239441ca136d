/*
 * Converts between bytes and hex text in which spaces may separate digit pairs. Bytes render as
 * upper-case pairs joined by single spaces. Parsing strips every space and upper-cases first, so
 * "0a ff" and "0AFF" read the same. isHexString can check text before it is parsed.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

import java.util.Locale;

public class HexUtils {
    private static final char[] hexDigits =
            "0123456789ABCDEF".toCharArray();

    /**
     * Only the first size bytes are used, and a size beyond the array length throws. {0x0A,
     * (byte)0xFF} with size 2 gives "0A FF", with the trailing space trimmed.
     */
    public static String bytesToHexString(byte[] bytes, int size) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < size; j++) {
            sb.append(hexDigits[(bytes[j] & 0xFF) >> 4]);
            sb.append(hexDigits[bytes[j] & 0x0F]);
            sb.append(' ');
        }
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    public static boolean isHexString(String hexString) {
        String replace_hexString = hexString.trim()
                .replace(" ", "")
                .toUpperCase(Locale.US);
        int size = replace_hexString.length();
        // Requires an even count of at least two digits, so "0A1" is rejected.
        if (size <= 1 || size % 2 != 0) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (!"0123456789ABCDEF".contains(replace_hexString.substring(i, i + 1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes digit pairs into bytes, then builds a String with the platform default charset, so
     * "4142" gives "AB". An odd final digit is dropped.
     */
    public static String hexStringToString(String hexString) {
        String replace_hexString = hexString.trim()
                .replace(" ", "")
                .toUpperCase(Locale.US);
        char[] hexArray = replace_hexString.toCharArray();
        byte[] bytes = new byte[replace_hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (("0123456789ABCDEF".indexOf(hexArray[i * 2]) << 4 |
                    "0123456789ABCDEF".indexOf(hexArray[i * 2 + 1])) & 0xFF);
        }
        return new String(bytes);
    }

    /**
     * 十六进制字符串转byte字节数组
     *
     * @param hexString 需要转换的十六进制字符串
     * @return byte数组
     */
    public static byte[] hexStringToByteArray(String hexString) {
        hexString = hexString.trim().replace(" ", "").toUpperCase(Locale.US);
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        // Each pair goes through Integer.decode as hex, so a non-hex pair throws
        // NumberFormatException. "7f 80" gives {0x7F, (byte)0x80}, with the mask keeping the low
        // eight bits.
        for (int i = 0; i < bytes.length; i++) {
            String str = hexString.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) (Integer.decode("0x" + str) & 0xFF);
        }

        return bytes;
    }

}
