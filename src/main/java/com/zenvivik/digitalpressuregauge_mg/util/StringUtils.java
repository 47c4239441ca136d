/*
 * Formats a double to exactly three decimals with the default locale's separator, so 3.14159 gives
 * "3.142" and 2 gives "2.000". Also tests a string for null or empty.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

import java.text.DecimalFormat;

public class StringUtils {
    public static String formatThreeDecimals(double value) {
        DecimalFormat decimalFormat = new DecimalFormat("0.000");
        return decimalFormat.format(value);
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str) || str.isEmpty();
    }
}
