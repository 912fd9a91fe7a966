/*
 * Turns a Unix timestamp in seconds, given as a decimal string, into a day, month, year and time
 * text in the device's default time zone.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {
	public static String format(String timestampStr) {
		try {
			double timestampValue = Double
					.parseDouble(timestampStr.trim());
			// Seconds become milliseconds, and any fraction finer than a millisecond is dropped,
			// so "1.5" gives 1500.
			long timestampLong = (long) (timestampValue * 1000L);
			Date date = new Date(timestampLong);
			Calendar cal = Calendar
					.getInstance();
			cal.setTime(date);
			int d = cal.get(Calendar.DAY_OF_MONTH);
			int m = cal.get(Calendar.MONTH);
			int y = cal.get(Calendar.YEAR);
			int h = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			// Minutes get a leading zero and hours do not, so 9:05 prints as "9:05".
			return new StringBuffer()
					.append("").append(d).append(" ")
					.append(AboutInfo.monthName(m)).append(" ")
					.append(y).append(" в ").append(h).append(":")
					.append((min < 10) ? "0" : "").append(min)
					.toString();
		} catch (Exception e) {
			// Any failure yields an empty string instead of an exception.
			return "";
		}
	}
}
