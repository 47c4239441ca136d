/*
 * Converts between bytes, hex text, floats and ints. floatToBytes packs a float little-endian,
 * lowest byte first, and bytesToFloat unpacks it, so the two are inverses. intToBytes instead puts
 * the highest byte first. The hex helpers all use upper-case digits.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

public class ByteUtils {
    // 新建一个名为hexString的String变量 存储0~F十六进制格式
    private static String hexString = "0123456789ABCDEF";
    private static final char[] hexChars = "0123456789ABCDEF".toCharArray();

    /**
     * 对十六进制字符进行转换
     */
    public static byte hexCharToByte(char c) {
        // Only 0-9 and upper-case A-F map to 0..15; any other character gives -1. hexStringToBytes
        // upper-cases its input before calling this.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Byte数组（低位在前）转float
     */
    public static float bytesToFloat(byte[] b, int pos) {
        // Reads b[pos] to b[pos+3], lowest byte first; fewer than four bytes from pos throws. Each
        // mask keeps only that byte's eight bits, so sign extension of a negative byte cannot
        // spill into higher bits, and the compound assignment narrows the result back to int.
        // Bytes 00 00 80 3F give bits 0x3F800000, which is 1.0f.
        int mask = 0xff;
        int f = b[pos + 0] & mask;
        f |= ((long) b[pos + 1] << 8) & 0xffffL;
        f |= ((long) b[pos + 2] << 16) & 0xffffffL;
        f |= ((long) b[pos + 3] << 24) & 0xffffffffL;
        return Float.intBitsToFloat(f);
    }

    /**
     * 数组转十六进制
     */
    public static String bytesToHexString(byte[] bs) {
        // Each byte becomes two upper-case digits, high nibble first: {0x1A, (byte)0xF0} gives
        // "1AF0". An empty array gives an empty string.
        String hex = "";
        for (int i = 0; i < bs.length; i++) {
            // 获取第一个字节
            String s0 = String.valueOf(hexString.charAt((bs[i] & 0xf0) >> 4));
            // 获取第二个字节
            String s1 = String.valueOf(hexString.charAt(bs[i] & 0x0f));
            hex += s0 + s1;
        }
        return hex;
    }

    /**
     * float转byte
     * 1个float 占4个字节 byte[]转化为float：   float f = Float.intBitsToFloat(f);
     */
    public static byte[] floatToBytes(float f) {
        int i = Float.floatToIntBits(f);
        byte[] bytes = new byte[4];

        // This loop fills in big-endian order, highest byte first, and the reversal below turns
        // that into little-endian. For 1.0f this goes 3F 80 00 00 to 00 00 80 3F, which is what
        // bytesToFloat reads.
        for (int j = 0; j < 4; ++j) {
            // 右移（ >> ）相当于除法，左移（ << ）相当于乘法
            bytes[j] = (byte) (i >> (24 - j * 8));
        }

        // 把字节数组倒序
        int len = bytes.length;
        byte[] dest = new byte[len]; // 为了避免修改原数组
        System.arraycopy(bytes, 0, dest, 0, len);
        byte temp; // 记录临时值
        for (int j = 0; j < len / 2; ++j) {
            temp = dest[j]; // 循环互换，即第一个跟倒数第一个交换，第二个跟倒数第二个交换...
            dest[j] = dest[len - j - 1];
            dest[len - j - 1] = temp;
        }
        return dest;
    }

    /**
     * int转byte（高位在前）
     * 1个int 占4个字节
     */
    public static byte[] intToBytes(int n) {
        // Highest byte first: 258 gives {0, 0, 1, 2}.
        byte[] b = new byte[4];
        b[3] = (byte) (n & 0xff);
        b[2] = (byte) (n >> 8 & 0xff);
        b[1] = (byte) (n >> 16 & 0xff);
        b[0] = (byte) (n >> 24 & 0xff);
        return b;
    }

    /**
     * 将十六进制字符串转化为byte数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // An odd-length string drops its last character, so "1af" gives {0x1A}. Lower-case digits
        // work because of the upper-casing above.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            // 一次取两个字符
            int pos = i * 2;
            // 两个字符表示一个字节，将高四位左移四位后与低四位做位或运算
            d[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 将str转化为Hex字符串
     * @param strPart 要转换的str字符串
     * @return 一串Hex字符串
     */
    public static String stringToHex(String strPart) {
        StringBuilder sb = new StringBuilder();
        // getBytes uses the platform default charset, so "A" gives "41", and a multi-byte
        // character produces several digit pairs.
        byte[] bs = strPart.getBytes();
        for (int i = 0; i < bs.length; i++) {
            sb.append(hexChars[(bs[i] & 0xff) >> 4]);
            sb.append(hexChars[bs[i] & 0x0f]);
        }
        return sb.toString().trim();
    }
}
