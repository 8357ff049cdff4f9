package nl.melranex.apps.base.utils;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {
	/**
	 * Moves the calendar itself to the start of its day and returns that moment.
	 */
	public static Date asDate(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
