/*
 * Each call reads one field from a new Calendar for the current time.
 */
package com.dorrivex.sofo.app2.control2.Helper;

import java.util.Calendar;

public class CalendarHelper {
	
	public static int getYear(){
		return Calendar.getInstance().get(Calendar.YEAR);
	}
	public static int getMonth(){
		// MONTH counts from zero, so January is 0.
		return Calendar.getInstance().get(Calendar.MONTH);
	}
	public static int getWeekStartDay(){
		Calendar c = Calendar.getInstance();
		int day_of_week = c.get(Calendar.DAY_OF_WEEK);
		if (--day_of_week == 0) { // 星期天为 1，与地区无关：星期一为 1，星期天为 7
			day_of_week = 7;
		}
		int day_of_month = c.get(Calendar.DAY_OF_MONTH);
		// Gives this week's Monday date, which is negative if the week began last month: Sunday
		// the 2nd gives 2 - 7 + 1 = -4.
		return day_of_month - day_of_week + 1;
	}
	public static int getDay(){
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	public static int getMonthCount(){
		return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	public static int getHour(){
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
	
}
