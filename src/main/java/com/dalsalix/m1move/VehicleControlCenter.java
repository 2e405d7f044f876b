/*
 * Turns edits on a vehicle's control settings screen into SMS command strings for the vehicle's
 * phone number; each vehicle keeps its settings in its own preference file. Change listeners
 * intercept immobilizer activation and the place selector's special ADD and DELETE entries and
 * show dialogs for them. Place additions and deletions are written at once to a separator-joined
 * list and also recorded in memory. getNeededSmses later emits DELPLACE and ADDPLACE commands
 * before the commands built from changed preferences. Immobilizer activation and INSTALL are sent
 * at once from their dialogs rather than through getNeededSmses.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.method.SingleLineTransformationMethod;
import android.widget.EditText;

import com.dalsalix.m1move.sms.SmsSender;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Vehicle control settings screen which converts preference changes to
 * commands to send via SMS.
 */
public class VehicleControlCenter extends SummaryPreferences implements Preference.OnPreferenceChangeListener
{
	// Preference names to be set
	public static final String PREF_NAME = "vehicle_cc_";
	public static final String KEY_IMMOBILIZER = "immobilizer";
	public static final String KEY_PLACE = "place";
	public static final String KEY_ALARM = "alarm";

	public static final String KEY_INSTALL = "install";

	// Distance for which to a last report is expected
	public static final String KEY_FINDDISTANCE = "finddistance";

	// Distance for which to a idle alarm is expected
	public static final String KEY_IDLEDISTANCE = "idledistance";

	// Preference name to store list of places
	public static final String KEY_PLACE_LIST = "place_list";

	// Dialogs, 0 based, value is used for identifying dialog
	private static final int DIALOG_IMMOBILIZER_ID = 0;
	/**
	 * Dialog ids are passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_ADDPLACE_ID = 1;
	private static final int DIALOG_DELPLACE_ID = 2;
	private static final int DIALOG_INSTALL_ID = 3;

	// Special places
	private static final String VALUE_CURRENT = "CURRENT";
	/**
	 * Entry values in the place selector that trigger dialogs instead of being stored as a
	 * selection.
	 */
	private static final String VALUE_ADD = "ADD";
	private static final String VALUE_DELETE = "DELETE";

	// Tokens for use with the ListPreference
	private static final String VALUE_OFF = "OFF";
	private static final String VALUE_ON = "ON";

	// Vehicle data
	private VehicleListData vehicleData;

	// Added and removed places during this edit
	private ArrayList<String> addedPlaces;
	/**
	 * These lists collect place edits made while this screen is open and are turned into
	 * DELPLACE/ADDPLACE commands by getNeededSmses.
	 */
	private ArrayList<String> removedPlaces;

	/**
	 * Joins stored place names in KEY_PLACE_LIST; it holds no regex metacharacters, so
	 * String.split treats it literally.
	 */
	private static final String LIST_SEPARATOR="#/#/"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		vehicleData = new VehicleListData(getIntent());

		// Load preferences
		String prefsName = PREF_NAME + vehicleData.id;
		// Defaults are written into the per-vehicle file before the manager is pointed at it, so
		// preferences added next read those values.
		PreferenceManager.setDefaultValues(this, prefsName, MODE_PRIVATE, R.xml.vehicle_control_center, false);
		getPreferenceManager().setSharedPreferencesName(prefsName);
		addPreferencesFromResource(R.xml.vehicle_control_center);

		addedPlaces = new ArrayList<String>();
		removedPlaces = new ArrayList<String>();

		// to load the entire list of places
		updatePlaces(null);

		// The place selector gets its entries, and CURRENT if nothing was stored, before
		// initialize() runs.
		initialize();

		// Check for special settings
		final String[] KEYS = { KEY_ALARM, KEY_IMMOBILIZER, KEY_PLACE };
		for (String key : KEYS)
		{
			// Alarm, immobilizer and place go through this class's onPreferenceChange, which may
			// show a dialog and veto the change.
			findPreference(key).setOnPreferenceChangeListener(this);
		}
		
		//Make sure INSTALL is sent
		findPreference(KEY_INSTALL).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference)
			{
				if (preference.getKey().equals(KEY_INSTALL)) showDialog(DIALOG_INSTALL_ID);
				return true;
			}
		});
		
		
		//Make sure idle distance is not empty
		findPreference(KEY_IDLEDISTANCE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				String sValue = (String) newValue;
				// Returning false rejects an empty idle distance, so the previous value stays
				// stored.
				if (sValue.length() > 0)
					return true;
				else
					return false;
			}
		});
	}

	@Override
	String getVehiclePhoneNumber()
	{
		return vehicleData.number;
	}

	/**
	 * Used for retrieving the SMS's to send based on current preference changes
	 * 
	 * @return List of SMS's to send
	 */
	@Override
	protected ArrayList<String> getNeededSmses()
	{
		ArrayList<String> smses = super.getNeededSmses();
		
		// Deletions come first, then additions, so a place removed and re-added in one session
		// ends with ADDPLACE last.
		for (String place : removedPlaces)
			smses.add("DELPLACE," + place);

		// Add new places before the current selected place is evaluated
		for (String place : addedPlaces)
		{
			smses.add("ADDPLACE," + place);
		}

		// Several keys feed one command, so each flag makes sure that command is built only once
		// even if several of its keys changed.
		boolean bPerodicFindSmsAdded = false;
		boolean bZoneSmsAdded = false;
		boolean bSpeedReportingSmsAdded = false;
		boolean bIdleReportingSmsAdded = false;

		// Build SMS for each changed preference
		HashMap<Preference, Object> changes = getChanges();
		for (Preference pref : changes.keySet())
		{
			String sms = null;
			String key = pref.getKey();
			// Check simple preferences
			if (key.equals("powerrep"))
			{
				sms = "POWER," + getOnOffValue(pref);
			}
			else if (key.equals("ignitionrep"))
			{
				sms = "IGNITION," + getOnOffValue(pref);
			}
			else if (key.equals("trip"))
			{
				sms = "TRIP," + getOnOffValue(pref);
			}
			else if (key.equals("tripstart"))
			{
				sms = "SET,TripStart," + (isPreferenceChecked("tripstart") ? "1" : "0");
			}
			else if (key.equals(KEY_IMMOBILIZER))
			{
				String value = (String) getPreferenceValue(KEY_IMMOBILIZER);
				// Only switching OFF is sent here, as "DISABLE,OFF"; switching ON is sent directly
				// from the confirmation dialog.
				if (value.equalsIgnoreCase(VALUE_OFF))
				{
					sms = "DISABLE," + getPreferenceValue(KEY_IMMOBILIZER);
				}
			}
			else if (key.equals(KEY_ALARM))
			{
				sms = "ALARM," + getPreferenceValue(KEY_ALARM);
			}
			else if (!bSpeedReportingSmsAdded && (key.equals("speedrep") || key.equals("maxspeed")))
			{
				bSpeedReportingSmsAdded = true;
				sms = "SPEED,";
				if (isPreferenceChecked("speedrep"))
				{
					sms += getSummaryText(findPreference("maxspeed"));
				}
				else
				{
					sms += VALUE_OFF;
				}
			}
			else if (!bPerodicFindSmsAdded && (key.equals("findtime") || key.equals(KEY_FINDDISTANCE)))
			{
				bPerodicFindSmsAdded = true;
				String findtimeValue = (String) getPreferenceValue("findtime");
				String distanceText = (String) getPreferenceValue(KEY_FINDDISTANCE);
				// Example: findtime OFF with distance "500" gives "F,,500"; findtime "60" with
				// empty distance gives "F,60"; both empty gives "F,OFF".
				if (VALUE_OFF.equals(findtimeValue) && distanceText.length() == 0)
				{
					sms = "F,OFF";
				}
				else
				{
					sms = "F,";
					if (!VALUE_OFF.equals(findtimeValue))
					{
						sms += findtimeValue;
					}
					if (distanceText != null && distanceText.length() > 0)
					{
						sms += "," + distanceText;
					}
				}
			}
			else if (!bIdleReportingSmsAdded
					&& (key.equals("idlealarm") || key.equals("idletime") || key.equals(KEY_IDLEDISTANCE)))
			{
				bIdleReportingSmsAdded = true;
				if (isPreferenceChecked("idlealarm"))
				{
					String idletimeValue = (String) getPreferenceValue("idletime");
					String distanceText = (String) getPreferenceValue(KEY_IDLEDISTANCE);
					sms = "IDLEALARM,";
					if (!VALUE_OFF.equals(idletimeValue))
					{
						sms += idletimeValue;
					}
					if (distanceText != null && distanceText.length() > 0)
					{
						sms += "," + distanceText;
					}
					else
					{
						// With no idle distance, 50 is appended, e.g. idletime "10" gives
						// "IDLEALARM,10,50".
						sms += ",50";
					}
				}
				else
				{
					sms = "IDLEALARM,OFF";
				}
			}

			// Check zone preferences
			if (!bZoneSmsAdded && (key.equals("zone") || key.equals("distance") || key.equals(KEY_PLACE)))
			{
				bZoneSmsAdded = true;
				if (isPreferenceChecked("zone"))
				{
					sms = "ZONE," + getPreferenceValue("distance") + ",";
					String placeText = getPreferenceValue(KEY_PLACE).toString();
					// CURRENT leaves the place field empty, e.g. distance "200" gives "ZONE,200,";
					// a named place is appended after the comma.
					if (!VALUE_CURRENT.equals(placeText))
					{
						sms += placeText;
					}
				}
				else
				{
					sms = "ZONE,OFF";
				}
			}

			// Add SMS to go if any
			if (sms != null)
			{
				smses.add(sms);
			}
		}

		return smses;
	}

	/**
	 * Add a place to both the ListPreference and list of added new places
	 * 
	 * @param place
	 * to add
	 */
	private void addPlace(String place)
	{
		// Null or empty input is ignored, so no blank place is stored or sent.
		if (place != null && place.length() > 0)
		{
			String placeList = getPreferenceManager().getSharedPreferences().getString(
					KEY_PLACE_LIST, "");
			if (placeList.length() == 0)
				placeList = place;
			else
				placeList = placeList+LIST_SEPARATOR + place;

			getPreferenceManager().getSharedPreferences().edit().putString(
					KEY_PLACE_LIST, placeList).commit();
			// The new place becomes the selected value, and the selector is rebuilt to include it.
			updatePlaces(place);
			addedPlaces.add(place);
		}
	}

	/**
	 * Delete a place from the ListPreference
	 * 
	 * @param indexToDelete
	 * index of the place to delete
	 */
	private void deletePlace(int indexToDelete)
	{
		String[] places = getPlaceList();

		// The name is captured before the list is rebuilt so a DELPLACE command can be sent later.
		removedPlaces.add(places[indexToDelete]);
		
		String placeList = "";
		for (int i = 0; i < places.length; i++)
		{
			if (i != indexToDelete)
			{
				placeList += places[i] + LIST_SEPARATOR;
			}
		}

		// The loop leaves a trailing separator; it is cut off here, while a now-empty list stays
		// as an empty string.
		if (placeList.length() > 0)
			placeList = placeList.substring(0, placeList.length() - LIST_SEPARATOR.length());

		getPreferenceManager().getSharedPreferences().edit().putString(
				KEY_PLACE_LIST, placeList).commit();

		// Reset to CURRENT in case it was selected
		ListPreference pref = (ListPreference) findPreference(KEY_PLACE);
		// Compares against the displayed entry label, which equals the place name for stored
		// places.
		if (places[indexToDelete].equals(pref.getEntry()))
		{
			pref.setValue(VALUE_CURRENT);
		}

		updatePlaces(null);
	}

	/**
	 * @return List of stored places
	 */
	private String[] getPlaceList()
	{
		String placeList = getPreferenceManager().getSharedPreferences().getString(
				KEY_PLACE_LIST, "");
		// An empty stored string yields no places instead of a single empty name.
		if (placeList.length() == 0) return new String[0];
		return placeList.split(LIST_SEPARATOR);
	}

	/*
	 * Update the place ListPreference with entries and optionally place name to
	 * set
	 * 
	 * @param selectPlace
	 */
	private void updatePlaces(String selectPlace)
	{
		ListPreference pref = (ListPreference) findPreference(KEY_PLACE);
		ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
		ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();
		entries.add(getString(R.string.qtn_dalsalix_currentlocation));
		entryValues.add(VALUE_CURRENT);
		entries.add(getString(R.string.qtn_dalsalix_menu_addplace));
		entryValues.add(VALUE_ADD);
		String[] places = getPlaceList();
		if (places.length != 0)
		{
			int i = 1;
			for (String place : places)
			{
				// Stored places are inserted from index 1 onward, so they sit between CURRENT and
				// ADD. Example: "Home#/#/Work" gives Current, Home, Work, Add, and then Delete.
				entries.add(i, place);
				entryValues.add(i, place);
				++i;
			}

			// Only add delete option when places are available
			entries.add(getString(R.string.qtn_dalsalix_menu_delplace));
			entryValues.add(VALUE_DELETE);
		}

		CharSequence[] entryValuesUnsorted = new CharSequence[entryValues.size()];
		entryValues.toArray(entryValuesUnsorted);

		CharSequence[] entriesUnsorted = new CharSequence[entries.size()];
		entries.toArray(entriesUnsorted);

		pref.setEntries(entriesUnsorted);
		pref.setEntryValues(entryValuesUnsorted);

		// Check if place value is set yet?
		if (selectPlace != null)
		{
			pref.setValue(selectPlace);
		}
		else if (pref.getValue() == null)
		{
			pref.setValue(VALUE_CURRENT);
		}
	}

	/**
	 * Set summary of preference
	 * 
	 * @param pref
	 * to set summary for
	 */
	@Override
	protected void setSummary(Preference pref)
	{
		if (pref.getKey().equals(KEY_FINDDISTANCE))
		{
			CharSequence value = getSummaryText(pref);
			// For both distance keys, an empty value is shown as the off string instead of a blank
			// summary.
			if (value == null || value.length() == 0)
			{
				pref.setSummary(R.string.qtn_dalsalix_off);
			}
			else
			{
				pref.setSummary(value);
			}
		}
		else if (pref.getKey().equals(KEY_IDLEDISTANCE))
		{
			CharSequence value = getSummaryText(pref);
			if (value == null || value.length() == 0)
			{
				pref.setSummary(R.string.qtn_dalsalix_off);
			}
			else
			{
				pref.setSummary(value);
			}
		}
		else
		{
			super.setSummary(pref);
		}
	}

	/**
	 * Expanded behavior for OnPreferenceChangeListener which allows to handle
	 * immobilizer and place
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue)
	{
		boolean rc = false;
		// Returning false keeps ON from being stored until the dialog's Yes button sets it.
		if (pref.getKey().equals(KEY_IMMOBILIZER) && newValue.equals(VALUE_ON))
		{
			// Popup warning for immobilizer activation which indicates vehicle
			// motion would be disabled
			showDialog(DIALOG_IMMOBILIZER_ID);
		}
		else if (pref.getKey().equals(KEY_PLACE))
		{
			// Handle additional options for place
			if (VALUE_ADD.equals(newValue))
			{
				showDialog(DIALOG_ADDPLACE_ID);
			}
			else if (VALUE_DELETE.equals(newValue))
			{
				showDialog(DIALOG_DELPLACE_ID);
			}
			else
			{
				rc = true;
			}
		}
		else
		{
			// Alarm and immobilizer OFF reach here; the summary shows the chosen entry's label
			// rather than its value.
			ListPreference lp = (ListPreference) pref;
			pref.setSummary(lp.getEntries()[lp.findIndexOfValue((String) newValue)]);
			rc = true;
		}
		return rc;
	}

	/**
	 * Handles displaying of dialogs
	 * 
	 * @param id
	 * Dialog id
	 * @return Created dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id)
		{
			// Show user's choice for immobilize on or off
			case DIALOG_IMMOBILIZER_ID:
				builder.setTitle(R.string.qtn_dalsalix_immobilize_query).setPositiveButton(R.string.gtn_dalsalix_cba_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								ListPreference pref = (ListPreference) findPreference(KEY_IMMOBILIZER);
								// The value is set here because onPreferenceChange vetoed the ON
								// change, and the DISABLE command is sent right away.
								pref.setValue(VALUE_ON);
								pref.setSummary(getString(R.string.qtn_dalsalix_immobilizer_activate));
								
								//Force sending of DISABLE
								String sms = "DISABLE," + getPreferenceValue(KEY_IMMOBILIZER);
								// With no phone number the SMS is skipped, though the preference
								// has already been set to ON.
								if (getVehiclePhoneNumber() != null)
								{
									SmsSender.sendMessage(sms, getVehiclePhoneNumber(), getApplicationContext());
								}
							}
						}).setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						// Just cancel dialog
						dialog.cancel();
					}
				});
				break;
			case DIALOG_ADDPLACE_ID:
				final EditText placeEdit = new EditText(this);
				placeEdit.setHint(R.string.qtn_dalsalix_vs_addplace_prompt);
				placeEdit.setTransformationMethod(new SingleLineTransformationMethod());
				builder.setTitle(R.string.qtn_dalsalix_menu_addplace).setView(placeEdit).setPositiveButton(
						R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								addPlace(placeEdit.getText().toString());
								// Clears the field because Android caches the created dialog and
								// shows the same instance next time.
								placeEdit.setText("");
							}

						}).setNegativeButton(R.string.gtn_dalsalix_cba_back, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				break;
			case DIALOG_DELPLACE_ID:
				// Items are read from the current place list, so the index passed to deletePlace
				// matches the stored order.
				builder.setTitle(R.string.qtn_dalsalix_menu_delplace).setItems(getPlaceList(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item)
							{
								deletePlace(item);
								// Removing the cached dialog makes the next showDialog rebuild it
								// with the updated place list.
								removeDialog(DIALOG_DELPLACE_ID);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						removeDialog(DIALOG_DELPLACE_ID);
					}
				}).setNegativeButton(R.string.gtn_dalsalix_cba_back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

				break;
			case DIALOG_INSTALL_ID:
				builder.setTitle(R.string.qtn_dalsalix_settingitem_install).
				setMessage ("Install will calibrate the unit's ignition, SOS and powercut inputs. The vehicle should be stationary during this procedure. Proceed with install?")
				
				.setPositiveButton(R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						String sms = "INSTALL";
						if (getVehiclePhoneNumber() != null)
						{
							SmsSender.sendMessage(sms, getVehiclePhoneNumber(), getApplicationContext());
						}
						// The INSTALL command is sent immediately on confirmation and is not part
						// of getNeededSmses.
						removeDialog(DIALOG_INSTALL_ID);
					}
				}).setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						// Just cancel dialog
						dialog.cancel();
					}
				});
				break;
			default:
				return super.onCreateDialog(id);
		}
		return builder.create();
	}
}
