/*
 * Formats bearings, distances, coordinates and ages as display strings, using direction and unit
 * labels loaded from string resources. init must run first; until it does, every label is "?".
 * Numbers use a comma as the decimal separator, and trailing zeros and a bare trailing comma are
 * dropped.
 */
package cz.rennetro.android.anita;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.Formatter;

public class PositionStringUtil {

	/**
	 * Set to true once init has loaded the labels.
	 */
	static boolean initialized;

	static String sNorth = "?";
	static String sEast = "?";
	static String sSouth = "?";
	static String sWest = "?";
	static String sKilo = "?";
	static String sMeter = "?";
	static String sFoot = "?";
	static String sYard = "?";
	static String sMile = "?";
	static String sMSec = "?";
	static String sFSec = "?";
	static String sYSec = "?";
	static String sKMH = "?";
	static String sMPH = "?";
	static String sMasl = "?";
	static String sFasl = "?";
	static String deg = "?";
	static String min = "?";
	static String sec = "?";
	static String tAge = "?";
	static String tDay = "?";
	static String tHr = "?";
	static String tMin = "?";
	static String tSec = "?";

	/**
	 * Call this with any context before formatting, or the outputs will contain "?" in place of
	 * labels.
	 */
	public static void init(Context context) {
		sNorth = context.getString(R.string.shortNorth);
		sEast = context.getString(R.string.shortEast);
		sSouth = context.getString(R.string.shortSouth);
		sWest = context.getString(R.string.shortWest);
		sKilo = context.getString(R.string.shortKilo);
		sMeter = context.getString(R.string.shortMeter);
		sFoot = context.getString(R.string.shortFoot);
		sYard = context.getString(R.string.shortYard);
		sMile = context.getString(R.string.shortMile);
		sMSec = context.getString(R.string.shortMS);
		sFSec = context.getString(R.string.shortFS);
		sYSec = context.getString(R.string.shortYS);
		sKMH = context.getString(R.string.shortKMH);
		sMPH = context.getString(R.string.shortMPH);
		sMasl = context.getString(R.string.mabSeaLevel);
		sFasl = context.getString(R.string.fabSeaLevel);
		deg = context.getString(R.string.Degree);
		min = context.getString(R.string.Minute);
		sec = context.getString(R.string.Second);
		tAge = context.getString(R.string.tAge);
		tDay = context.getString(R.string.tDay);
		tHr = context.getString(R.string.tHr);
		tMin = context.getString(R.string.tMin);
		tSec = context.getString(R.string.tSec);
		initialized = true;
	}

	public static String oriStr(Float f) {
		Float ratio = 360.0f;
		// Adding 360 before the remainder wraps inputs down to -360 into range, and the result is
		// then rounded to whole degrees. Example: -45.4 becomes 314.6, which rounds to 315; 359.6
		// rounds to 360 and wraps to 0.
		Float degrees = (float) (Math.round(((f + ratio) % ratio)) % ratio);

		Formatter f1 = new Formatter();
		f1.format("%.2f", degrees);
		// Example: "315.00" becomes "315,00", and the trimming below reduces it to "315".
		String rs = f1.toString().replace('.', ',');
		{
			if (rs.length() > 1) {
				while (rs.contains(",") && (rs.endsWith("0"))) rs = rs.substring(0, rs.length() - 1);
				if (rs.endsWith(",")) rs = rs.substring(0, rs.length() - 1);
			}
			rs = rs + deg + " ";
			// Eight sectors of 45 degrees, each centred on its direction. Example: 315 falls
			// between 292.5 and 337.5 and gets the north label followed by the west label.
			if ((degrees >= 337.5) || (degrees <= 22.5)) rs = rs + sNorth;
			if ((degrees > 22.5) && (degrees < 67.5)) rs = rs + sNorth + sEast;
			if ((degrees >= 67.5) && (degrees <= 112.50)) rs = rs + sEast;
			if ((degrees > 112.5) && (degrees < 157.5)) rs = rs + sSouth + sEast;
			if ((degrees >= 157.5) && (degrees <= 202.5)) rs = rs + sSouth;
			if ((degrees > 202.5) && (degrees < 247.5)) rs = rs + sSouth + sWest;
			if ((degrees >= 247.5) && (degrees <= 292.5)) rs = rs + sWest;
			if ((degrees > 292.5) && (degrees < 337.5)) rs = rs + sNorth + sWest;
		}
		return rs;
	}

	public static String disStr(Float f) {
		return disStr(Double.valueOf(f));
	}

	public static String disStr(Double d) {
		String us = sMeter;
		String formatter = "%.0f";
		// Distances above 1000 m switch to kilometres, with fewer decimals as the value grows.
		// Example: 12340 m becomes 12.34, is formatted with "%.1f" and shows as "12,3" plus the
		// kilo and metre labels. Exactly 1000 stays in metres.
		if (d > 1000) {
			us = sKilo + sMeter;
			d = d / 1000.0;
			if (d >= 100.0) formatter = "%.0f";
			else if (d >= 10.0) formatter = "%.1f";
			else formatter = "%.2f";
		}
		Formatter f1 = new Formatter();
		f1.format(formatter, d);
		String rs = f1.toString().replace('.', ',');
		// Zeros are trimmed only after a comma, so "100" stays whole while "2,50" becomes "2,5".
		if (rs.length() > 1) {
			while (rs.contains(",") && (rs.endsWith("0"))) rs = rs.substring(0, rs.length() - 1);
			if (rs.endsWith(",")) rs = rs.substring(0, rs.length() - 1);
		}
		rs = rs + us;
		return rs;
	}

	public static String latStr(Double d) {
		String rs = llStr(d);
		// llStr works on the absolute value, so the sign only picks the hemisphere label; zero
		// counts as north.
		if (d < 0) rs = rs + sSouth;
		else rs = rs + sNorth;
		return rs;
	}

	public static String lngStr(Double d) {
		String rs = llStr(d);
		if (d < 0) rs = rs + sWest;
		else rs = rs + sEast;
		return rs;
	}

	/**
	 * The input is in seconds, and only the largest whole unit is shown, truncated. Example: 3700
	 * gives 61 minutes, which is not under 60, then 1 hour, so the result is the age label, a
	 * space, then "1" and the hour label. Zero and negative inputs show as seconds.
	 */
	public static String ageStr(long _age) {
		long age = _age;
		String str = tAge + " ";
		
		if (age < 60) {
			str = str + age + tSec;
		}
		age = age / 60;

		if ((age > 0) && (age < 60)) {
			str = str + age + tMin;
		}
		age = age / 60;

		if ((age > 0) && (age < 24)) {
			str = str + age + tHr;
		}
		age = age / 24;

		if (age > 0) {
			str = str + age + tDay;
		}
		
		return str;
	}

	private static String llStr(Double d) {
		double abs = Math.abs(d);
		// FORMAT_SECONDS yields degrees:minutes:seconds, and the locale may use a comma in the
		// seconds, which is turned back into a dot so it can be parsed.
		String str = Location.convert(abs, Location.FORMAT_SECONDS).replace(',', '.');
		String[] parts = TextUtils.split(str, ":");
		Integer degrees = 0;
		Integer minutes = 0;
		Double seconds = 0.0;
		// If parsing fails, the parts not yet parsed stay at 0.
		try {
			degrees = Integer.parseInt(parts[0]);
			minutes = Integer.parseInt(parts[1]);
			seconds = Double.parseDouble(parts[2]);
		} catch (NumberFormatException e) {
		}
		// carry rounded-up seconds and minutes into the next unit
		seconds = Math.round(seconds * 100) / 100.0;
		// Rounding to hundredths can reach 60, e.g. 59.996 becomes 60.0. Then minutes + 60 - 59
		// adds one minute and the seconds reset to 0. Minutes carry into degrees the same way.
		if (seconds >= 60.0) {
			minutes = minutes + seconds.intValue() - 59;
			seconds = 0.0;
		}
		if (minutes >= 60) {
			degrees = degrees + minutes - 59;
			minutes = 0;
		}

		Formatter f = new Formatter();
		f.format("%.2f", seconds);
		String rs = f.toString().replace('.', ',');
		if (rs.length() > 1) {
			while (rs.contains(",") && (rs.endsWith("0"))) rs = rs.substring(0, rs.length() - 1);
			if (rs.endsWith(",")) rs = rs.substring(0, rs.length() - 1);
		}
		// Example: 50.5 gives the text 50, the degree label, 30, the minute label, 0, then the
		// second label.
		return degrees.toString() + deg + minutes.toString() + min + rs + sec;
	}

}
