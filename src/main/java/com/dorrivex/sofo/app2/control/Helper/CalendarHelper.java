/*
 * Reads fields of the current date and time. Each call takes its own fresh Calendar in the default
 * time zone and locale.
 */
package com.dorrivex.sofo.app2.control.Helper;

import java.util.Calendar;

public class CalendarHelper {

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getMonth() {
        // Calendar months start at 0, so January returns 0 and December returns 11.
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    /**
     * Returns the day of the month of the current week's Monday, which can be 0 or negative when
     * that Monday falls in the previous month. For example, Wednesday the 2nd gives 2 - 3 + 1 = 0.
     */
    public static int getWeekStartDay() {
        Calendar calendar = Calendar.getInstance();
        //获取周几（星期天为 1，与地区无关）
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        //-1，星期一为 1，星期天为 7
        if ((--weekDay) == 0)
            weekDay = 7;
        //本月的第几天 - 当前周的周几 + 1
        return calendar.get(Calendar.DAY_OF_MONTH) - weekDay + 1;
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int getMonthCount() {
        // Returns the number of days in the current month, for example 29 in a leap-year February.
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }
}
