/*
 * Checks the trip summary's date ranges from start to finish. The helpers write a vehicle's
 * preferences, trip SMS and refuels straight into storage, openReport reaches the report through
 * the vehicle list's menu, and assertReport reads back eight figures. Each range change is made
 * with the sliding drawer open and checked after it is closed. A freshly opened report must show
 * the stored range and its start picker. The @Config installs AttachedTabHost so the report's tabs
 * come from its own layout.
 */
package com.dalsalix.m1move;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.m1move.sms.SmsStorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabActivity;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportRangeTest.AttachedTabHost.class)
public class ReportRangeTest
{
	/** Robolectric's TabActivity shadow hands out a detached TabHost; this one gives the layout's. */
	@Implements(TabActivity.class)
	public static class AttachedTabHost extends ShadowTabActivity
	{
		/**
		 * The TabActivity this shadow wraps, so the real findViewById can search its inflated
		 * layout.
		 */
		@RealObject
		TabActivity activity;

		@Implementation
		protected TabHost getTabHost()
		{
			return (TabHost) activity.findViewById(android.R.id.tabhost);
		}
	}

	@Test
	public void lastWeekLastMonthAndPickersSetTheTripsAndFuelInTheReport()
	{
		// 8 L per 100 km; trips and refuels 3, 20 and 60 days ago.
		vehicle("8", "8.0");
		// The three trips add up to 175 km, and at 8 L per 100 km that is 14 L used, the figure
		// the year range expects.
		trip("8", 3, "100");
		trip("8", 20, "50");
		trip("8", 60, "25");
		FuelHistoryDatabaseHelper fuel = new FuelHistoryDatabaseHelper(RuntimeEnvironment.getApplication());
		fuel.insertHistory("8", daysAgo(2), 30);
		fuel.insertHistory("8", daysAgo(20), 20);
		fuel.insertHistory("8", daysAgo(60), 10);
		// Closes this helper's own connection once the refuels are written; the report reads them
		// through its own.
		fuel.close();

		// Year range: 3 trips, 175 / 3 = 58.33 km average, 30 + 20 + 10 = 60 L bought, 60 / 3 = 20
		// L average, and 60 - 14 = 46 L left.
		ReportView report = openReport();
		// The first range is the year up to today.
		assertReport(report, "3", "175 Km", "58.33 Km", "14 L", "60 L", "20 L", "46 L");

		SlidingDrawer drawer = (SlidingDrawer) report.findViewById(R.id.sliding_pref);
		drawer.open();
		// Last week keeps only the trip 3 days ago and the refuel 2 days ago: 100 km, 8 L used, 30
		// L bought and 30 - 8 = 22 L left.
		report.findViewById(R.id.btn_set_last_week).performClick();
		drawer.close();
		assertReport(report, "1", "100 Km", "100 Km", "8 L", "30 L", "30 L", "22 L");

		drawer.open();
		// Last month reaches past 20 days but not 60: 100 + 50 = 150 km over 2 trips, 12 L used,
		// 30 + 20 = 50 L bought at 25 L average, and 50 - 12 = 38 L left.
		report.findViewById(R.id.btn_set_last_month).performClick();
		drawer.close();
		assertReport(report, "2", "150 Km", "75 Km", "12 L", "50 L", "25 L", "38 L");

		// The pickers: the range takes in all of its last day.
		drawer.open();
		// daysAgo keeps the current time of day, so the trip 60 days ago counts only if the end
		// date covers that whole day; its 25 km makes 2 L used and 10 - 2 = 8 L left.
		setDate((DatePicker) report.findViewById(R.id.start_date), daysAgo(61));
		setDate((DatePicker) report.findViewById(R.id.end_date), daysAgo(60));
		drawer.close();
		assertReport(report, "1", "25 Km", "25 Km", "2 L", "10 L", "10 L", "8 L");

		// The range is kept: the next report and its pickers open on it.
		report = openReport();
		assertReport(report, "1", "25 Km", "25 Km", "2 L", "10 L", "10 L", "8 L");
		((SlidingDrawer) report.findViewById(R.id.sliding_pref)).open();
		DatePicker start = (DatePicker) report.findViewById(R.id.start_date);
		// The picker's date is combined with today's time of day, and both sides are formatted by
		// DatePreference.formatter(), so the check rests on what that formatter prints.
		Calendar picked = Calendar.getInstance();
		picked.set(start.getYear(), start.getMonth(), start.getDayOfMonth());
		assertEquals(DatePreference.formatter().format(daysAgo(61)), DatePreference.formatter().format(picked.getTime()));
	}

	/** The vehicle list's summary_report menu item opens the report. */
	static ReportView openReport()
	{
		// A new VehicleList each time, so the report opens as the menu would open it, with
		// whatever range is stored.
		VehicleList list = Robolectric.buildActivity(VehicleList.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.summary_report);
		// The menu only starts the activity; the intent Robolectric recorded is then used to build
		// ReportView.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ReportView.class.getName(), intent.getComponent().getClassName());
		ReportView report = Robolectric.buildActivity(ReportView.class, intent).setup().get();
		// Runs work the report posted to the main looper during setup, before callers read its
		// views.
		ShadowLooper.idleMainLooper();
		return report;
	}

	/**
	 * Writes the vehicle's preferences under VEHICLE_PREFS plus its id, and sets the list key to
	 * just this id, replacing any list stored before.
	 */
	static void vehicle(String id, String fuelRate)
	{
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(VehicleList.VEHICLE_PREFS + id, 0).edit().putString("name", "Car" + id)
				.putString(VehicleListData.NAME_FUEL_CONSUMTION_RATE, fuelRate).commit();
		app.getSharedPreferences(VehicleList.LIST_PREFS, 0).edit().putString(VehicleList.LIST_KEY, id).commit();
	}

	/**
	 * Stores one trip SMS for the vehicle, dated the given number of days back. Only the distance
	 * varies between trips, and every trip carries Avg 45.5 km/h, which is why assertReport
	 * expects that average speed for any range.
	 */
	static void trip(String id, int daysAgo, String km)
	{
		DalsalixSmsMessage sms = new DalsalixSmsMessage();
		sms.date = daysAgo(daysAgo);
		sms.content = "Car: Trip start 08:15 at Main St, Helsinki, 60.16952, 24.93545, end 09:02 at Airport Rd, 60.31720, 24.96330, Time 0:47, Dist "
				+ km + " km, Max 92 km/h, Avg 45.5 km/h, Idle 0:05, OK";
		SmsStorageHelper.Instance().insert(sms, id);
	}

	/**
	 * Now minus the given days, keeping the time of day; Calendar.add steps across month and year
	 * ends.
	 */
	static Date daysAgo(int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -days);
		return cal.getTime();
	}

	private static Calendar cal(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Calendar months count from 0, as DatePicker's do, so the fields pass straight through.
	 */
	private static void setDate(DatePicker picker, Date date)
	{
		Calendar cal = cal(date);
		picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Values are compared as displayed, so rounding and units such as "58.33 Km" are part of each
	 * check.
	 */
	static void assertReport(ReportView report, String trips, String km, String avgKm, String consumed, String bought, String avgBought, String left)
	{
		assertEquals(trips, text(report, R.id.rv_text_no_of_trips_value));
		assertEquals(km, text(report, R.id.rv_text_total_trip_distance_value));
		assertEquals(avgKm, text(report, R.id.rv_text_avg_trip_distance_value));
		assertEquals("45.5 Km/h", text(report, R.id.rv_text_avg_speed_value));
		assertEquals(consumed, text(report, R.id.rv_text_total_fuel_consumed_value));
		assertEquals(bought, text(report, R.id.rv_text_total_fuel_purchased_value));
		assertEquals(avgBought, text(report, R.id.rv_text_avg_fuel_purchased_value));
		assertEquals(left, text(report, R.id.rv_text_fuel_remining_value));
	}

	private static String text(ReportView report, int id)
	{
		return ((TextView) report.findViewById(id)).getText().toString();
	}
}
