/*
 * Converts between Date and text in the year-month-day hour:minute:second pattern.
 */
package com.bravirio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期与字符串互转；格式按位从年到秒排列，存库后按文本排序即按时间排序
 */
public class DateUtils {
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static Date StrToDate(String str) {
		try {
			// A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
			// Unparseable text prints the stack trace and returns null.
			return new SimpleDateFormat(PATTERN, Locale.CHINA).parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String DateToStr(Date date) {
		return new SimpleDateFormat(PATTERN, Locale.CHINA).format(date);
	}
}
