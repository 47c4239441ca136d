/*
 * Formats a Date as dotted year, month and day followed by 24-hour time, using a new formatter on
 * each call.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /**
     * 按照日期格式转成String类型
     *
     * @param date 日期
     * @return 按格式正确的日期
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(date);
    }

}
