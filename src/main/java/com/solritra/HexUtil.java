/*
 * Formats a byte array as uppercase hexadecimal, two characters per byte in array order.
 */
package com.solritra;

/**
 * 十六进制工具
 */
public class HexUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制字符串，每字节两位
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking the shifted value keeps sign extension out, so byte -1 (0xFF) gives "FF".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
