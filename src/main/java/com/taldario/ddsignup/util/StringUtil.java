package com.taldario.ddsignup.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static String getDateTOAge(String ageDate) {
		String year = "";
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy");

		Date nowDdate = new Date();
		Date mydate = null;
		try {
			mydate = myFormatter.parse(ageDate);
			long day = (nowDdate.getTime() - mydate.getTime())
					/ (24 * 60 * 60 * 1000) + 1;
			year = new DecimalFormat("#").format(((float) day / 365));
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
		String year = new DecimalFormat("#").format(((float) day / 365));
		return year;

	}
}
