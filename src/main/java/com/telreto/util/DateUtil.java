/*
 * Compares a date with midnight at the start of the current local day.
 */
package com.telreto.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * 日期是否在今天之前的某一天（按本地日历日比较）。null 视为 true
	 */
	public static boolean isNextDay(Date date) {
		if (date == null) {
			return true;
		}
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// At 09:00 today the cutoff is today's 00:00, so yesterday 23:59 gives true and today
		// 00:00 gives false.
		return date.before(today.getTime());
	}
}
