/*
 * Checks the summary's trip time, idle time and speed figures for vehicle 7, whose fuel rate of 0
 * keeps fuel out of the picture. Each test stores trip SMS dated now, opens the report with
 * ReportRangeTest.openReport and reads its text views.
 */
package com.dalsalix.m1move;

import android.widget.TextView;

import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.m1move.sms.SmsStorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportRangeTest.AttachedTabHost.class)
public class ReportViewTest
{
	@Test
	public void summaryPrintsTripAndIdleTimes()
	{
		ReportRangeTest.vehicle("7", "0");
		// 23:30 and 1:00 of driving make a day and 30 minutes; idle 0:05 and 0:07.
		trip("23:30", "0:05");
		trip("1:00", "0:07");

		ReportView report = ReportRangeTest.openReport();
		assertEquals("2", text(report, R.id.rv_text_no_of_trips_value));
		assertEquals("1 day(s) 00:30:00", text(report, R.id.rv_text_total_trip_time_value));
		// 0:05 + 0:07 makes 12 minutes idle, and over 2 trips that averages 00:06:00.
		assertEquals("00:12:00", text(report, R.id.rv_text_total_idle_time_value));
		assertEquals("00:06:00", text(report, R.id.rv_text_avg_idle_time_value));
	}

	@Test
	public void aTripCutShortAfterItsTopSpeedCountsWithNoAverageSpeed()
	{
		ReportRangeTest.vehicle("7", "0");
		DalsalixSmsMessage sms = new DalsalixSmsMessage();
		sms.date = new Date();
		// The message stops after Max, with no Avg, Idle or OK part; the trip still adds its 18.4
		// km, and the average speed reads 0.
		sms.content = "Car7: Trip start 08:15 at Main St, Helsinki, 60.16952, 24.93545, end 09:02 at Airport Rd, 60.31720, 24.96330, Time 0:47, Dist 18.4 km, Max 92 km/h";
		SmsStorageHelper.Instance().insert(sms, "7");

		ReportView report = ReportRangeTest.openReport();
		assertEquals("18.4 Km", text(report, R.id.rv_text_total_trip_distance_value));
		assertEquals("0 Km/h", text(report, R.id.rv_text_avg_speed_value));
	}

	/**
	 * Dated now, so it falls inside the report's default range; only the time and idle parts
	 * change between calls.
	 */
	private static void trip(String time, String idle)
	{
		DalsalixSmsMessage sms = new DalsalixSmsMessage();
		sms.date = new Date();
		sms.content = "Car7: Trip start 08:15 at Main St, Helsinki, 60.16952, 24.93545, end 09:02 at Airport Rd, 60.31720, 24.96330, Time "
				+ time + ", Dist 18.4 km, Max 92 km/h, Avg 45.5 km/h, Idle " + idle + ", OK";
		SmsStorageHelper.Instance().insert(sms, "7");
	}

	private static String text(ReportView report, int id)
	{
		return ((TextView) report.findViewById(id)).getText().toString();
	}
}
