/*
 * Small string helpers: a blank check that treats whitespace-only text as empty, and two age
 * calculators that turn a birth date into whole years by dividing elapsed days by 365.25.
 */
package com.taldario.ddsignup.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static String getDateTOAge(String ageDate) {
		String year = "";
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");

		Date nowDdate = new Date();
		Date mydate = null;
		try {
			mydate = myFormatter.parse(ageDate);
			// Adds one day, unlike the Date overload. For example, a date 3653 days ago gives
			// 3654, which divided by 365.25 truncates to 10. A parse failure leaves year unset.
			long day = (nowDdate.getTime() - mydate.getTime())
					/ (24 * 60 * 60 * 1000) + 1;
			year = String.valueOf((long) (day / 365.25));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return year;

	}

	public static String getDateTOAge(Date ageDate) {
		SimpleDateFormat myFormatter1 = new SimpleDateFormat("yyyy");

		Date nowDdate = new Date();
		long day = (nowDdate.getTime() - ageDate.getTime())
				/ (24 * 60 * 60 * 1000);
		String year = String.valueOf((long) (day / 365.25));
		return year;

	}
}
