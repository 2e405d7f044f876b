/*
 * Drives the refuel history screen opened from a report. It adds refuels for today and for a date
 * chosen in the date dialog, edits a volume through the edit dialog, deletes one, and then checks
 * the report's fuel figures. A second test covers what an open edit dialog blocks and what
 * survives recreation. The tests borrow ReportRangeTest's shadowed TabHost and its helpers to
 * create a vehicle, a trip and the report. Local helpers type a volume and press Add, press dialog
 * buttons, and check rows as date and volume pairs, idling the main looper after each action.
 */
package com.dalsalix.m1move;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportRangeTest.AttachedTabHost.class)
public class FuelHistoryTest
{
	@Test
	public void addEditAndDeleteARefuelAndTheReportFollows()
	{
		ReportRangeTest.vehicle("9", "10.0");
		ReportRangeTest.trip("9", 1, "200");
		ReportView report = ReportRangeTest.openReport();
		report.findViewById(R.id.btn_open_fuel_history).performClick();
		// The report starts the history for a result; the same intent builds the history screen
		// and later carries the result back.
		Intent intent = shadowOf(report).getNextStartedActivityForResult().intent;
		FuelHistoryView fuel = Robolectric.buildActivity(FuelHistoryView.class, intent).setup().get();
		// The title is the vehicle's name.
		assertEquals("Car9", fuel.getTitle());

		// Add one today, then one on the date picked in the date dialog.
		add(fuel, "15");
		Date tenDaysAgo = ReportRangeTest.daysAgo(10);
		// Formatted with the adapter's own formatter, so the expected text matches the rows
		// exactly.
		String today = FuelHistoryListAdapter.simpleDateFormater.format(new Date());
		String older = FuelHistoryListAdapter.simpleDateFormater.format(tenDaysAgo);
		fuel.findViewById(R.id.fh_btn_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar cal = Calendar.getInstance();
		cal.setTime(tenDaysAgo);
		// DatePicker months are zero-based like Calendar.MONTH, so the values pass straight
		// through.
		picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		click(picker, DialogInterface.BUTTON_POSITIVE);
		add(fuel, "40");
		// Today's refuel comes first as the newest, and volumes show two decimals.
		assertRows(fuel, today, "15.00", older, "40.00");

		// Edit the older one to 35 L.
		row(fuel, 1).findViewById(R.id.tr_img_edit).performClick();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText volume = (EditText) edit.findViewById(R.id.fe_edit_volume);
		// The edit dialog opens filled with the stored volume.
		assertEquals("40.00", volume.getText().toString());
		volume.setText("35");
		click(edit, DialogInterface.BUTTON_POSITIVE);
		assertRows(fuel, today, "15.00", older, "35.00");

		// Delete the newer one.
		row(fuel, 0).findViewById(R.id.tr_img_delete).performClick();
		assertRows(fuel, older, "35.00");

		// Back in the report: 200 km at 10 L/100 km used 20 L of the 35 L bought.
		shadowOf(report).receiveResult(intent, Activity.RESULT_CANCELED, null);
		// 35 L bought minus 20 L used leaves 15 L.
		ReportRangeTest.assertReport(report, "1", "200 Km", "200 Km", "20 L", "35 L", "35 L", "15 L");
	}

	@Test
	public void anOpenEditHoldsTheOtherButtonsAndAFinishedOneSurvivesRotation()
	{
		// Opens the history straight away with ID and name extras, without a report behind it.
		Intent intent = new Intent().putExtra(VehicleListData.NAME_ID, "9").putExtra(VehicleListData.NAME_NAME, "Car9");
		ActivityController<FuelHistoryView> controller = Robolectric.buildActivity(FuelHistoryView.class, intent).setup();
		FuelHistoryView fuel = controller.get();
		add(fuel, "20");

		// While the edit dialog is open, Add, the date button and a second edit do nothing;
		// cancelling changes nothing.
		row(fuel, 0).findViewById(R.id.tr_img_edit).performClick();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.fe_edit_volume)).setText("99");
		add(fuel, "30");
		fuel.findViewById(R.id.fh_btn_date).performClick();
		// Neither Add nor the date button opened a dialog, so the latest one is still the edit
		// dialog.
		assertEquals(edit, ShadowDialog.getLatestDialog());
		// beginEdit answers false while another edit is in progress.
		assertFalse(fuel.beginEdit(((FuelHistoryListAdapter) list(fuel).getAdapter()).getViewHolder(0)));
		click(edit, DialogInterface.BUTTON_NEGATIVE);
		// The row is still 20: the 30 was not added and the typed 99 was thrown away.
		assertRows(fuel, FuelHistoryListAdapter.simpleDateFormater.format(new Date()), "20.00");

		// OK with no volume changes nothing either.
		row(fuel, 0).findViewById(R.id.tr_img_edit).performClick();
		((EditText) edit.findViewById(R.id.fe_edit_volume)).setText("");
		click(edit, DialogInterface.BUTTON_POSITIVE);
		assertRows(fuel, FuelHistoryListAdapter.simpleDateFormater.format(new Date()), "20.00");

		// After an edit has ended, a rotation must not leave the screen in edit mode.
		row(fuel, 0).findViewById(R.id.tr_img_edit).performClick();
		click(((AlertDialog) ShadowDialog.getLatestDialog()), DialogInterface.BUTTON_POSITIVE);
		// recreate rebuilds the activity from saved state; if edit mode had been saved, Add would
		// be ignored and the count would stay at 1.
		fuel = controller.recreate().get();
		add(fuel, "30");
		// The 20 and the 30 rows.
		assertEquals(2, list(fuel).getAdapter().getCount());
	}

	private static void add(FuelHistoryView fuel, String volume)
	{
		((EditText) fuel.findViewById(R.id.fh_edit_volume)).setText(volume);
		fuel.findViewById(R.id.fh_btn_add).performClick();
		// Add's work is posted to the main looper, so idling makes the new row visible.
		ShadowLooper.idleMainLooper();
	}

	/** Dialog buttons post their click to the main looper. */
	private static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static ListView list(FuelHistoryView fuel)
	{
		return (ListView) fuel.findViewById(R.id.fh_list_fuel_history);
	}

	private static View row(FuelHistoryView fuel, int position)
	{
		// Builds a fresh row view each call, with no view to reuse, so a click on its buttons acts
		// on that position.
		return list(fuel).getAdapter().getView(position, null, list(fuel));
	}

	/** Date and volume of each row, newest first. */
	private static void assertRows(FuelHistoryView fuel, String... texts)
	{
		ListAdapter adapter = list(fuel).getAdapter();
		// texts holds date and volume pairs, so the row count is half its length.
		assertEquals(texts.length / 2, adapter.getCount());
		for (int i = 0; i < texts.length; i += 2)
		{
			View row = row(fuel, i / 2);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.tr_refuel_date)).getText().toString());
			assertEquals(texts[i + 1], ((TextView) row.findViewById(R.id.tr_refuel_volume)).getText().toString());
		}
	}
}
