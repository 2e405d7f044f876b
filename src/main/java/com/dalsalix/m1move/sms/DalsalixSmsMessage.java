/*
 * Wraps one SMS row read from a database cursor and pulls structured data out of its free text: a
 * message type, trip figures (idle time, trip time, average speed, distance), coordinates and
 * summary text. parseFrom fills an instance from cursor columns, and getType classifies the
 * content lazily and caches the result in type. The trip getters test the type field directly, so
 * they return 0 unless the type came from the cursor or getType ran first. Each trip getter counts
 * commas to locate its field, and in some mismatch cases it falls back to a regex-based Format2
 * parse. init must run before any date or time formatting.
 */
package com.dalsalix.m1move.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dalsalix.m1move.movemap.MessageParser;
import com.dalsalix.map.type.PointLatLng;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a single SMS message received from a Dalsalix service. Contains
 * various convenience methods to parse looked up information in different types
 * of SMS messages.
 */
public class DalsalixSmsMessage {

	private static Context _context;

	public static final long NO_MESSAGE_ID = -1;

	static final int KErrNotFound = -1;

	public static final int TYPE_INFO = 0;
	public static final int TYPE_FIND = 1;
	public static final int TYPE_FIND_NEAR = 2;
	public static final int TYPE_ALARM = 3;
	public static final int TYPE_TRIP = 4;
	public static final int TYPE_WITH_COORDINATE = 5;
	public static final int TYPE_NOT_SET = -1;

	public static final int TRIP_COORD_COUNT = 4;

	public static final int MESSAGE_DATE_ALL = 0;
	public static final int MESSAGE_DATE_YESTERDAY = 1;
	public static final int MESSAGE_DATE_WEEK = 2;
	public static final int MESSAGE_DATE_MONTH1 = 3;
	public static final int MESSAGE_DATE_MONTH2 = 4;
	public static final int MESSAGE_DATE_MONTH3 = 5;

	static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Locale-aware formatters taken from the device settings in init; they stay null until init
	 * runs.
	 */
	private static DateFormat dateFormat = null;
	private static DateFormat timeFormat = null;

	public Date date;
	
	/**
	 * Cached classification. TYPE_NOT_SET makes getType compute it; any other value, including one
	 * loaded by parseFrom, is kept as is.
	 */
	private int type = TYPE_NOT_SET;
	
	/**
	 * Holds the result of MessageParser.getNearestPointLanguage. The default of -1 equals
	 * KErrNotFound, meaning no language.
	 */
	private int findNearLanguage = TYPE_NOT_SET;

	public int vehicleID = 0;

	public String phoneNumber = "";

	public long messageId = NO_MESSAGE_ID;

	public String content = null;

	public boolean unread = true;

	public static void init(Context context) {
		_context = context;
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	}

	/**
	 * If init has not run, the formatters are null; the resulting NullPointerException is caught
	 * and an empty string is returned.
	 */
	public String formatSmsDateTime() {
		String sms = "";
		try {
			sms = dateFormat.format(date) + " - " + timeFormat.format(date);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		return sms;
	}

	/**
	 * Strips a "name: " prefix, so "Car1: Engine on" with vehicleName "Car1" gives "Engine on".
	 * Content without that exact prefix is returned unchanged.
	 */
	public String getStatusText(String vehicleName) {
		if(content.startsWith(vehicleName + ": "))
			return content.substring(vehicleName.length() + ": ".length());
		else
			return content;
	}

	public static DateFormat GetDateFormatter() {
		return dateFormat;
	}

	public static DateFormat GetTimeFormatter() {
		return timeFormat;
	}

	/**
	 * Expects columns in this order: 0 id, 1 text, 2 unread flag (1 means unread), 3 date as
	 * yyyy-MM-dd HH:mm:ss, 4 type, 5 find-near language, 6 vehicle id.
	 */
	public static DalsalixSmsMessage parseFrom(Cursor cursor) {
		DalsalixSmsMessage sms = new DalsalixSmsMessage();
		sms.content = cursor.getString(1);
		sms.unread = (cursor.getInt(2) == 1);
		try {
			sms.date = (simpleDateFormat.parse(cursor.getString(3)));
		} catch (ParseException e) {
			// An unparsable date leaves date null, which formatSmsDateTime and dateAsIsoString
			// must then cope with.
			sms.date = null;
		}
		sms.type = cursor.getInt(4);
		sms.findNearLanguage = cursor.getInt(5);
		sms.messageId = cursor.getLong(0);
		try {
			// Any failure reading column 6 is ignored, so vehicleID keeps its default of 0.
			sms.vehicleID = cursor.getInt(6);
		} catch (Exception ex) {

		}

		return sms;
	}

	public String dateAsIsoString() {
		return simpleDateFormat.format(date);
	}

	public static String dateAsIsoString(Date theDate) {
		return simpleDateFormat.format(theDate);
	}

	@Override
	public String toString() {
		return "SmsMessage:" + messageId + "/" + content + "/" + unread + "/"
				+ date;
	}

	/**
	 * Returns the idle time of a trip message in milliseconds or 0 if this is
	 * not a trip message
	 */
	public long getIdleTime() {
		long retVal = 0;
		int start;
		int end;

		// The field read here is the text between the 11th and 12th commas. Only its last
		// space-separated token is used, read as HH:MM; for example "idle 01:30" gives
		// (1*60+30)*60*1000 = 5,400,000 ms.
		if (type == TYPE_TRIP) {
			int i = 0;
			start = content.indexOf(',');
			while (start != -1 && i < 10) {
				i++;
				start = content.indexOf(',', start + 1);
			}

			if (i == 10) {
				end = content.indexOf(',', start + 1);
				if (end != -1) {
					String strIdleTimePart = content.substring(start + 1, end);
					String strIdleTime = strIdleTimePart
							.substring(strIdleTimePart.lastIndexOf(' ') + 1);
					int timeSepPos = strIdleTime.indexOf(':');
					if (timeSepPos != -1) {
						long hours = Integer.parseInt(strIdleTime.substring(0,
								timeSepPos));
						long minutes = Integer.parseInt(strIdleTime
								.substring(timeSepPos + 1));
						retVal = (hours * 60 + minutes) * 60 * 1000;
					} else {
						// The field has no colon, so the layout is assumed to be Format2, and the
						// idle time is taken from regex group 18.
						retVal = getIdleTimeFormat2();
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the idle time of a trip message in milliseconds or 0 if this is
	 * not a trip message in SMS format 2 sms
	 */
	public long getIdleTimeFormat2() {
		long retVal = 0;

		if (type == TYPE_TRIP) {
			// Group 18 can only match \d\d:\d\d, so a non-null result always contains a colon.
			String strIdleTime = getTripDetailFormat2(18);
			if (strIdleTime != null) {
				int timeSepPos = strIdleTime.indexOf(':');
				long hours = Integer.parseInt(strIdleTime.substring(0, timeSepPos));
				long minutes = Integer.parseInt(strIdleTime
						.substring(timeSepPos + 1));
				retVal = (hours * 60 + minutes) * 60 * 1000;
			}
		}
		return retVal;
	}

	/**
	 * Returns the trip time of a trip message in milliseconds or 0 if this is
	 * not a trip message
	 */
	public long getTripTime() {

		long retVal = 0;
		int start;
		int end;

		// Reads the field between the 7th and 8th commas as HH:MM, converting it to milliseconds
		// the same way as getIdleTime.
		if (type == TYPE_TRIP) {
			int i = 0;
			start = content.indexOf(',');
			while (start != -1 && i < 6) {
				i++;
				start = content.indexOf(',', start + 1);
			}

			if (i == 6) {
				end = content.indexOf(',', start + 1);
				if (end != -1) {
					String strTripTimePart = content
							.substring(start + 1, end);
					String strTripTime = strTripTimePart
							.substring(strTripTimePart.lastIndexOf(' ') + 1);
					int timeSepPos = strTripTime.indexOf(':');
					if (timeSepPos != -1) {
						long hours = Integer.parseInt(strTripTime.substring(0,
								timeSepPos));
						long minutes = Integer.parseInt(strTripTime
								.substring(timeSepPos + 1));
						retVal = (hours * 60 + minutes) * 60 * 1000;
					} else {
						retVal = getTripTimeFormat2();
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Matches the content against the full trip report message format and
	 * returns the given group of the match, or null if this is not a trip
	 * message or the content does not match the format.
	 */
	public String getTripDetailFormat2(int index) {

		final int maxCount = 19;
		// The pattern has 19 capturing groups, so the maxCount check below always holds. Callers
		// use group 14 (HH:MM after the second coordinate pair) for trip time, 15 for distance, 17
		// for average speed and 18 (HH:MM) for idle time. Groups 15 to 17 are each a number
		// followed by a unit.
		final String tripReportPattern2 = "^(.*):\\s.*,.*(\\d\\d:\\d\\d)\\s((.*,\\s){3,4})(((\\d*\\.?\\d*),\\s){2}).*(\\d\\d:\\d\\d)\\s((.*,\\s){3,4})(((\\d*\\.?\\d*),\\s){2}).*?(\\d\\d:\\d\\d),\\s.*?(\\d+\\.?\\d*\\s.+),\\s.*?(\\d+\\.?\\d*\\s.+),\\s.*?(\\d+\\.?\\d*\\s.+),\\s.*?(\\d\\d:\\d\\d),\\s(\\d\\d:\\d\\d.*)$";

		Pattern p = Pattern.compile(tripReportPattern2);
		Matcher m = p.matcher(content);

		String retVal = null;
		// Short-circuiting means matching is only attempted for trip messages. An index above 19
		// makes group() throw.
		if (type == TYPE_TRIP && m.find() && m.groupCount() == maxCount) {
			retVal = m.group(index);
		}
		return retVal;
	}

	/**
	 * Returns the trip time of a trip message in milliseconds or 0 if this is
	 * not a trip message In SMS format 2 sms
	 */
	public long getTripTimeFormat2() {

		long retVal = 0;
		int timeSepPos;

		// No type check is needed here, because getTripDetailFormat2 returns null for non-trip
		// messages.
		String strTripTime = getTripDetailFormat2(14);
		if (strTripTime != null) {
			timeSepPos = strTripTime.indexOf(':');
			if (timeSepPos != -1) {
				long hours = Integer.parseInt(strTripTime.substring(0,
						timeSepPos));
				long minutes = Integer.parseInt(strTripTime
						.substring(timeSepPos + 1));
				retVal = (hours * 60 + minutes) * 60 * 1000;
			}
		}
		return retVal;
	}

	/**
	 * Returns the average speed of a trip message or 0 if this is not a trip
	 * message
	 */
	public double getAvgSpeed() {
		double retVal = 0;
		int start;
		int end;

		// Reads the field between the 10th and 11th commas and takes the token between its last
		// two spaces. For " avg 45.5 km/h" that is " 45.5", which Double.valueOf trims to 45.5.
		if (type == TYPE_TRIP) {
			int i = 0;
			start = content.indexOf(',');
			while (start != -1 && i < 9) {
				i++;
				start = content.indexOf(',', start + 1);
			}

			if (i == 9 && start != -1) {
				end = content.indexOf(',', start + 1);
				if (end != -1) {
					String avgSpeedPart = content.substring(start + 1, end);

					end = avgSpeedPart.lastIndexOf(' ');
					start = avgSpeedPart.lastIndexOf(' ', end - 1);

					// If the field has fewer than two spaces, the Format2 regex is used instead.
					if (end != -1 && start != -1) {
						retVal = Double.valueOf(
								avgSpeedPart.substring(start, end)).doubleValue();
					} else {
						retVal = getAvgSpeedFormat2();
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the average speed of a trip message or 0 if this is not a trip
	 * message In SMS format 2 sms
	 */
	public double getAvgSpeedFormat2() {
		double retVal = 0;
		int end;

		if (type == TYPE_TRIP) {
			String avgSpeedPart = getTripDetailFormat2(17);

			if (avgSpeedPart != null) {

				// Keeps the number that precedes the first space of group 17, for example "52.0
				// km/h" gives 52.0.
				end = avgSpeedPart.indexOf(' ');
				retVal = Double.valueOf(avgSpeedPart.substring(0, end)).doubleValue();
			}
		}
		return retVal;
	}

	/**
	 * Returns the distance of a trip message in kilometres or 0 if this is not
	 * a trip message
	 */
	public double getDistance() {
		double retVal = 0;
		int start;
		int end;

		// Reads the field between the 8th and 9th commas, which must end in "km". The number is
		// taken between the first space after position 0 and the next space. For " dist 12.3 km"
		// that is " 12.3", giving 12.3.
		if (type == TYPE_TRIP) {
			int i = 0;
			start = content.indexOf(',');
			while (start != -1 && i < 7) {
				i++;
				start = content.indexOf(',', start + 1);
			}

			if (i == 7) {
				end = content.indexOf(',', start + 1);
				if (end != -1) {
					String distancePart = content.substring(start + 1, end);
					if (distancePart.endsWith("km")) {
						start = distancePart.indexOf(' ', 1);
						end = distancePart.indexOf(' ', start + 1);

						if (start != -1 && end != -1) {
							retVal = Double.valueOf(
									distancePart.substring(start, end)).doubleValue();
						} else {
							retVal = getDistanceFormat2();
						}
					} else {
						retVal = getDistanceFormat2();
					}

				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the distance of a trip message in kilometres or 0 if this is not
	 * a trip message In sms format 2 sms
	 */
	public double getDistanceFormat2() {
		double retVal = 0;
		int end;

		if (type == TYPE_TRIP) {

			String distancePart = getTripDetailFormat2(15);

			if (distancePart != null) {
				// Group 15 is trimmed before the "km" test so that trailing whitespace captured by
				// .+ does not hide the unit.
				distancePart = distancePart.trim();
				if (distancePart.endsWith("km")) {
					end = distancePart.indexOf(' ');
					retVal = Double.valueOf(distancePart.substring(0, end))
							.doubleValue();
				}
			}
		}
		return retVal;
	}

	/**
	 * Tries every '.' in the content as a possible coordinate and stops once four are found. The
	 * result has two entries for one position or four for a trip's start and end; any other count
	 * gives null.
	 */
	public String[] getCoords() {

		String[] ret = new String[TRIP_COORD_COUNT];
		int found = 0;

		int index = content.indexOf('.');
		while (index != KErrNotFound && found != TRIP_COORD_COUNT) {

			String c = coordAt(index);
			if (c != null) {
				// Removes the Unicode right-to-left and left-to-right marks so that
				// Double.parseDouble in parseMessage can read the value.
				c = c.replace("\u200f", "").replace( "\u200e", "");
				ret[found++] = c;
			}
			index = content.indexOf('.', index + 1);

		}

		if (found == 2) {
			return new String[] { ret[0], ret[1] };
		} else if (found == TRIP_COORD_COUNT) {
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * Accepts a number whose dot is followed by at least five digits. The number must begin after
	 * a space or newline, or at a minus sign that follows it, and everything in between must be
	 * digits or '-'. The result keeps exactly five decimals, so "Pos 60.123456" with the dot at
	 * index 6 gives "60.12345".
	 */
	String coordAt(int dotIndex) {

		// The bounds check guarantees that five characters exist after the dot and that the dot is
		// at index 5 or later, which keeps the charAt calls in range.
		if (content.length() < dotIndex + 6 || dotIndex < 5
				|| content.charAt(dotIndex) != '.') {
			return null;
		}

		for (int i = 1; i < 6; i++) {
			if (!Character.isDigit(content.charAt(dotIndex + i))) {
				return null;
			}
		}

		int spaceBefore = content.lastIndexOf(' ', dotIndex);
		int nlBefore = content.lastIndexOf('\n', dotIndex);
		int minusBefore;

		if (nlBefore > spaceBefore) {
			spaceBefore = nlBefore;
		}

		minusBefore = content.lastIndexOf('-', dotIndex);

		// Rejects a dot with no separator before it and a dot that directly follows the separator,
		// such as " .12345".
		if (spaceBefore == KErrNotFound || spaceBefore == dotIndex - 1) {
			return null;
		}

		int firstChar = spaceBefore + 1;

		if (minusBefore != KErrNotFound && minusBefore > spaceBefore) {
			firstChar = minusBefore;
		}

		for (int i = firstChar + 1; i < dotIndex; i++) {
			if (!Character.isDigit(content.charAt(i))
					&& content.charAt(i) != '-') {
				return null;
			}
		}

		return content.substring(firstChar, dotIndex + 6);
	}

	/**
	 * Four coordinates mark a trip. Otherwise, for text without "http", a double-space ending
	 * marks an alarm and a single-space ending marks a find. The double-space test must come
	 * first, because any double-space ending also ends in one space.
	 */
	public int getType() {

		if (type == TYPE_NOT_SET) {
			type = TYPE_INFO;

			String[] coords = getCoords();

			boolean isMessageWithURL = content.contains("http");

			if (coords != null && coords.length == TRIP_COORD_COUNT) {
				type = TYPE_TRIP;
			}

			if (type == TYPE_INFO && !isMessageWithURL) {
				if (content.endsWith("  ") || content.endsWith("  \u2029")) {
					type = TYPE_ALARM;
				} else if (content.endsWith(" ") || content.endsWith(" \u2029")) {
					type = TYPE_FIND;

					findNearLanguage = MessageParser.getNearestPointLanguage(content);

					// A find becomes a find-near only when a language was recognised and the text
					// has no coordinates.
					if (findNearLanguage != KErrNotFound && coords == null) {
						type = TYPE_FIND_NEAR;
					}
				}
			}

			// Only a message still classed as info gets this type, so a find with two coordinates
			// stays TYPE_FIND.
			if (type == TYPE_INFO && !isMessageWithURL && coords != null
					&& coords.length > 0) {
				type = TYPE_WITH_COORDINATE;
			}
		}

		return type;
	}

	/**
	 * When the type came from the cursor, this returns the stored column 5 value without
	 * re-parsing.
	 */
	public int getFindNearLanguage() {
		if(type == TYPE_NOT_SET)
			getType();
		return findNearLanguage;
	}

	private static final String T22_FIND_A = " ";
	private static final String T22_ALARM_A = "  ";
	private static final String T22_FIND_B = " \u2029";
	private static final String T22_ALARM_B = "  \u2029";

	/**
	 * Returns the text from start up to the next comma, or to the end of the text if there is no
	 * comma.
	 */
	private String textUntilComma(String text, int start) {
		int location = text.indexOf(',', start);
		if (location != -1)
			return text.substring(start, location);
		else
			return text.substring(start);
	}

	/**
	 * Records comma positions in order, stopping when target is full, and returns how many were
	 * stored.
	 */
	private int findCommas(String text, int[] target) {
		int MAX_COUNT = target.length;
		int start = 0;
		int location = text.indexOf(',', start);
		int found = 0;
		while (location != -1 && found < MAX_COUNT) {
			target[found++] = location;
			start = location + 1;
			location = text.indexOf(',', start);
		}
		return found;
	}

	/**
	 * Returns null when no coordinates are found. Otherwise the list starts with the midpoint: for
	 * a trip 60,24 to 61,25 it is [(60.5,24.5), (60,24), (61,25)]. For a single position the
	 * midpoint equals that point, so the list holds the same point twice.
	 */
	public static LinkedList<PointLatLng> parseMessage(DalsalixSmsMessage sms) {
		LinkedList<PointLatLng> retVal = null;

		String[] coords = sms.getCoords();
		if (coords != null && coords.length > 0) {
			retVal = new LinkedList<PointLatLng>();
			double lat = Double.parseDouble(coords[0]);
			double lon = Double.parseDouble(coords[1]);
			double lat2, lon2;
			boolean tripReport = (coords.length == TRIP_COORD_COUNT);
			if (tripReport) {
				lat2 = Double.parseDouble(coords[2]);
				lon2 = Double.parseDouble(coords[3]);
			} else {
				lat2 = lat;
				lon2 = lon;
			}
			double cLat = (lat + lat2) / 2;
			double cLon = (lon + lon2) / 2;
			retVal.add(new PointLatLng(cLat, cLon));

			if (tripReport) {
				retVal.add(new PointLatLng(lat, lon));
				retVal.add(new PointLatLng(lat2, lon2));
			} else {
				retVal.add(new PointLatLng(lat, lon));
			}
		}
		return retVal;
	}
	
	public String getTldInfoText(boolean tripReport) {
		String retVal = "";
		if(tripReport) {
			int language = 0;
			int start = -1;
			int end = -1;
			boolean found = false;
			// Tries each language's start and end literals in order and uses the first language
			// whose literals both occur in the content.
			while(language < MessageParser.START_LITERALS.length && !found) {
				start = content.indexOf(MessageParser.START_LITERALS[language]);
				end = content.indexOf(MessageParser.END_LITERALS[language]);
				if(start != -1 && end != -1)
					found = true;
				else
					language++;
			}
			
			if(found) {
				// Each line starts with the literal's second character in upper case, followed by
				// the content from two characters past the literal up to the next comma.
				retVal += MessageParser.START_LITERALS[language].substring(1, 2).toUpperCase();
				retVal += textUntilComma(content, start + 2);
				start = content.indexOf(MessageParser.END_LITERALS[language]);
				if(start != -1) {
					retVal += "\n";
					retVal += MessageParser.END_LITERALS[language].substring(1, 2).toUpperCase();
					retVal += textUntilComma(content, start + 2);
				}
			}
		}
		else {
			// For non-trip messages, the text runs from two characters after the first ':' up to
			// the dot of the first valid coordinate.
			int start = content.indexOf(':');
			int coordIndex = KErrNotFound;
			int index = content.indexOf('.');
			while(index != KErrNotFound && coordIndex == KErrNotFound) {
				String c = coordAt(index);
				if (c != null) {
					coordIndex = index;
				}
				index = content.indexOf('.', index + 1);
			}
			if(start != -1 && coordIndex != -1) {
				String text = content.substring(start + 2, coordIndex);
				int[] commaIndexes = new int[20];
				int commaCount = findCommas(text, commaIndexes);
				if(commaCount != 0) {
					// Cuts the text at its 4th comma, or at its last comma if there are fewer;
					// with 6 commas it ends before the 4th. Text with no comma yields an empty
					// string.
					retVal = text.substring(0, commaIndexes[Math.min(commaCount, 4) - 1]);
				}
			}
		}
		return retVal;
	}

	/**
	 * Opens the messaging app with the message text prefilled through the sms_body extra.
	 */
	public void forwardSms(Context context) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", content); 
		sendIntent.setType("vnd.android-dir/mms-sms");
		context.startActivity(sendIntent);
		
	}

}
