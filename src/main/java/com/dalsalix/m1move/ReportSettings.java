/*
 * Preference screen backed by the named preference file "report_view_setting". getStartDate and
 * getEndDate turn the stored Calendar values into Dates at local midnight.
 */
package com.dalsalix.m1move;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

public class ReportSettings extends SummaryPreferences {
	public static final String PREF_NAME = "report_view_setting";

	public static final String KEY_START_DATE = "start_date";
	public static final String KEY_END_DATE = "end_date";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, the XML defaults are written into PREF_NAME only once. The name is
		// then set before addPreferencesFromResource so the inflated preferences bind to that file
		// rather than the default one.
		PreferenceManager.setDefaultValues(this, PREF_NAME, Activity.MODE_PRIVATE, R.xml.report_view_setting, false);
		getPreferenceManager().setSharedPreferencesName(PREF_NAME);
		addPreferencesFromResource(R.xml.report_view_setting);

		initialize();
	}


	public Date getStartDate(){
		// The stored value must be a Calendar. Only year, month and day are kept, so the time of
		// day drops to midnight.
		Calendar calender = (Calendar)getPreferenceValue(KEY_START_DATE);
		// Date(int, int, int) expects the year minus 1900
		return new Date(calender.get(Calendar.YEAR) - 1900,calender.get(Calendar.MONTH),calender.get(Calendar.DATE));
	}

	public Date getEndDate(){
		Calendar calender = (Calendar)getPreferenceValue(KEY_END_DATE);
		// Same conversion as getStartDate, applied to the end date key.
		return new Date(calender.get(Calendar.YEAR) - 1900,calender.get(Calendar.MONTH),calender.get(Calendar.DATE));
	}

}
