/*
 * Shows a per-vehicle summary of trips and fuel over a date range kept in the
 * "report_view_setting" preferences, inside a single tab. onCreate binds the widgets, seeds the
 * range if none is stored and fills the vehicle spinner in list order. Each spinner selection,
 * whether made by the user or by the prev/next buttons, calls updateReport. updateReport reads the
 * stored range and hands it to updateSummaryReport, which totals trip records and refuel data into
 * the labels. The sliding drawer loads the stored dates into its pickers when opened, and saves
 * them and refreshes the report when closed.
 */
package com.dalsalix.m1move;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.type.TimeSpan;
import com.dalsalix.util.LogLib;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReportView extends TabActivity 
	implements View.OnClickListener,
				AdapterView.OnItemSelectedListener,
				SlidingDrawer.OnDrawerOpenListener,
				SlidingDrawer.OnDrawerCloseListener {
	/**
	 * The vehicle id is saved alongside the spinner index so a restored index is used only if the
	 * same vehicle still sits at that position.
	 */
	private static final String BUNDLE_KEY_SELECTED_INDEX = "com.dalsalix.m1move.rv.si";
	private static final String BUNDLE_KEY_VEHICLE_ID = "com.dalsalix.m1move.rv.vi";
	
	/**
	 * onActivityResult matches only this request code and ignores the result code, so any return
	 * from the fuel history screen refreshes the report.
	 */
	private static int REQ_FUEL_HISTORY = 1;
	
	/**
	 * Positions here equal spinner adapter positions because the adapter is filled by walking this
	 * list in order; every index lookup from the spinner relies on that.
	 */
	private ArrayList<VehicleListData> _vehicleList = new ArrayList<VehicleListData>();
	private ArrayAdapter<CharSequence> _dataAdapter;
	
	private Spinner _vehicleSpinner;
	private ImageButton _prevButton;
	private ImageButton _nextButton;
	
	private TextView _numberOfTrip;
	private TextView _totalTripDistance;
	private TextView _totalFuelConsumed;
	private TextView _totalFuelPurchased;
	private TextView _avgFuelPurchased;
	private TextView _fuelRemining;
	
	private TextView _avgTripDistance;
	private TextView _avgSpeed;
	
	private TextView _totalTripTime;
	private TextView _totalIdleTime;
	private TextView _avgIdleTime;
	
	private SlidingDrawer _slidingPref;
	private DatePicker _startDatePicker;
	private DatePicker _endDatePicker;
	private Button _setLastMonthButton;
	private Button _setLastWeekButton;
	private Button _openFuelHistory;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.report_view);
        TabHost tabHost = getTabHost();
        
        //
        //	create the tabs
        //
        {
			// Inflating with attachToRoot true puts the summary layout under the tab content view,
			// which is why the activity-level findViewById calls below can reach its widgets.
			LayoutInflater.from(this).inflate(R.layout.summary_report, tabHost.getTabContentView(), true);
			_numberOfTrip = (TextView)findViewById(R.id.rv_text_no_of_trips_value);
			_totalTripDistance = (TextView)findViewById(R.id.rv_text_total_trip_distance_value);
			_totalFuelConsumed = (TextView)findViewById(R.id.rv_text_total_fuel_consumed_value);
			_totalFuelPurchased = (TextView)findViewById(R.id.rv_text_total_fuel_purchased_value);
			_avgFuelPurchased = (TextView)findViewById(R.id.rv_text_avg_fuel_purchased_value);
			_fuelRemining = (TextView)findViewById(R.id.rv_text_fuel_remining_value);
			_avgTripDistance = (TextView)findViewById(R.id.rv_text_avg_trip_distance_value);
			_avgSpeed = (TextView)findViewById(R.id.rv_text_avg_speed_value);
			_totalTripTime = (TextView)findViewById(R.id.rv_text_total_trip_time_value);
			_totalIdleTime = (TextView)findViewById(R.id.rv_text_total_idle_time_value);
			_avgIdleTime = (TextView)findViewById(R.id.rv_text_avg_idle_time_value);
			
			_vehicleSpinner = (Spinner)findViewById(R.id.rv_spinner_vehicle);
			_prevButton = (ImageButton)findViewById(R.id.rv_btn_prev);
			_nextButton = (ImageButton)findViewById(R.id.rv_btn_next);
			
			_slidingPref = (SlidingDrawer)findViewById(R.id.sliding_pref);
			_startDatePicker = (DatePicker)findViewById(R.id.start_date);
			_endDatePicker = (DatePicker)findViewById(R.id.end_date);
			_openFuelHistory = (Button)findViewById(R.id.btn_open_fuel_history);
			_setLastMonthButton = (Button)findViewById(R.id.btn_set_last_month);
			_setLastWeekButton = (Button)findViewById(R.id.btn_set_last_week);
			
			_slidingPref.setOnDrawerOpenListener(this);
			_slidingPref.setOnDrawerCloseListener(this);
			
			_openFuelHistory.setOnClickListener(this);
			_setLastMonthButton.setOnClickListener(this);
			_setLastWeekButton.setOnClickListener(this);
			
		    // This must run before any selection reaches updateReport; with no stored dates the
		    // empty strings fail to parse there and no report is drawn.
		    initDateDefaultValue();
			
	        TabHost.TabSpec summaryReport = tabHost
		        .newTabSpec("summary_report")
		        .setIndicator(getString(R.string.rv_tab_summary))
		        .setContent(R.id.summary_container);
	        tabHost.addTab(summaryReport);
        }
        
        // Cleared first so the list holds only what VehicleList.updateListData adds, keeping
        // indices aligned with the adapter.
        _vehicleList.clear();
        VehicleList.updateListData(this, _vehicleList);
        
        int dataSize = _vehicleList.size(); 
        // With no vehicles no adapter or listeners are attached, so the spinner stays empty and
        // prev/next get no click handler.
        if (dataSize > 0) {
        	_dataAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        	 
        	for (int counter = 0; counter < dataSize; ++counter) {
        		VehicleListData vld = _vehicleList.get(counter);
        		_dataAdapter.add(vld.name);
        	}
        	_dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            
            _vehicleSpinner.setAdapter(_dataAdapter);
            _vehicleSpinner.setPrompt("Vehicles");
            _vehicleSpinner.setOnItemSelectedListener(this);
            _prevButton.setOnClickListener(this);
            _nextButton.setOnClickListener(this);
            
            // The first report comes from the onItemSelected callback that follows a selection,
            // not from onCreate directly.
            _vehicleSpinner.setSelection(0);
        }
        // Also runs with an empty list: position is -1 and size 0, so -1 == 0 - 1 takes the
        // last-item branch, and since size is not above 1 both buttons end disabled.
        updateNavigatorButtonState();
    }
	
	protected void onRestoreInstanceState(Bundle state) {
		if (state != null) { 
			// The -1 default makes a missing key fail the range check, so nothing is restored.
			int selectedIndex = state.getInt(ReportView.BUNDLE_KEY_SELECTED_INDEX, -1);
			if (selectedIndex >= 0 && selectedIndex < _vehicleList.size()) {
				VehicleListData vld = _vehicleList.get(selectedIndex);
				String vehicleId = state.getString(ReportView.BUNDLE_KEY_VEHICLE_ID);
				if (vehicleId.equals(vld.id)) {
					_vehicleSpinner.setSelection(selectedIndex);
				}
			}
		}
		super.onRestoreInstanceState(state);
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			int selectedIndex = _vehicleSpinner.getSelectedItemPosition(); 
			// Position is -1 when nothing is selected, for example with no vehicles, and then no
			// keys are written.
			if (selectedIndex >= 0) {
				outState.putString(ReportView.BUNDLE_KEY_VEHICLE_ID, _vehicleList.get(selectedIndex).id); 		
				outState.putInt(ReportView.BUNDLE_KEY_SELECTED_INDEX, selectedIndex); 					
			}
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_FUEL_HISTORY) {
			if (_vehicleList.size() > 0) {
				VehicleListData vld = _vehicleList.get(_vehicleSpinner.getSelectedItemPosition());
				updateReport(vld);
			}	
		}
	}
	
	public void onDrawerClosed() {
		// The same preference file holds the report range for every method here.
		SharedPreferences sp = this.getSharedPreferences("report_view_setting", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Calendar cal = Calendar.getInstance();
		
		// Only year, month and day are set; the time of day stays as getInstance gave it, and
		// updateReport later overwrites the hour, minute and second fields.
		cal.set(_startDatePicker.getYear(), _startDatePicker.getMonth(), _startDatePicker.getDayOfMonth());
		editor.putString("start_date", DatePreference.formatter().format(cal.getTime()));
		
		cal.set(_endDatePicker.getYear(), _endDatePicker.getMonth(), _endDatePicker.getDayOfMonth());
		editor.putString("end_date", DatePreference.formatter().format(cal.getTime()));
		// commit writes synchronously, so updateReport below reads the dates just chosen.
		editor.commit();
		
		if (_vehicleList.size() > 0) {
			VehicleListData vld = _vehicleList.get(_vehicleSpinner.getSelectedItemPosition());
			updateReport(vld);
		}	
	}

	public void onDrawerOpened() {
		SharedPreferences sp = this.getSharedPreferences("report_view_setting", MODE_PRIVATE);
		
		Calendar cal = Calendar.getInstance();
		// Today's date, formatted the same way, is the fallback when a key is absent.
		String defDate = DatePreference.formatter().format(cal.getTime());
		String strStartDate = sp.getString("start_date", defDate);
		String strEndDate = sp.getString("end_date", defDate);
		Date startDate = null;
		Date endDate = null;
		// On a parse failure the error is logged and the pickers keep whatever they already show.
		boolean parseError = false;
		try {
			startDate = DatePreference.formatter().parse(strStartDate);
			endDate = DatePreference.formatter().parse(strEndDate);
		} 
		catch (Exception e) {
	        LogLib.Instance().insertLog(e);
	        parseError = true;
		}
		
		if (!parseError) {
			cal.setTime(startDate);	
			_startDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			
			cal.setTime(endDate);
			_endDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
	}
	
	/**
	 * Writes a default range only when either date is missing or empty: the end is today and the
	 * start is the same calendar day one year earlier. An existing pair is left unchanged.
	 */
	private void initDateDefaultValue() {
		SharedPreferences sp = this.getSharedPreferences("report_view_setting", MODE_PRIVATE);
		String strStartDate = sp.getString("start_date", "");
		String strEndDate = sp.getString("end_date", "");
		Calendar cal = Calendar.getInstance();		
		
		if (strStartDate.length() == 0 || strEndDate.length() == 0) {
			SharedPreferences.Editor editor = sp.edit();
			
			strEndDate = DatePreference.formatter().format(cal.getTime());
			editor.putString("end_date", strEndDate);
			cal.add(Calendar.YEAR, -1);
			strStartDate = DatePreference.formatter().format(cal.getTime());
			editor.putString("start_date", strStartDate);
			
			editor.commit();
		}
	}
	
	/**
	 * The averages are recomputed on every row, so after the loop they equal total divided by trip
	 * count; with no rows every total and average stays zero. Average speed is the mean of
	 * per-trip averages, not distance over time: trips at 20 and 100 Km/h give 60 whatever their
	 * lengths. Time averages use long division and truncate, so 10 idle units over 3 trips give 3.
	 */
	private void updateSummaryReport(VehicleListData vehicleListData, Date startDate, Date endDate) {
		int totalTrip = 0;
		double totalDistance = 0.0;
		double avgTripDistance = 0.0;
		
		double sumAvgSpeed = 0.0;
		double avgSpeed = 0.0;
		
		long totalTripTime = 0;
		long totalIdleTime = 0;
		long avgTripTime = 0;
		long avgIdleTime = 0;
		
		// The cursor is handed back to endFatchForSummary after the loop, including when it has no
		// rows.
		Cursor cursor = SmsStorageHelper.Instance().beginFatchForSummary(vehicleListData.id, startDate, endDate);
		if (cursor.moveToFirst()) {
    		do {
    			DalsalixSmsMessage sms = DalsalixSmsMessage.parseFrom(cursor);
    			
    			++totalTrip;
    			
    			double distance = sms.getDistance();
    			double tripAvgSpeed = sms.getAvgSpeed();
    			long tripTime = sms.getTripTime();
    			long idleTime = sms.getIdleTime();
    			
    			totalDistance += distance;
				avgTripDistance = totalDistance / totalTrip;
				
    			sumAvgSpeed += tripAvgSpeed;
				avgSpeed = sumAvgSpeed / totalTrip;
				
    			totalTripTime += tripTime;
    			avgTripTime = totalTripTime / totalTrip;
    			
    			totalIdleTime += idleTime;
    			avgIdleTime = totalIdleTime / totalTrip;
    			
    		} while (cursor.moveToNext());
    	}
    	SmsStorageHelper.Instance().endFatchForSummary(cursor);
    	
		// A helper is opened per call and closed once both refuel queries have run.
		FuelHistoryDatabaseHelper fuelDb = new FuelHistoryDatabaseHelper(this);
    	
    	double totalFuelPurchased = fuelDb.refuelSummary(vehicleListData.id, startDate, endDate);
    	int numberOfFuelPurchased = fuelDb.refuelCount(vehicleListData.id, startDate, endDate);
    	
    	double avgFuelPurchased;
    	// Avoids dividing by zero when no refuels fall in the range.
    	if (numberOfFuelPurchased > 0) {
    		avgFuelPurchased = totalFuelPurchased / numberOfFuelPurchased;
    	}
    	else {
    		avgFuelPurchased = 0.0;
    	}
    	
    	double totalFuelConsumed;
    	// The rate is applied per 100 units of distance: 150 Km at a rate of 8 gives 150 * 0.08 =
    	// 12 L. A rate of zero or less counts no consumption, so the remaining fuel equals the
    	// total purchased.
    	if (vehicleListData.fuelConsumtionRate > 0) {
			totalFuelConsumed = totalDistance * (vehicleListData.fuelConsumtionRate / 100.0);
    	}
    	else {
    		totalFuelConsumed = 0.0;
    	}
		
		// Only purchases and consumption inside the range are counted, so this goes negative when
		// the trips used more than was bought in that period.
		double fuelRemining = totalFuelPurchased - totalFuelConsumed;
		
		fuelDb.close();
		
		StringBuilder strTotalTripTime = new StringBuilder();
		StringBuilder strTotalIdleTime = new StringBuilder();
		StringBuilder strAvgIdleTime = new StringBuilder();
		
		// Fixes each time part at exactly two integer digits, so 7 prints as "07".
		NumberFormat timeComponentFormat = NumberFormat.getIntegerInstance();
		timeComponentFormat.setMaximumFractionDigits(0);
		timeComponentFormat.setMinimumFractionDigits(0);
		timeComponentFormat.setMinimumIntegerDigits(2);
		timeComponentFormat.setMaximumIntegerDigits(2);
		
		TimeSpan totalTripTimeSpan = new TimeSpan(totalTripTime);
		// A days prefix appears only for a nonzero day count, giving for example "1 day(s)
		// 02:03:04"; otherwise just "02:03:04".
		if (totalTripTimeSpan.getDays() > 0) {
			strTotalTripTime.append(String.valueOf(totalTripTimeSpan.getDays()) + " day(s) ");
		}
		strTotalTripTime.append(timeComponentFormat.format(totalTripTimeSpan.getHours()) + ":");
		strTotalTripTime.append(timeComponentFormat.format(totalTripTimeSpan.getMinutes())  + ":"); 
		strTotalTripTime.append(timeComponentFormat.format(totalTripTimeSpan.getSeconds()));
		
		TimeSpan totalIdleTimeSpan = new TimeSpan(totalIdleTime);
		if (totalIdleTimeSpan.getDays() > 0) {
			strTotalIdleTime.append(String.valueOf(totalIdleTimeSpan.getDays()) + " day(s) ");
		}
		strTotalIdleTime.append(timeComponentFormat.format(totalIdleTimeSpan.getHours()) + ":");
		strTotalIdleTime.append(timeComponentFormat.format(totalIdleTimeSpan.getMinutes())  + ":"); 
		strTotalIdleTime.append(timeComponentFormat.format(totalIdleTimeSpan.getSeconds()));
		
		TimeSpan avgIdleTimeSpan = new TimeSpan(avgIdleTime);
		if (avgIdleTimeSpan.getDays() > 0) {
			strAvgIdleTime.append(String.valueOf(avgIdleTimeSpan.getDays()) + " day(s) ");
		}
		strAvgIdleTime.append(timeComponentFormat.format(avgIdleTimeSpan.getHours()) + ":");
		strAvgIdleTime.append(timeComponentFormat.format(avgIdleTimeSpan.getMinutes())  + ":"); 
		strAvgIdleTime.append(timeComponentFormat.format(avgIdleTimeSpan.getSeconds()));
		
		// Grouping on with at most two fraction digits: 1234.567 prints as 1,234.57 where the
		// locale uses those separators.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		nf.setMaximumFractionDigits(2);
		_numberOfTrip.setText(nf.format(totalTrip));
		_totalTripDistance.setText(nf.format(totalDistance) + " Km");
		_totalFuelConsumed.setText(nf.format(totalFuelConsumed) + " L");
		_totalFuelPurchased.setText(nf.format(totalFuelPurchased) + " L");
		_avgFuelPurchased.setText(nf.format(avgFuelPurchased) + " L");
		_fuelRemining.setText(nf.format(fuelRemining) + " L");
		_avgTripDistance.setText(nf.format(avgTripDistance) + " Km");
		_avgSpeed.setText(nf.format(avgSpeed) + " Km/h");
		_totalTripTime.setText(strTotalTripTime.toString());
		_totalIdleTime.setText(strTotalIdleTime.toString());
		_avgIdleTime.setText(strAvgIdleTime.toString());
	}
	
	/**
	 * Parses the stored range, then overwrites Calendar.HOUR, MINUTE and SECOND with 0, 0, 0 on
	 * the start and 23, 59, 59 on the end before passing both on. Any parse failure, including
	 * empty stored strings, is logged and skips the update, leaving the labels as they were.
	 */
	private void updateReport(VehicleListData vehicleListData) {
		SharedPreferences sp = this.getSharedPreferences("report_view_setting", MODE_PRIVATE);		
		String strStartDate = sp.getString("start_date", "");
		String strEndDate = sp.getString("end_date", "");
		Calendar cal = Calendar.getInstance();
		Date startDate = null;
		Date endDate = null;
		boolean parseError = false;
		try {
			startDate = DatePreference.formatter().parse(strStartDate);
			endDate = DatePreference.formatter().parse(strEndDate);
			
			cal.setTime(startDate);
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			startDate = cal.getTime();
			
			cal.setTime(endDate);
			cal.set(Calendar.HOUR, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			endDate = cal.getTime();
		} 
		catch (Exception e) {
	        LogLib.Instance().insertLog(e);
	        parseError = true;
		}
		if (!parseError) {
			updateSummaryReport(vehicleListData, startDate, endDate);
		}
	}
	
	/**
	 * Disables prev on the first item and next on the last item, and disables both when there are
	 * fewer than two vehicles. With three vehicles: index 0 enables only next, index 1 enables
	 * both, index 2 enables only prev. The isEnabled checks skip setEnabled calls that would
	 * change nothing.
	 */
	private void updateNavigatorButtonState() {
		int selectedIndex = _vehicleSpinner.getSelectedItemPosition();
		int dataSize = _vehicleList.size();
		if (selectedIndex == 0) {
			if (_prevButton.isEnabled()) { _prevButton.setEnabled(false); }
			if (_vehicleList.size() > 1) {
				if (!_nextButton.isEnabled()) { _nextButton.setEnabled(true); }
	    	}
	    	else if (_nextButton.isEnabled()) { _nextButton.setEnabled(false); }
		}
		else if (selectedIndex == dataSize -1) {
			if (_nextButton.isEnabled()) { _nextButton.setEnabled(false); }
			if (_vehicleList.size() > 1) {
				if (!_prevButton.isEnabled()) { _prevButton.setEnabled(true); }
			}
			else if (_prevButton.isEnabled()) { _prevButton.setEnabled(false); }
		}
		else {
			if (_vehicleList.size() > 1) {
				if (!_nextButton.isEnabled()) { _nextButton.setEnabled(true); }
				if (!_prevButton.isEnabled()) { _prevButton.setEnabled(true); }
			}
			else {
				if (_nextButton.isEnabled()) { _nextButton.setEnabled(false); }
				if (_prevButton.isEnabled()) { _prevButton.setEnabled(false); }
			}
		}
	}

	/**
	 * Moving the spinner selection triggers onItemSelected, which redraws the report. The date
	 * buttons only move the pickers; nothing is saved or redrawn until the drawer closes. Any
	 * exception is logged and swallowed.
	 */
	public void onClick(View v) {
		int selectedIndex = _vehicleSpinner.getSelectedItemPosition();
		Calendar cal = Calendar.getInstance();
		
		try {
			if (v.getId() == _prevButton.getId()) {
		    	if (selectedIndex > 0) { selectedIndex--; _vehicleSpinner.setSelection(selectedIndex); }
		    	updateNavigatorButtonState();
		    }
			else if (v.getId() == _nextButton.getId()) {
				if (selectedIndex < _vehicleSpinner.getCount()) { 
					selectedIndex++; 
					_vehicleSpinner.requestFocus();
					_vehicleSpinner.setSelection(selectedIndex);
				}
				updateNavigatorButtonState();
			}
			else if (v.getId() == _openFuelHistory.getId()) {
				// Position is -1 when nothing is selected, so no fuel history screen is opened.
				if (selectedIndex >= 0) { 
					VehicleListData vld = _vehicleList.get(selectedIndex);
					Intent i = vld.createIntent(this, FuelHistoryView.class);
					startActivityForResult(i, REQ_FUEL_HISTORY);
				}
			}
			else if (v.getId() == _setLastMonthButton.getId()) {
				// The end picker is set to today before cal is moved back, so the same Calendar
				// serves both dates.
				_endDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				
				cal.add(Calendar.MONTH, -1);
				_startDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
			else if (v.getId() == _setLastWeekButton.getId()) {
				_endDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				
				// Seven days back from today; Calendar carries into the previous month or year as
				// needed.
				cal.add(Calendar.DAY_OF_MONTH, -7);
				_startDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
		} catch (Exception ex) {
			LogLib.Instance().insertLog(ex);
		}
	}
	
	/**
	 * Runs for user picks and for setSelection calls from the buttons or state restore. An index
	 * outside the list throws, which is logged, and refresh stays false, so no report is
	 * attempted.
	 */
	public void onItemSelected(AdapterView<?> parent, View parentView, int index, long id) {
		updateNavigatorButtonState();
		boolean refresh = false;
		VehicleListData vld = null;
		System.out.println("=== onItemSelected ===");
		try {
			vld = _vehicleList.get(index);
			if (vld != null) { refresh = true; }
		}
		catch (Exception ex) {
			LogLib.Instance().insertLog(ex);
		}
		finally {
			if (refresh) updateReport(vld);
		}
    }

	/**
	 * Leaves the labels showing the last report.
	 */
	public void onNothingSelected(AdapterView<?> parent) {}

	
}
