package com.example.repurchase.utils;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateUtils {

    /**
     * 当前时间, 格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTime() {
        // A new formatter per call, as SimpleDateFormat is not thread-safe. It uses the default
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * 获取偏移后的月份
     * @param yearAndMonth 年月, 格式 yyyy-MM
     * @param offset 偏移的月数, 如 -1 为上个月
     * @return 偏移后的年月, 格式 yyyyMM, 如 ("2020-01", -1) 返回 "201912"
     */
    public static String getOffsetMonth(String yearAndMonth, int offset) {
        // Input other than yyyy-MM throws DateTimeParseException. plusMonths carries over year
        // ends.
        return YearMonth.parse(yearAndMonth).plusMonths(offset).format(DateTimeFormatter.ofPattern("yyyyMM"));
    }
}
