/*
 * Shows a map of tracked vehicles and moves each vehicle's marker as new SMS reports arrive.
 * onCreate copies the vehicle list into the parallel arrays _tracingList and _tracingFlags, which
 * use the same index as _vehicleListData; the track list dialog, addMarker, addTracking and the
 * start and stop loops all rely on that shared index. onResume rebuilds the markers and starts the
 * map services. If the stored live-tracking setting is on, it also registers one SMS receiver per
 * flagged vehicle, keyed by vehicle id in _receiverTable, and onPause unregisters these along with
 * the connectivity receiver. Map tile callbacks drive the window progress bar, and a connectivity
 * receiver keeps a status line current.
 */
package com.dalsalix.m1move;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalsalix.m1move.sms.SmsReceivedListener;
import com.dalsalix.m1move.sms.SmsReceiver;
import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.map.collection.GPointList;
import com.dalsalix.map.core.GMapCanvas;
import com.dalsalix.map.core.MapListener;
import com.dalsalix.map.maptype.MapTypeGoogleHybrid;
import com.dalsalix.map.maptype.MapTypeGoogleMap;
import com.dalsalix.map.maptype.MapTypeGoogleSatellite;
import com.dalsalix.map.maptype.MapTypeOpenStreetMap;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.MapType;
import com.dalsalix.map.type.PointLatLng;
import com.dalsalix.util.LogLib;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

public class LiveTracking extends Activity implements View.OnClickListener,
		SmsReceivedListener, MapListener {
	/**
	 * Keys for the map view state that onSaveInstanceState writes and onRestoreInstanceState reads
	 * back into _stateSaver.
	 */
	private static final String BUNDLE_KEY_MAP_TYPE = "com.dalsalix.m1move." + "mv.mt";
	private static final String BUNDLE_KEY_ZOOM_VALUE = "com.dalsalix.m1move." + "mv.zv";
	private static final String BUNDLE_KEY_CURRENT_LAT = "com.dalsalix.m1move."
			+ "mv.lat";
	private static final String BUNDLE_KEY_CURRENT_LNG = "com.dalsalix.m1move."
			+ "mv.lng";
	private static final String BUNDLE_KEY_CENTER_MAP_LAT = "com.dalsalix.m1move."
			+ "mv.clat";
	private static final String BUNDLE_KEY_CENTER_MAP_LNG = "com.dalsalix.m1move."
			+ "mv.clng";
	private static final String BUNDLE_KEY_CENTER_ZOOM = "com.dalsalix.m1move." + "mv.czv";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_MAP_TYPE = 2;
	private static final int TRACK_LIST_DIALOG_ID = 1;
	/**
	 * Indices into CONNECTION_STATE_INFO; _connectionState holds one of them, so a value of 2
	 * makes updateConnectionStatus show "Not Connected".
	 */
	private static int CONNECTION_STATE_UNKNOWN = 0;
	private static int CONNECTION_STATE_CONNECTED = 1;
	private static int CONNECTION_STATE_NOT_CONNECTED = 2;
	private static final String[] CONNECTION_STATE_INFO = { "Unknown", "Connected",
			"Not Connected" };

	private GMapCanvas _gmap;

	/**
	 * Entry i of _tracingList and _tracingFlags describes _vehicleListData entry i. The track list
	 * dialog is built on the same flag array and updates it when a row is toggled, so addTracking
	 * and removeTracking persist the new flag.
	 */
	private String[] _tracingList;
	private boolean[] _tracingFlags;
	private ToggleButton _trackOnOffButton;
	private int _connectionState = CONNECTION_STATE_UNKNOWN;
	private NetworkInfo _networkInfo = null;
	private TextView _connectionStatus = null;

	/**
	 * Vehicle id to the SMS receiver registered for it; removeTracking takes the entry out before
	 * unregistering, so a vehicle with no entry is skipped.
	 */
	private Hashtable<String, BroadcastReceiver> _receiverTable = new Hashtable<String, BroadcastReceiver>();

	private ArrayList<VehicleListData> _vehicleListData = new ArrayList<VehicleListData>();

	/**
	 * True between startTracking and stopTracking; addTracking registers receivers only while it
	 * is true, so toggling a vehicle with tracking off only saves its flag.
	 */
	private boolean _isTracking = false;
	/**
	 * Set by onRestoreInstanceState, then applied and cleared by the next onResume.
	 */
	private MessageViewStateSaver _stateSaver = null;
	/**
	 * Keeps register and unregister paired, since unregistering a receiver that is not registered
	 * throws IllegalArgumentException.
	 */
	private boolean _connectivityRegistered = false;
	private ConnectivityStateReceiver _connectivityStateReceiver = null;

	/**
	 * Tile progress state: the batch size at load start, the per-tile step, and the last value and
	 * pending count handed to the UI-thread runnables.
	 */
	private int _numOfDownload = 0;
	private int _progressInc = 0;
	private int _downloadProgressValue = 0;
	private int _currentNumberOfDownload = 0;

	/**
	 * Runs through runOnUiThread and hides the bar once the pending tile count reaches 0.
	 */
	private final Runnable _updateProgressValueProc = new Runnable() {
		public void run() {
			setProgress(_downloadProgressValue);
			if (_currentNumberOfDownload == 0) {
				LiveTracking.this.setProgressBarVisibility(false);
			}
		}
	};

	/**
	 * Resets the bar to 0 and shows it when a tile batch starts.
	 */
	private final Runnable _updateProgressVisibleProc = new Runnable() {
		public void run() {
			setProgress(0);
			LiveTracking.this.setProgressBarVisibility(true);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogLib.Instance().insertLog("ON CREATE", this.getClass().getName());

		// Must come before setContentView, because Android throws if a window feature is requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.live_tracing);

		_connectionStatus = (TextView) findViewById(R.id.connection_state_text);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// On screens 320 pixels tall or less the status text is hidden; updateConnectionStatus
		// still sets its text.
		if (dm.heightPixels <= 320) {
			_connectionStatus.setVisibility(View.GONE);
		}

		initConnectionStatus();
		updateConnectionStatus();

		// markers is static, so the drawables load once and later instances reuse them; slot i
		// holds MARKER_IDS[i].
		if (markers == null) {
			markers = new Drawable[MARKER_IDS.length];
			for(int i = 0; i < MARKER_IDS.length; i++){
				markers[i] = getResources().getDrawable(MARKER_IDS[i]);
			}						
		}
		
		// Fills _vehicleListData; the loop below copies each entry's name and liveTracking flag to
		// the same index.
		VehicleList.updateListData(this, _vehicleListData);

		int vCount = _vehicleListData.size();
		_tracingList = new String[vCount];
		_tracingFlags = new boolean[vCount];

		for (int counter = 0; counter < vCount; counter++) {
			VehicleListData vld = _vehicleListData.get(counter);
			_tracingList[counter] = vld.name;
			_tracingFlags[counter] = vld.liveTracking;
		}

		_gmap = new GMapCanvas(this);
		_gmap.setVirtualSizeEnabled(false);

		_gmap.setMapType(AppSettings.getMapType(this));

		_gmap.setZoom(1);
		_gmap.setOnMapEvent(this);

		RelativeLayout mapContainer = (RelativeLayout) findViewById(R.id.lt_map_container);
		Button btnVehicles = (Button) findViewById(R.id.lt_toolbar_vehicle_id);
		ImageButton btnMapType = (ImageButton) findViewById(R.id.button_mapmode);
		_trackOnOffButton = (ToggleButton) findViewById(R.id.lt_toolbar_live_on_off);

		btnVehicles.setOnClickListener(this);
		btnMapType.setOnClickListener(this);

		// The toggle mirrors the stored setting, and onResume decides whether to start tracking
		// from the same setting.
		boolean liveTrackOn = AppSettings.getLiveTrackingFlag(this);
		_trackOnOffButton.setChecked(liveTrackOn);
		_trackOnOffButton.setOnClickListener(this);

		mapContainer.addView(_gmap);

	}

	@Override
	protected void onPause() {
		LogLib.Instance().insertLog("ON PAUSE", this.getClass().getName());
		// Receivers are released on every pause and registered again in onResume, so none stays
		// registered while the activity is in the background.
		stopTracking();

		if (_gmap != null)
			_gmap.stopServices();

		unregisterConnectivityEvent();
		super.onPause();
	}

	@Override
	protected void onStop() {
		LogLib.Instance().insertLog("ON STOP", this.getClass().getName());
		super.onStop();
	}

	@Override
	protected void onResume() {
		LogLib.Instance().insertLog("ON RESUME", this.getClass().getName());

		registerConnectivityEvent();

		boolean isSomethingWrong = false;

		// Saved state is applied only when onRestoreInstanceState ran before this resume. An
		// unknown map type number, including the -1 default for a missing key, falls back to plain
		// marker setup.
		if (_stateSaver != null) {
			MapType mapType = null;

			switch (_stateSaver.mapType) {
			case MapType.GOOGLE_MAP:
				mapType = MapTypeGoogleMap.VALUE;
				break;

			case MapType.GOOGLE_SATELLITE:
				mapType = MapTypeGoogleSatellite.VALUE;
				break;

			case MapType.GOOGLE_HYBRID:
				mapType = MapTypeGoogleHybrid.VALUE;
				break;
			case MapType.OPENSTREET_MAP:
				mapType = MapTypeOpenStreetMap.VALUE;
				break;
			default:
				isSomethingWrong = true;
				break;
			}

			if (!isSomethingWrong) {
				PointLatLng currCoor = PointLatLng.Zero();

				_gmap.setMapType(mapType);
				_gmap.setZoom(_stateSaver.zoomValue);

				currCoor.setLat(_stateSaver.currentLat);
				currCoor.setLng(_stateSaver.currentLng);
				// initMarker may recenter on the markers, so the saved coordinate and center are
				// set after it.
				initMarker();
				_gmap.startServices(this);
				_gmap.setCoordinate(currCoor);

				currCoor.setLat(_stateSaver.centerLat);
				currCoor.setLng(_stateSaver.centerLng);
				_gmap.setCenter(currCoor, _stateSaver.centerZoom);
			} else {
				initMarker();
				_gmap.startServices(this);
			}
			// Restored once: later resumes keep the user's own changes.
			_stateSaver = null;
		} else {
			initMarker();
			_gmap.startServices(this);
		}

		// A repeated call does nothing while _isTracking is already true.
		boolean liveTrackOn = AppSettings.getLiveTrackingFlag(this);

		if (liveTrackOn) {
			startTracking();
		}

		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LogLib.Instance().insertLog("ON RESTORE INSTANCE STATE",
				this.getClass().getName());
		// Keys that are missing come back as -1.
		if (savedInstanceState != null) {
			_stateSaver = new MessageViewStateSaver();

			_stateSaver.mapType = savedInstanceState.getInt(BUNDLE_KEY_MAP_TYPE, -1);
			_stateSaver.currentLat = savedInstanceState.getDouble(BUNDLE_KEY_CURRENT_LAT,
					-1);
			_stateSaver.currentLng = savedInstanceState.getDouble(BUNDLE_KEY_CURRENT_LNG,
					-1);
			_stateSaver.zoomValue = savedInstanceState.getInt(BUNDLE_KEY_ZOOM_VALUE, -1);
			_stateSaver.centerLat = savedInstanceState.getDouble(BUNDLE_KEY_CENTER_MAP_LAT,
					-1);
			_stateSaver.centerLng = savedInstanceState.getDouble(BUNDLE_KEY_CENTER_MAP_LNG,
					-1);
			_stateSaver.centerZoom = savedInstanceState.getInt(BUNDLE_KEY_ZOOM_VALUE, -1);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogLib.Instance().insertLog("ON SAVE INSTANCE STATE", this.getClass().getName());
		if (outState != null) {
			// The same object is reused for two reads: first the current coordinate, then the map
			// center, each stored under its own keys.
			PointLatLng currCoor = PointLatLng.Zero();

			try {
				_gmap.getCoordinate(currCoor);

				outState.putInt(BUNDLE_KEY_MAP_TYPE, _gmap.getMapType()
						.getNumericValue());
				outState.putDouble(BUNDLE_KEY_CURRENT_LAT, currCoor.getLat());
				outState.putDouble(BUNDLE_KEY_CURRENT_LNG, currCoor.getLng());
				outState.putInt(BUNDLE_KEY_ZOOM_VALUE, _gmap.getZoom());

				_gmap.getCenterCoord(currCoor);

				outState.putDouble(BUNDLE_KEY_CENTER_MAP_LAT, currCoor.getLat());
				outState.putDouble(BUNDLE_KEY_CENTER_MAP_LNG, currCoor.getLng());
				outState.putInt(BUNDLE_KEY_CENTER_ZOOM, _gmap.getZoom());

			} catch (Exception ex) {
				LogLib.Instance().insertLog(ex, this.getClass().getName());
			}

		}

		super.onSaveInstanceState(outState);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_mapmode:
			showDialog(DIALOG_MAP_TYPE);
			break;

		case R.id.lt_toolbar_vehicle_id:
			showDialog(TRACK_LIST_DIALOG_ID);
			break;

		case R.id.lt_toolbar_live_on_off:
			try {
				// isChecked already holds the new state when the click arrives, so it decides both
				// the stored flag and whether tracking starts or stops.
				if (_trackOnOffButton.isChecked()) {
					AppSettings.setLiveTrackingFlag(this, true);
					startTracking();
				} else {
					AppSettings.setLiveTrackingFlag(this, false);
					stopTracking();
				}
			} catch (Exception ex) {
				LogLib.Instance().insertLog(ex);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Listener callback carrying the id of the vehicle with a new message; only vehicles with a
	 * registered receiver are handled. It parses the newest stored message for that vehicle. With
	 * no marker yet, it adds one through the vehicle's list index, then fits and centers the map
	 * and returns. With a marker, it moves the marker and replaces the marker's info text.
	 */
	public void smsReceived(String vehicleID, long newSmsId) {
		boolean isTripReport = false;
		LogLib.Instance().insertLog("LiveTracking.smsReceived: " + vehicleID,
				this.getClass().getName());

		try {

			if (_receiverTable.containsKey(vehicleID)) {
				DalsalixSmsMessage sms = SmsStorageHelper.Instance()
						.selectTopMessageNotInfo(vehicleID);

				if (sms != null) {
					LinkedList<PointLatLng> coords = DalsalixSmsMessage.parseMessage(sms);

					if (coords != null) {
						if (coords.size() == 3)
							isTripReport = true;

						GMapCanvas.MapMarker mapMarker = _gmap.getMarker(String
								.valueOf(sms.vehicleID));

						if (mapMarker == null) {

							LogLib.Instance().insertLog("Live tracking - Pre Adding marker",
									this.getClass().getName());
							// Finds the list index addMarker needs by comparing each id with the
							// message's vehicle id as a string.
							for (int counter = 0; counter < _vehicleListData.size(); counter++) {
								VehicleListData vld = _vehicleListData.get(counter);
								LogLib.Instance().insertLog(
										"Comparing: " + vld.id + ", "
												+ String.valueOf(sms.vehicleID),
										this.getClass().getName());

								if (vld.id.equals(String.valueOf(sms.vehicleID))) {
									Log.i(this.getClass().getName(),
											"Live tracking - Adding marker");
									addMarker(counter);
									break;
								}
							}

							_gmap.ensureMarkerVisible();
							_gmap.setCenterFromCurrent();
							return;
						} else {
							LogLib.Instance().insertLog(
									"Live tracking - Updating marker",
									this.getClass().getName());
							// A three-point parse counts as a trip report and uses point index 2;
							// otherwise index 0 is used, the same choice addMarker makes.
							if (!isTripReport)
								mapMarker.Position.assignFrom(coords.get(0));
							else
								mapMarker.Position.assignFrom(coords.get(2));
							// Slot 0 holds the vehicle name and slot 1 the info text, as built in
							// addMarker. Message is reread from CurrentMessageIndex so that a
							// marker showing slot 1 picks up the new text.
							mapMarker.Messages.set(1, sms.getTldInfoText(isTripReport));
							mapMarker.Message = mapMarker.Messages.get(mapMarker.CurrentMessageIndex);
							_gmap.ensureMarkerVisible();
							_gmap.setCenterFromCurrent();
						}
					}
				} else {
					LogLib.Instance().insertLog("NOT IN selectTopMessageNotInfo",
							this.getClass().getName());
				}
			} else {
				LogLib.Instance().insertLog("NOT IN RECEIVER TABLE",
						this.getClass().getName());
			}
		} catch (Exception ex) {
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity calls onCreateDialog once per id and reuses the dialog on later showDialog
		// calls, so the list rows and the initial map type choice are fixed when each dialog is
		// first shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LiveTracking tracking = this;

		switch (id) {

		case TRACK_LIST_DIALOG_ID:
			builder.setTitle("Track List");

			builder.setMultiChoiceItems(_tracingList, _tracingFlags,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							try {
								// Checking a row shows the vehicle's marker and, while tracking is
								// on, registers its receiver; unchecking removes both. Either way
								// the flag is persisted, and the map is refitted afterwards.
								if (isChecked) {
									tracking.addMarker(which);
									tracking.addTracking(which);
								} else {
									tracking.removeMarker(which);
									tracking.removeTracking(which);
								}

								_gmap.ensureMarkerVisible();
								_gmap.setCenterFromCurrent();
							} catch (Exception ex) {
								LogLib.Instance().insertLog(ex,
										LiveTracking.this.getClass().getName());
							}
						}
					}).setPositiveButton(R.string.gtn_dalsalix_cba_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;

		case DIALOG_MAP_TYPE:
			// Dialog rows run OpenStreetMap, map, satellite, hybrid, matching the which switch
			// below. For example, hybrid (5) becomes row 3; a type not listed leaves -1, so no row
			// is checked.
			int selectedItem = -1;
			MapType mapType = _gmap.getMapType();

			// Map type numeric values: 1 map, 2 satellite, 5 hybrid, 6 OpenStreetMap
			switch (mapType.getNumericValue()) {
			case MapType.GOOGLE_MAP:
				selectedItem = 1;
				break;
			case MapType.GOOGLE_SATELLITE:
				selectedItem = 2;
				break;
			case MapType.GOOGLE_HYBRID:
				selectedItem = 3;
				break;
			case MapType.OPENSTREET_MAP:
				selectedItem = 0;
				break;
			}

			builder.setTitle("Map Type");
			builder.setSingleChoiceItems(this.getResources().getStringArray(
					R.array.map_type_name), selectedItem,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MapType mapType = null;
							try {

								// Reverses the row mapping above; the choice is saved to the
								// settings and applied to the canvas before the dialog closes.
								switch (which) {
								case 0:
									mapType = MapTypeOpenStreetMap.VALUE;
									break;
								case 1:
									mapType = MapTypeGoogleMap.VALUE;
									break;
								case 2:
									mapType = MapTypeGoogleSatellite.VALUE;
									break;
								case 3:
									mapType = MapTypeGoogleHybrid.VALUE;
									break;
								}
								AppSettings.setMapType(getApplicationContext(), mapType);
								_gmap.setMapType(mapType);
							} catch (Exception ex) {
								LogLib.Instance().insertLog(ex,
										LiveTracking.this.getClass().getName());
							}
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.str_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			break;

		default:
			break;
		}
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * While tracking, this registers a receiver for the vehicle's id on the SMS_RECEIVE action and
	 * records it in _receiverTable. In every case it saves the vehicle's current flag.
	 */
	private void addTracking(int index) {
		try {
			VehicleListData vld = _vehicleListData.get(index);
			if (_isTracking) {
				BroadcastReceiver receiver = SmsReceiver.getSmsReceiver(vld.id, this);
				_receiverTable.put(vld.id, receiver);

				registerReceiver(receiver, new IntentFilter(
						"com.dalsalix.m1move.sms.SMS_RECEIVE"));
			}

			VehicleList.updateVehicleTrackingFlag(this, vld.id, _tracingFlags[index]);
		} catch (Exception ex) {
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}
	}

	/**
	 * Unregisters the receiver the table holds for this vehicle, if any, and saves the vehicle's
	 * current flag.
	 */
	public void removeTracking(int index) {
		try {
			VehicleListData vld = _vehicleListData.get(index);
			BroadcastReceiver receiver = _receiverTable.remove(vld.id);

			if (receiver != null) {
				unregisterReceiver(receiver);
			}

			VehicleList.updateVehicleTrackingFlag(this, vld.id, _tracingFlags[index]);
		} catch (Exception ex) {
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}
	}

	/**
	 * Builds the marker from the vehicle's newest stored message; if there is no message, no
	 * marker is added. The marker's messages are the vehicle name followed by the info text, and
	 * the drawable is chosen by vehicle type.
	 */
	private void addMarker(int index) {
		boolean isTripReport = false;
		try {
			VehicleListData vld = _vehicleListData.get(index);
			DalsalixSmsMessage sms = SmsStorageHelper.Instance()
					.selectTopMessageNotInfo(vld.id);

			if (sms != null) {
				LinkedList<PointLatLng> coords = DalsalixSmsMessage.parseMessage(sms);

				if (coords.size() == 3)
					isTripReport = true;

				ArrayList<String> markerMsg = new ArrayList<String>();
				markerMsg.add(vld.name);
				markerMsg.add(sms.getTldInfoText(isTripReport));

				if (!isTripReport) {
					// vld.type indexes the static markers array directly, so type 2 uses
					// markers[2], loaded from MARKER_IDS[2].
					int markerIndex = vld.type;

					Drawable marker = markers[markerIndex];
					_gmap.addMarker(coords.get(0), markerMsg, marker, vld.id, false);
				} else {
					int markerIndex = vld.type;

					Drawable marker = markers[markerIndex];

					_gmap.addMarker(coords.get(2), markerMsg, marker, vld.id, false);
				}
			}
		} catch (Exception ex) {
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}
	}

	private void removeMarker(int index) {
		try {
			VehicleListData vld = _vehicleListData.get(index);
			_gmap.removeMarker(vld.id);
		} catch (Exception ex) {
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}
	}

	/**
	 * Clears every marker, then adds one per flagged vehicle. markerAddCount counts attempts,
	 * including vehicles with no stored message, so the map is refitted whenever any flag is set.
	 */
	private void initMarker() {
		try {
			_gmap.clearMarker();

			int trackCount = _vehicleListData.size();
			int markerAddCount = 0;

			for (int counter = 0; counter < trackCount; counter++) {
				if (_tracingFlags[counter]) {
					addMarker(counter);
					markerAddCount++;
				}
			}
			if (markerAddCount > 0) {
				_gmap.ensureMarkerVisible();
				_gmap.setCenterFromCurrent();
			}

		} catch (Exception ex) {
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}
	}

	private void startTracking() {
		try {
			if (!_isTracking) {
				// Set before the loop because addTracking registers receivers only while it is
				// true.
				_isTracking = true;
				int trackCount = _vehicleListData.size();

				for (int counter = 0; counter < trackCount; counter++) {
					if (_tracingFlags[counter]) {
						addTracking(counter);
					}
				}
			}
		} catch (Exception ex) {
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}
	}

	private void stopTracking() {
		try {
			if (_isTracking) {
				int trackCount = _vehicleListData.size();

				for (int counter = 0; counter < trackCount; counter++) {
					if (_tracingFlags[counter]) {
						removeTracking(counter);
					}
				}
				// Cleared only after the loop, because removeTracking does not check it.
				_isTracking = false;
			}
		} catch (Exception ex) {
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}
	}

	private void registerConnectivityEvent() {
		if (!_connectivityRegistered) {
			_connectivityRegistered = true;
			registerReceiver(_connectivityStateReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private void unregisterConnectivityEvent() {
		if (_connectivityRegistered) {
			unregisterReceiver(_connectivityStateReceiver);
			_connectivityRegistered = false;
		}
	}

	/**
	 * Reads the active network once at creation; a null result leaves the state as not connected.
	 * It also creates the receiver that registerConnectivityEvent needs, so it must run before
	 * onResume.
	 */
	private void initConnectionStatus() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		_networkInfo = connectivityManager.getActiveNetworkInfo();

		_connectionState = CONNECTION_STATE_NOT_CONNECTED;

		if (_networkInfo != null && _networkInfo.isConnected()) {
			_connectionState = CONNECTION_STATE_CONNECTED;
		}

		_connectivityStateReceiver = new ConnectivityStateReceiver();
	}

	/**
	 * Produces text like "<type name> - Connected"; without network info only the state label is
	 * shown.
	 */
	public void updateConnectionStatus() {
		String networkName = "";
		if (_networkInfo != null) {
			networkName = _networkInfo.getTypeName() + " - ";
		}

		_connectionStatus.setText(networkName + CONNECTION_STATE_INFO[_connectionState]);
	}

	/**
	 * Inner class that writes the activity's connection fields. EXTRA_NO_CONNECTIVITY decides the
	 * state, and the network info is replaced with the one carried in the intent.
	 */
	private class ConnectivityStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				if (noConnectivity) {
					_connectionState = CONNECTION_STATE_NOT_CONNECTED;
				} else {
					_connectionState = CONNECTION_STATE_CONNECTED;
				}

				_networkInfo = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				updateConnectionStatus();
			}
		}
	}

	/**
	 * MapListener callbacks this screen does not act on.
	 */
	public void OnCurrentPositionChanged(PointLatLng point) {

	}

	public void OnNeedInvalidation() {

	}

	public void OnTileLoadStart(int numOfDownload, GPointList tileList) {
		// Progress state is reset first; a batch of 0 tiles leaves the bar untouched.
		_numOfDownload = 0;
		_progressInc = 0;

		if (numOfDownload > 0) {
			_numOfDownload = numOfDownload;
			if ((numOfDownload - 1) > 0) {
				// Activity progress runs from 0 to 10000, and each finished tile adds one step.
				// With 5 tiles the step is 10000 / 5 = 2000; with 3 tiles it is 10000 / 3 = 3333,
				// because integer division drops the remainder.
				_progressInc = Window.PROGRESS_END / numOfDownload;
			} else {
				// A single tile fills the whole bar in one step of 10000.
				_progressInc = Window.PROGRESS_END;
			}

			runOnUiThread(_updateProgressVisibleProc);
		}
	}

	public void OnTileLoadComplete(int currDownloaded, int numOfDownload, GPoint point,
			int zoom) {
		if (_numOfDownload > 0) {
			// The numOfDownload passed in here is the count still pending, and 0 hides the bar.
			// With 5 tiles started and 4 reported, the value is 2000 * (5 - 4) = 2000.
			_downloadProgressValue = _progressInc
					* (_numOfDownload - numOfDownload);
			// Stored so the UI runnable can hide the bar once this count reaches 0.
			_currentNumberOfDownload = numOfDownload;
			runOnUiThread(_updateProgressValueProc);
		}
	}

	public void OnMapDrag() {

	}

	public void OnMapZoomChanged() {

	}

	public void OnMapTypeChanged(MapType type) {
	}

	/**
	 * Marker drawables indexed by VehicleListData.type in addMarker; markers is filled in this
	 * same order.
	 */
	static final int[] MARKER_IDS = {
			R.drawable.map_marker_start, 
            R.drawable.map_marker_boat, 
            R.drawable.map_marker_car,
            R.drawable.map_marker_mc, 
            R.drawable.map_marker_truck, 
            R.drawable.map_marker_portable,
            R.drawable.map_marker_spot,
            R.drawable.map_marker_boat_start, 
            R.drawable.map_marker_car_start,
            R.drawable.map_marker_mc_start, 
            R.drawable.map_marker_truck_start, 
            R.drawable.map_marker_portable_start,
            R.drawable.map_marker_spot_start,
            R.drawable.map_marker_boat_end, 
            R.drawable.map_marker_car_end,
            R.drawable.map_marker_mc_end, 
            R.drawable.map_marker_truck_end, 
            R.drawable.map_marker_portable_end,
            R.drawable.map_marker_spot_end };

	/**
	 * Shared by all instances and null until the first onCreate loads it.
	 */
	static Drawable markers[] = null;
}
