/*
 * Shows one vehicle's stored SMS replies on a map and lets the user step through the replies that
 * carry a two-point position (called find messages below). The user can also follow new replies as
 * they arrive and send find, periodic find, listen and immobilize commands. onCreate loads the
 * vehicle's messages into _messageData, selects the newest find message, chains trails between
 * successive find positions and starts the map's marker updater. onAttachedToWindow then builds
 * the info popup, and showMap draws the marker for _currentSmsData and recenters through CenterMap
 * using the mode in _currentCenter. smsReceived reloads the list on each incoming SMS, extends the
 * trail and, while monitoring is on, jumps to the newest message; the step buttons move
 * _messageIndex and switch monitoring off. GPS and distance callbacks feed UpdateInfoBoxView,
 * sample mode takes the own position from OwnLocationSet instead, and onResume and onPause
 * register and release the receivers and map services.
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
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsalix.m1move.movemap.MoveMapView;
import com.dalsalix.m1move.sms.SmsReceivedListener;
import com.dalsalix.m1move.sms.SmsReceiver;
import com.dalsalix.m1move.sms.SmsSender;
import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.map.collection.GPointList;
import com.dalsalix.map.core.GMapCanvas;
import com.dalsalix.map.core.GmapGpsListener;
import com.dalsalix.map.core.GmapInfoListener;
import com.dalsalix.map.core.MapListener;
import com.dalsalix.map.maptype.MapTypeGoogleHybrid;
import com.dalsalix.map.maptype.MapTypeGoogleMap;
import com.dalsalix.map.maptype.MapTypeGoogleSatellite;
import com.dalsalix.map.maptype.MapTypeOpenStreetMap;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.MapType;
import com.dalsalix.map.type.PointLatLng;
import com.dalsalix.util.LogLib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Acts as its own click handler, SMS listener and map, GPS and info listener, so every callback
 * reads and writes the same fields below; _messageIndex, _currentSmsData and _isMonitorEnabled
 * together define what the map shows.
 */
public class RecoveryMode
extends Activity
implements View.OnClickListener, SmsReceivedListener, MapListener, GmapGpsListener, GmapInfoListener

{
	public static final String RECOVER_MODE = "com.dalsalix.m1move.recover_mode";

	
	public static final int MENU_MAP_TYPE = 0;

	
	public static final int MENU_REFRESH = 1;

	/**
	 * Static, so it is filled once per process by the first instance's onCreate and reused by
	 * later instances; index 0 is the marker showMap draws for the vehicle.
	 */
	private static Drawable[] _markers = null;
	/**
	 * State codes index CONNECTION_STATE_INFO directly, so their values 0, 1 and 2 must stay in
	 * the same order as that array.
	 */
	private static int CONNECTION_STATE_UNKNOWN = 0;
	private static int CONNECTION_STATE_CONNECTED = 1;
	private static int CONNECTION_STATE_NOT_CONNECTED = 2;

	/**
	 * Text shown after the network type name in the connection status line, picked by
	 * _connectionState.
	 */
	private static final String[] CONNECTION_STATE_INFO =
	{ "Unkown", "Connected", "Not Connected" };

	/**
	 * Loaded into _markers in the same order and passed to every new marker updater task, so the
	 * entry order must stay as it is.
	 */
	static final int[] MARKER_IDS = new int[] {
		R.drawable.map_marker_target,
		R.drawable.map_marker_target_blink};

	private static final int POPUP_DISMISS_DELAY = 4000;

	/**
	 * Labels for the set-center dialog; the chosen index is stored straight into _currentCenter,
	 * so this order must match the CENTER_ constants 0 to 3.
	 */
	public final String[] SetCenterOptions =
	{ "Best Fit", "Center Both", "Vehicle Location", "My Location" };
	
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; the Activity caches each created
	 * dialog by id, so onCreateDialog builds each one only the first time it is shown.
	 */
	public static final int DIALOG_PERIODIC_FIND = 0;
	
	public static final int DIALOG_LISTEN = 1;
	
	public static final int DIALOG_IMMOBILIZE = 2;
	
	public static final int DIALOG_MAP_TYPE = 4;
	
	public static final int DIALOG_CHANGE_UNIT = 5;
	
	public static final int DIALOG_MAX_TRAIL = 6;
	
	public static final int DIALOG_SET_CENTER = 7;
	
	
	/**
	 * Centering modes held in _currentCenter and dispatched by CenterMap; the default in onCreate
	 * is best fit.
	 */
	public static final int CENTER_BOTH_BEST = 0;
	
	
	public static final int CENTER_BOTH = 1;
	
	
	public static final int CENTER_VEHICLE_LOCATION = 2;
	
	
	public static final int CENTER_MY_LOCATION = 3;
	
	MoveMapView moveMapView;
	/**
	 * Index into CONNECTION_STATE_INFO, set by initConnectionStatus and then by
	 * ConnectivityStateReceiver.
	 */
	private int _connectionState = CONNECTION_STATE_UNKNOWN;
	/**
	 * Null when there is no active network or the broadcast carried no network info;
	 * updateConnectionStatus then drops the type prefix.
	 */
	private NetworkInfo _networkInfo = null;
	private String _networkTypeName = "";

	private TextView _connectionStatus = null;
	/**
	 * Set by centerMyLocation so later calls skip both the no-GPS toast and recentering; cleared
	 * in onCreate and when a monitored SMS arrives.
	 */
	private boolean _isShowingMyLocation = false;
	/**
	 * The view placed in _mapContainer; in this code it is always _gmap.
	 */
	private View _currentMapView;

	private RelativeLayout _mapContainer;
	private GMapCanvas _gmap;

	private boolean _mapMessageVisible;
	private boolean _markerBubbleVisible;

	private Button _buttonFind;
	private Button _buttonMyLocation;
	private Button _buttonPeriodicTime;
	private Button _buttonImmobilize;
	private Button _buttonListen;

	private ImageButton _buttonFirstState;
	private ImageButton _buttonPreviousState;
	private ImageButton _buttonMonitor;
	private ImageButton _buttonNextState;
	private ImageButton _buttonLastState;

	/**
	 * Anchor view for both popups; showAtLocation only needs it for its window.
	 */
	private TextView _mapTextView;
	/**
	 * Receiver for this vehicle's SMS broadcasts; onResume registers it and onPause unregisters
	 * it, and the two calls must stay paired.
	 */
	private BroadcastReceiver _receiver;

	/**
	 * All stored messages of the vehicle, including ones without a position; code elsewhere treats
	 * the last element as the newest, and the navigation helpers skip anything that is not a find
	 * message.
	 */
	private ArrayList<DalsalixSmsMessage> _messageData;
	/**
	 * Position in _messageData of the message currently shown; normalizedMessageIndex turns it
	 * into the number in the title.
	 */
	private int _messageIndex;
	/**
	 * When true, smsReceived moves the view to each new find message; the monitor button toggles
	 * it and every step button clears it.
	 */
	private boolean _isMonitorEnabled;

	/**
	 * Built in onAttachedToWindow and still null before that, which is why smsReceived checks it.
	 */
	private PopupWindow _popupInfoBox;
	/**
	 * Created only when no parsable message exists at attach time; showMap dismisses it once a
	 * message can be drawn.
	 */
	private PopupWindow _popupNothingToDisplay;
	/**
	 * Content view of the info popup; UpdateInfoBoxView and smsReceived look up its text views by
	 * id each time.
	 */
	private View _infoBoxView;
	/**
	 * Message drawn on the map; null when the list is empty or the selected message did not parse,
	 * and showMap then leaves the map unchanged.
	 */
	private DalsalixSmsMessage _currentSmsData;

	private String _vehicleID;
	/**
	 * Created only in sample mode, so every use sits behind an isRecModeSample check.
	 */
	private OwnLocationSet ownLocations;

	/**
	 * Sample mode: GPS is overridden, the own position comes from ownLocations, and the find
	 * button shows a toast instead of sending.
	 */
	private boolean isRecModeSample = false;
	private String recModeCountry = "";

	/**
	 * Built from the launch intent; its id selects stored messages and the SMS receiver, and its
	 * number is the destination of every command.
	 */
	private VehicleListData _vehicleData;
	/**
	 * Info box view that shows the raw SMS text; null until onAttachedToWindow, so showMap checks
	 * it before writing.
	 */
	TextView textMessage = null;

	/**
	 * Keeps registerReceiver and unregisterReceiver paired; unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	private boolean _connectivityRegistered = false;

	private ConnectivityStateReceiver _connectivityStateReceiver = null;

	/**
	 * Shown in the max-trail dialog and passed to _gmap.setMaxTrail; starts at DEFAULT_MAX_TRAIL,
	 * which is set before any instance exists.
	 */
	private int _maxTrail = DEFAULT_MAX_TRAIL;
	/**
	 * One of the CENTER_ constants, read by CenterMap after every showMap and on the my-location
	 * button.
	 */
	private int _currentCenter;
	
	
	/**
	 * Public and not final, so a change made by other code affects every instance created
	 * afterwards.
	 */
	public static int DEFAULT_MAX_TRAIL = 5;

	/**
	 * Last known distance, bearing and speed; null until the first update, and kept so each
	 * UpdateInfoBoxView call rewrites every value it has.
	 */
	private Double _distance = null;
	private Float _bearing = null;
	private Float _speed = null;

	
	
	
	/**
	 * Order matters here: the views must be bound before initConnectionStatus writes to them, and
	 * _gmap must exist before messages are drawn or sample mode moves its GPS point.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		LogLib.Instance().insertLog("ON CREATE", getClass().getName());
		setContentView(R.layout.recovery_mode);

		_vehicleID = getIntent().getStringExtra("id");

		_vehicleData = new VehicleListData(getIntent());

		// Sample mode needs the country before OwnLocationSet can read its location sets.
		isRecModeSample = _vehicleData.isRecModeSample;
		if (isRecModeSample)
		{
			recModeCountry = _vehicleData.recModeCountry;
			// Takes the text before the space that precedes '('; for "Spain (ES)", '(' is at index
			// 6 and substring(0, 5) gives "Spain". Without a '(' indexOf returns -1 and
			// substring(0, -2) throws.
			String country = recModeCountry.substring(0, recModeCountry
					.indexOf('(') - 1);
			ownLocations = new OwnLocationSet(this, country);
		}
		
		_currentCenter = CENTER_BOTH_BEST;
		
		_buttonFind = (Button) findViewById(R.id.button_find);
		_buttonMyLocation = (Button) findViewById(R.id.button_my_location);
		_buttonPeriodicTime = (Button) findViewById(R.id.button_periodic_find);
		_buttonImmobilize = (Button) findViewById(R.id.button_immobilize);
		_buttonListen = (Button) findViewById(R.id.button_listen);

		_buttonFirstState = (ImageButton) findViewById(R.id.button_first_state);
		_buttonPreviousState = (ImageButton) findViewById(R.id.button_previous_state);
		_buttonMonitor = (ImageButton) findViewById(R.id.button_monitor);
		_buttonNextState = (ImageButton) findViewById(R.id.button_next_state);
		_buttonLastState = (ImageButton) findViewById(R.id.button_last_state);

		_mapContainer = (RelativeLayout) findViewById(R.id.recovery_mode_map_container);
		_mapTextView = (TextView) findViewById(R.id.recovery_mode_map_textview);

		_connectionStatus = (TextView) findViewById(R.id.recovery_connection_state_text);

		// Listeners
		_buttonFind.setOnClickListener(this);
		_buttonMyLocation.setOnClickListener(this);
		_buttonPeriodicTime.setOnClickListener(this);
		_buttonImmobilize.setOnClickListener(this);
		_buttonListen.setOnClickListener(this);

		_buttonFirstState.setOnClickListener(this);
		_buttonPreviousState.setOnClickListener(this);
		_buttonMonitor.setOnClickListener(this);
		_buttonNextState.setOnClickListener(this);
		_buttonLastState.setOnClickListener(this);

		_isShowingMyLocation = false;

		// Connection Status Info

		initConnectionStatus();
		updateConnectionStatus();

		// The map routes map events, GPS updates and info updates back to this activity through
		// the three listener setters; services started here are started again in each onResume.
		_gmap = new GMapCanvas(this);
		_gmap.setVirtualSizeEnabled(false);
		_gmap.setMapType(AppSettings.getMapType(this));
		_gmap.setZoom(10);
		_gmap.startServices(this);
		_gmap.setOnMapEvent(this);
		_gmap.setZoom(10);
		_gmap.setMessageScreenVisible(false);
		_gmap.setGmapGpsListener(this);
		_gmap.setGmapInfoListener(this);

		_markerBubbleVisible = false;
		_mapMessageVisible = false;
		_currentMapView = _gmap;
		_mapContainer.addView(_currentMapView);

		// Monitoring starts on, so new SMS move the view to the newest find message until the user
		// steps through the history.
		_isMonitorEnabled = true;

		_gmap.IncludeBubbleWhenEnsureVisible = false;
		_gmap.setScreenMessageVisibility(false);

		// Loaded only once per process because _markers is static.
		if (_markers == null)
		{
			_markers = new Drawable[MARKER_IDS.length];
			for (int i = 0; i < MARKER_IDS.length; i++)
				_markers[i] = getResources().getDrawable(MARKER_IDS[i]);
		}

		_messageData = new ArrayList<DalsalixSmsMessage>();
		// Fills the list in the order the helper returns; smsReceived and the last-message helpers
		// rely on the newest message being at the end.
		SmsStorageHelper.Instance().selectAllDateAsc(_messageData,
				_vehicleData.id, this);

		if (_messageData.size() != 0)
		{
			// With no find message getIndexOfLastFindMessage returns the last index, so the
			// selected message may still fail to parse below.
			_messageIndex = getIndexOfLastFindMessage();
			_currentSmsData = _messageData.get(_messageIndex);

			// Trails and the marker updater are set up only when the selected message yields a
			// position; otherwise no message is shown until one arrives.
			if (DalsalixSmsMessage.parseMessage(_currentSmsData) != null)
			{
				addVehicleTrailToMaps();
				// Creates a marker updater when none exists and replaces an existing one that has
				// stopped.
				if (_gmap.getMarkerUpdaterTask() == null)
				{
					_gmap.newMarkerUpdaterTask(this, MARKER_IDS);
					_gmap.MarkerUpdaterTaskExecute();
				}
				if (!_gmap.getMarkerUpdaterTask().IsRunning())
				{
					_gmap.newMarkerUpdaterTask(this, MARKER_IDS);
					_gmap.MarkerUpdaterTaskExecute();
				}
				updateTitle();
			}
			else
			{
				_currentSmsData = null;
			}
		}

		// The receiver reports to smsReceived for this vehicle id only; it is registered later, in
		// onResume.
		_receiver = SmsReceiver.getSmsReceiver(_vehicleData.id, this);
		// Paired with DisableTrailMyLocation in onPause and onStop.
		_gmap.EnableTrailToMyLocation();

		if (isRecModeSample)
		{
			// With GPS overridden, the own position is whatever the step methods write from
			// ownLocations, starting with the first set.
			_gmap.OverrideGPS(true);
			showMap();
			showVehicleFirstState();
			updateTitle();

		}
		else
		{
			// Real GPS is requested first; the dialog only prompts when neither the GPS nor the
			// network provider is enabled.
			_gmap.enableGPS(this);

			// Check Location Services if it is on
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			if (!manager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !manager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				buildAlertMessageNoGps();
			}

		}
	}

	/**
	 * The dialog cannot be dismissed by back or outside touch; yes opens the system location
	 * settings, no just closes it, and GPS stays requested either way because onResume calls
	 * enableGPS again.
	 */
	private void buildAlertMessageNoGps()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getString(R.string.str_enable_location_updates)).setCancelable(
				false).setPositiveButton(getString(R.string.gtn_dalsalix_cba_yes),
				new DialogInterface.OnClickListener()
				{
					public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
							@SuppressWarnings("unused") final int id)
					{
						RecoveryMode.this.startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton(getString(R.string.gtn_dalsalix_cba_no),
				new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog,
							@SuppressWarnings("unused") final int id)
					{
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	
	
	/**
	 * Counts messages that parse to exactly two points, the same test the navigation helpers use,
	 * and gives the total shown in the title. A NullPointerException during parsing ends the loop
	 * and returns the count reached so far.
	 */
	private int withCoordMessagesCount()
	{
		int count = 0;
		try{
			for(DalsalixSmsMessage sms : _messageData)
			{
				LinkedList<PointLatLng> coord = MessageView.parseMessage(sms);
				if (coord != null)
				{
					if (coord.size() == 2)
					{
						count++;
					}
				}
			}
		}
		catch(NullPointerException ex) 
		{
			ex.printStackTrace();
		}
		return count;
	}//withCoordMessagesCount()
	
	
	
	
	/**
	 * Runs once the window exists, which showAtLocation needs for its anchor; builds the info
	 * popup collapsed and either shows the nothing-to-display popup or arranges for the info box
	 * to appear.
	 */
	@Override
	public void onAttachedToWindow()
	{
		boolean coordsOK = true;

		final DalsalixSmsMessage tsms = _currentSmsData;

		if (tsms != null)
		{
			try
			{
				// Only a NumberFormatException marks the message as unusable here; a null parse
				// result still counts as usable.
				MessageView.parseMessage(tsms);
			}
			catch (NumberFormatException e1)
			{
				coordsOK = false;
			}

		}
		else
		{
			coordsOK = false;
		}

		final LayoutInflater inflater = getLayoutInflater();

		_infoBoxView = inflater.inflate(R.layout.recover_mode_info_box, null);
		_popupInfoBox = new PopupWindow(_infoBoxView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, false);
		_popupInfoBox.setTouchable(true);

		final Button btnShow = (Button) _infoBoxView
				.findViewById(R.id.button_recovery_mode_show);
		final Button btnHide = (Button) _infoBoxView
				.findViewById(R.id.button_recovery_mode_hide);
		final TextView textContentDirection = (TextView) _infoBoxView
				.findViewById(R.id.recovery_mode_info_box_view_direction);
		final TextView textContentSpeed = (TextView) _infoBoxView
				.findViewById(R.id.recovery_mode_info_box_view_speed);
		final TextView textContentDistance = (TextView) _infoBoxView
				.findViewById(R.id.recovery_mode_info_box_view_distance);
		textMessage = (TextView) _infoBoxView
				.findViewById(R.id.recovery_mode_info_box_message);

		// The box starts collapsed: only the show button is visible.
		btnShow.setVisibility(View.VISIBLE);
		btnHide.setVisibility(View.GONE);
		textContentDirection.setVisibility(View.GONE);
		textContentSpeed.setVisibility(View.GONE);
		textContentDistance.setVisibility(View.GONE);
		textMessage.setVisibility(View.GONE);

		btnShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// showAtLocation does nothing while the popup is showing, so it is dismissed first
				// and shown again to lay it out with the new visibility.
				_popupInfoBox.dismiss();
				btnShow.setVisibility(View.GONE);
				btnHide.setVisibility(View.VISIBLE);

				// Distance is always shown once expanded; direction and speed are shown only when
				// the distance view does not hold the own-location-not-available text.
				textContentDistance.setVisibility(View.VISIBLE);
				// only, show this is we have distance
				if (textContentDistance.getText().equals(
						getString(R.string.str_own_location_not_available)))
				{
					textContentDirection.setVisibility(View.GONE);
					textContentSpeed.setVisibility(View.GONE);
				}
				else
				{
					textContentDirection.setVisibility(View.VISIBLE);
					textContentSpeed.setVisibility(View.VISIBLE);
				}

				textMessage.setVisibility(View.VISIBLE);

				showPopupInfoBox();
			}
		});

		btnHide.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Collapses back to the show button alone, again re-showing so the popup takes its
				// smaller size.
				_popupInfoBox.dismiss();
				btnShow.setVisibility(View.VISIBLE);
				btnHide.setVisibility(View.GONE);
				textContentDirection.setVisibility(View.GONE);
				textContentSpeed.setVisibility(View.GONE);
				textContentDistance.setVisibility(View.GONE);
				textMessage.setVisibility(View.GONE);

				showPopupInfoBox();
			}
		});

		if (!coordsOK)
		{
			// Fixed 280 by 200 pixel popup centered over the map; showMap dismisses it once a
			// message can be drawn.
			final View nothingToDisplayView = inflater.inflate(
					R.layout.recovery_mode_nothing_display, null);
			_popupNothingToDisplay = new PopupWindow(nothingToDisplayView,
					280, 200, false);

			_popupNothingToDisplay.showAtLocation(_mapTextView,
					Gravity.CENTER, 0, 0);
		}
		else
		{
			// These listeners are never removed, so they run on every layout pass of the map and
			// of the box; since showAtLocation has no effect while the box shows, they only bring
			// it back after it was dismissed.
			_gmap.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener()
					{

						@Override
						public void onGlobalLayout()
						{
							showPopupInfoBox();
						}
					});

			_infoBoxView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							showPopupInfoBox();
						}
					});
		}

		// Drawn again now that textMessage exists, so the message text reaches the info box.
		showMap();

		super.onAttachedToWindow();
	}

	/**
	 * The top of the window's visible frame equals the height taken by the status bar, which
	 * showPopupInfoBox uses as its y offset.
	 */
	private int getStatusBarHeight()
	{
		final Rect r = new Rect();
		final Window w = getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);

		return r.top;
	}

	private int getTitleBarHeight()
	{
		final int viewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT)
				.getTop();

		return viewTop - getStatusBarHeight();
	}

	/**
	 * NO_GRAVITY makes x and y absolute window coordinates: x puts the box at the map's right edge
	 * minus its own width, and y sits just below the status bar.
	 */
	private void showPopupInfoBox()
	{
		// Absolute Positioning
		_popupInfoBox.showAtLocation(_mapTextView, Gravity.NO_GRAVITY,
				_gmap.getWidth() - _popupInfoBox.getWidth(),
				getStatusBarHeight());
	}

	private void hidePopupInfoBox()
	{
		_popupInfoBox.dismiss();
	}

	/**
	 * Chains trails through every find message from first to last. With find messages at indices
	 * 2, 5 and 7, it adds p2 to p5 inside the loop, then p5 to p7 after it. With a single find
	 * message, first equals last, next falls back to last, and one zero-length trail is added.
	 */
	private void addVehicleTrailToMaps()
	{

		int first = getIndexOfFirstFindMessage();
		int last = getIndexOfLastFindMessage();
		int next = getIndexOfNextFindMessage(first);
		
		LinkedList<PointLatLng> points = DalsalixSmsMessage.parseMessage(_messageData.get(first));

		if (points != null)
		{
			// nextTrail only carries the shared point into the fresh prevTrail, so each new
			// segment starts where the previous one ended.
			GMapCanvas.Trail prevTrail = new GMapCanvas.Trail();
			GMapCanvas.Trail nextTrail = new GMapCanvas.Trail();
			prevTrail.setStartPoint(points.get(0));

			while (next != last)
			{
				points = DalsalixSmsMessage.parseMessage(_messageData
						.get(next));

				if (points != null)
				{

					prevTrail.setEndPoint(points.get(0));
					nextTrail.setStartPoint(points.get(0));

					_gmap.addTrail(prevTrail);

					prevTrail = new GMapCanvas.Trail();
					prevTrail.setStartPoint(nextTrail.getStartPoint());

					next = getIndexOfNextFindMessage(next);
				}

			}

			// The message at last must parse, since its first point closes the chain.
			prevTrail.setEndPoint(DalsalixSmsMessage
					.parseMessage(_messageData.get(last)).get(0));

			_gmap.addTrail(prevTrail);

		}

	}// addVehicleTrailToMaps()

	/**
	 * Mirrors onPause: services and GPS come back (GPS only outside sample mode), both receivers
	 * are registered and the marker updater is made to run again.
	 */
	@Override
	protected void onResume()
	{
		LogLib.Instance().insertLog("ON RESUME", this.getClass().getName());
		Log.i(this.getClass().getName(), "ON RESUME");
		_gmap.startServices(this);

		if (!isRecModeSample)
		{
			_gmap.enableGPS(this);
		}

		registerConnectivityEvent();

		// Only broadcasts with this action reach smsReceived, and only while the activity is
		// between onResume and onPause.
		registerReceiver(_receiver, new IntentFilter(
				"com.dalsalix.m1move.sms.SMS_RECEIVE"));

		_gmap.EnableTrailToMyLocation();

		// After this block a marker updater exists, which the Stop calls in onPause and onStop
		// depend on.
		if (_gmap.getMarkerUpdaterTask() == null)
		{
			_gmap.newMarkerUpdaterTask(this, MARKER_IDS);
			_gmap.MarkerUpdaterTaskExecute();
		}
		else if (!_gmap.getMarkerUpdaterTask().IsRunning())
		{
			_gmap.newMarkerUpdaterTask(this, MARKER_IDS);
			_gmap.MarkerUpdaterTaskExecute();
		}

		super.onResume();
	}// onResume()

	/**
	 * The flag makes repeated onResume calls register the receiver only once.
	 */
	private void registerConnectivityEvent()
	{
		if (!_connectivityRegistered)
		{
			_connectivityRegistered = true;
			registerReceiver(_connectivityStateReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}// registerConnectivityEvent()

	private void unregisterConnectivityEvent()
	{
		if (_connectivityRegistered)
		{
			unregisterReceiver(_connectivityStateReceiver);
			_connectivityRegistered = false;
		}
	}// unregisterConnectivityEvent()

	/**
	 * The state becomes CONNECTED only when an active network exists and reports connected;
	 * otherwise it is NOT_CONNECTED, so UNKNOWN never appears after this.
	 */
	private void initConnectionStatus()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		_networkInfo = connectivityManager.getActiveNetworkInfo();
		_connectionState = CONNECTION_STATE_NOT_CONNECTED;

		if (_networkInfo != null)
		{
			if (_networkInfo.isConnected())
			{
				_connectionState = CONNECTION_STATE_CONNECTED;
			}
		}
		_connectivityStateReceiver = new ConnectivityStateReceiver();
	}// initConnectionStatus()

	/**
	 * Produces text such as "WIFI - Connected" or, with no network info, just the state text.
	 */
	public void updateConnectionStatus()
	{
		String networkName = "";

		if (_networkInfo != null)
		{
			networkName = _networkInfo.getTypeName() + " - ";
		}
		_connectionStatus
				.setText(networkName + CONNECTION_STATE_INFO[_connectionState]);
	}// updateConnectoinStatus()

	/**
	 * Inner class so it can update the activity's connection fields and label directly on each
	 * connectivity broadcast.
	 */
	private class ConnectivityStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only connectivity changes are handled; any other action leaves the status as it is.
			if (!intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION))
			{
				return;
			}
			// A broadcast without the no-connectivity extra defaults to false and is treated as
			// connected.
			final boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (noConnectivity)
			{
				_connectionState = CONNECTION_STATE_NOT_CONNECTED;
			}
			else
			{
				_connectionState = CONNECTION_STATE_CONNECTED;
			}

			// Replaced on every broadcast; if the extra is missing the field becomes null and the
			// type prefix disappears.
			_networkInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			updateConnectionStatus();
		}// onReceive()
	}// ConnectivityStateReceiver()

	/**
	 * Runs after onPause and issues the same map shutdown calls; the receivers are not touched
	 * here because onPause has already unregistered them.
	 */
	@Override
	protected void onStop()
	{
		LogLib.Instance().insertLog("ON STOP", this.getClass().getName());
		Log.i(this.getClass().getName(), "ON STOP");
		_gmap.disableGPS();
		_gmap.stopServices();
		_gmap.getMarkerUpdaterTask().Stop();
		
		_gmap.DisableTrailMyLocation();
		_gmap.StopGpsLocationTimeout();

		super.onStop();
	}// onStop()

	/**
	 * Every unregister here must match a register in onResume; the SMS receiver has no flag, so
	 * that pairing alone keeps unregisterReceiver from throwing.
	 */
	@Override
	protected void onPause()
	{
		LogLib.Instance().insertLog("ON PAUSE", this.getClass().getName());
		Log.i(this.getClass().getName(), "ON PAUSE");
		unregisterConnectivityEvent();
		unregisterReceiver(_receiver);
		_gmap.getMarkerUpdaterTask().Stop();
		_gmap.disableGPS();
		_gmap.stopServices();
		_gmap.DisableTrailMyLocation();
		_gmap.StopGpsLocationTimeout();

		super.onPause();
	}// onPause()

	/**
	 * Rebuilt from the same menu resource as onPrepareOptionsMenu; clearing first keeps items from
	 * being added twice.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recovery_mode_menu, menu);
		
		return true;
	}

	/**
	 * Each item either opens a dialog or reloads the map; true is returned for every id, so the
	 * selection is never passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		LogLib.Instance().insertLog("ON OPTIONS ITEM SELECTED",
				this.getClass().getName());

		switch (item.getItemId())
		{
			case (R.id.select_map) :
				showMapSelectionContextMenu();
				break;

			case (R.id.recovery_mode_refresh) :
				refreshMap();
				break;
				
			case (R.id.recovery_change_unit):
				showDialog(DIALOG_CHANGE_UNIT);
				break;
				
			case (R.id.max_trail): {
				showDialog(DIALOG_MAX_TRAIL);
				break;}
				
			case (R.id.set_center):{
				showDialog(DIALOG_SET_CENTER);
				break;
			}
		}
		
		return true;
	}

	/**
	 * The redraw makes the new trail limit visible at once instead of waiting for the next map
	 * update.
	 */
	private void updateMaxTrail(int max) {
		_maxTrail = max;
		_gmap.setMaxTrail(_maxTrail);
		_gmap.invalidate();
	}
	
	/**
	 * Called once per id because of dialog caching, so the checked items and the max-trail text
	 * show the state at first creation. An unknown id returns a dialog built from an empty
	 * builder.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		LogLib.Instance()
				.insertLog("ON CREATE DIALOG", this.getClass().getName());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int checkedItem = 0;

		final CharSequence[] values;
		final String number;

		RecoveryMode mode;

		EditText editText;

		switch (id)
		{
			// Names are the labels and values the command arguments, matched by position; picking
			// an entry with value v sends "Find,v" to the vehicle number, and a names array longer
			// than values is caught and logged.
			case DIALOG_PERIODIC_FIND :
				values = getResources()
						.getStringArray(R.array.periodic_find_values);
				checkedItem = 0;
				number = _vehicleData.number;
				mode = this;

				builder.setTitle(
						getResources().getString(R.string.qtn_dalsalix_settingitem_findtime))
						.setSingleChoiceItems(
								getResources().getStringArray(
										R.array.periodic_find_names),
								checkedItem, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// Send SMS here
										String command = "Find,";
										try
										{
											command += String.valueOf(values[which]);
											SmsSender.sendMessage(command, number, mode);
										}
										catch (ArrayIndexOutOfBoundsException e)
										{
											LogLib.Instance().insertLog(
													"Periodic Find Exception");
										}
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id)
							{
								dialog.cancel();
							}
						});
				break;

			// Asks for confirmation before the listen command is sent; cancel sends nothing.
			case DIALOG_LISTEN :
				builder.setTitle(getResources().getString(R.string.str_listen))
						.setMessage(R.string.str_listen_dialog_message)
						.setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which)
							{
								sendListenCommand();
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which)
							{
								dialog.cancel();
							}
						});
				break;

			// Same confirmation pattern as listen, for the immobilize command.
			case DIALOG_IMMOBILIZE :
				builder.setTitle(getResources().getString(R.string.str_immobilize))
						.setMessage(R.string.str_immobilize_dialog_message)
						.setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which)
							{
								sendImmobilizeCommand();
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which)
							{
								dialog.cancel();
							}
						});
				break;
				
			case DIALOG_MAP_TYPE:
				
				// -1 means no item is checked when the current type is none of the four cases.
				int checkItem = -1;
				
				MapType mapType = _gmap.getMapType();
				
				// The indices must match the order of R.array.map_type_name: 0 OpenStreetMap, 1
				// map, 2 satellite, 3 hybrid; the click handler maps them back the same way.
				switch(mapType.getNumericValue()) {
				case MapType.GOOGLE_MAP:
					checkItem = 1;
					break;
				case MapType.GOOGLE_SATELLITE:
					checkItem = 2;
					break;
				case MapType.GOOGLE_HYBRID:
					checkItem = 3;
					break;
				case MapType.OPENSTREET_MAP:
					checkItem = 0;
					break;
					
				}
				
				builder.setTitle(getString(R.string.str_map_type));
				
				builder.setSingleChoiceItems((getResources().getStringArray(R.array.map_type_name)), checkItem, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								MapType mType = null;
								try
								{
									
									switch (which)
									{
										case 0:
											mType = MapTypeOpenStreetMap.VALUE;
											break;
										case 1:
											mType = MapTypeGoogleMap.VALUE;
											break;
										case 2:
											mType = MapTypeGoogleSatellite.VALUE;
											break;
										case 3:
											mType = MapTypeGoogleHybrid.VALUE;
											break;
									}
									// The choice is saved first, so onCreate of a later instance
									// starts with it, and then applied to the running map.
									AppSettings.setMapType(getApplicationContext(), mType);
									_gmap.setMapType(mType);
								}
								catch (Exception e)
								{
									LogLib.Instance().insertLog(e, getClass().getName());
								}
								dialog.dismiss();
							};
						})
				.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id)
							{
								dialog.cancel();
							}
						});
				break;
				
			case DIALOG_CHANGE_UNIT:
				
				builder.setTitle(getString(R.string.str_unit));
				
				// The current unit index is preselected; the index is checked against
				// AVAILABLE_UNITS, which must run parallel to AVAILABLE_UNITS_NAMES.
				builder.setSingleChoiceItems(GMapCanvas.AVAILABLE_UNITS_NAMES, _gmap.getCurrentUnit(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if(which >= 0 && which < GMapCanvas.AVAILABLE_UNITS.length) {

							_gmap.ChangeUnit(which);
							
						}
						
						dialog.dismiss();
					}
				});
				
				break;
				
			case DIALOG_MAX_TRAIL:
				
				// Text field prefilled with the current limit; because the dialog is cached, later
				// openings show the text as last edited, not the current value.
				editText = new EditText(this.getBaseContext());
				
				editText.setTransformationMethod(new SingleLineTransformationMethod());
				
				editText.setHint(R.string.max_trail_hint);
				
				editText.setText(String.valueOf(_maxTrail));
				
				builder.setTitle(getString(R.string.max_trail));
				
				builder.setView(editText);
				
				builder.setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						boolean valid = true;
						int maxValue = 0;
						
						try {
							
							// Accepts whole numbers only: "12" applies 12, while "abc", "1.5" or "
							// 7" throw and are ignored, and negative values are rejected below;
							// the dialog closes in every case.
							maxValue = Integer.valueOf(editText.getText().toString());					

						}catch(NumberFormatException e) {
							
							valid = false;							
						}
						
						if( valid && (maxValue >= 0) ) {
							
							updateMaxTrail(maxValue);
							
						}
						
						dialog.dismiss();
					}
				});
				
				builder.setNegativeButton(R.string.gtn_dalsalix_cba_back, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						
					}
				});
				
				break;
				
			case DIALOG_SET_CENTER:
				
				builder
				.setTitle(getString(R.string.set_center))
				.setSingleChoiceItems (SetCenterOptions, _currentCenter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						
						// The list index becomes the centering mode directly, which works only
						// because SetCenterOptions follows the CENTER_ values, and the map is
						// recentered at once.
						_currentCenter = which ;

						CenterMap();

						dialog.dismiss();
					}
				});
				
				break;
				
				

		}
		
		
		
		return builder.create();

	}// onCreateDialog()

	
	/**
	 * Dispatches on _currentCenter; a value outside 0 to 3 leaves the map as it is.
	 */
	public void CenterMap() {
		
		switch (_currentCenter)
		{
			
			case CENTER_BOTH_BEST:
				
				centerBestFit();				
				break;
				
			case CENTER_BOTH:
				
				centerBothLocations();				
				break;
				
			case CENTER_VEHICLE_LOCATION:
				
				centerVehicleLocation();
				break;
				
			case CENTER_MY_LOCATION:

				centerMyLocation();			
				break;
			
		}

	}
	
	
	/**
	 * The arguments are ignored; the list is reloaded from storage and its last element is taken
	 * as the message that just arrived.
	 */
	@Override
	public void smsReceived(@SuppressWarnings("unused") String vehicleID, @SuppressWarnings("unused") long newSmsId)
	{
		updateMessageData();
		
		if(_messageData != null )
		{
			DalsalixSmsMessage sms = _messageData.get(_messageData.size()-1);
			LinkedList<PointLatLng> coord = MessageView.parseMessage(sms);
					
			if (coord != null)
			{
				// Only a find message extends the trail; other messages only refresh the list.
				if (coord.size() == 2)
				{
					GMapCanvas.Trail prevTrail, newTrail;
					prevTrail = _gmap.getLastTrail();
					newTrail = new GMapCanvas.Trail();
					
					// Without an earlier trail the new fix gets a zero-length segment that later
					// fixes chain on, as addVehicleTrailToMaps gives a single find.
					newTrail.setStartPoint(prevTrail != null ? prevTrail.getEndPoint() : coord.get(0));
					newTrail.setEndPoint(coord.get(0));
					_gmap.addTrail(newTrail);
					
					// With monitoring on, the view jumps to the new message and own-location
					// centering is allowed again on the next press.
					if (_isMonitorEnabled)
					{
						_messageIndex = _messageData.size() - 1;
						_currentSmsData = sms;
						_isShowingMyLocation = false;
						
						// The button text is reset because _isShowingMyLocation was just cleared.
						if(_gmap.IsGPSActivated()){
							_buttonMyLocation.setText(getResources().getString(R.string.my_location));
						}
												
						showMap();
						// A stopped marker task is replaced by a new one; a running one is reset so
						// it restarts on the new position.
						if (!_gmap.getMarkerUpdaterTask().IsRunning())
						{
							_gmap.newMarkerUpdaterTask(this, MARKER_IDS);
							_gmap.MarkerUpdaterTaskExecute();
						}
						else
						{
							_gmap.getMarkerUpdaterTask().Reset();
						}
					}
					// Runs even with monitoring off, so the total grows while the shown position
					// stays.
					updateTitle();
	
					if (_popupInfoBox != null)
					{
						// A box that is not on screen is expanded to its full view and shown, so a
						// new fix is always visible in the info box.
						if (!_popupInfoBox.isShowing())
						{
							final Button btnShow = (Button) _infoBoxView
									.findViewById(R.id.button_recovery_mode_show);
							final Button btnHide = (Button) _infoBoxView
									.findViewById(R.id.button_recovery_mode_hide);
							final TextView textContentDirection = (TextView) _infoBoxView
									.findViewById(R.id.recovery_mode_info_box_view_direction);
							final TextView textContentSpeed = (TextView) _infoBoxView
									.findViewById(R.id.recovery_mode_info_box_view_speed);
							final TextView textContentDistance = (TextView) _infoBoxView
									.findViewById(R.id.recovery_mode_info_box_view_distance);
	
							btnShow.setVisibility(View.GONE);
							btnHide.setVisibility(View.VISIBLE);
							textContentDirection.setVisibility(View.VISIBLE);
							textContentSpeed.setVisibility(View.VISIBLE);
							textContentDistance.setVisibility(View.VISIBLE);
	
							// only, show this is we have distance
							if (textContentDistance.getText().equals(
									getString(R.string.str_own_location_not_available)))
							{
								textContentDirection.setVisibility(View.GONE);
								textContentSpeed.setVisibility(View.GONE);
							}
							else
							{
								textContentDirection.setVisibility(View.VISIBLE);
								textContentSpeed.setVisibility(View.VISIBLE);
							}
	
							textMessage.setVisibility(View.VISIBLE);
	
							showPopupInfoBox();
						}
					}
					
						
				}//if (coord.size() == 2)
			}//if (coord != null)
		}
	}//smsReceived()
	
	/**
	 * Clearing before the reload keeps messages from appearing twice; indices held elsewhere then
	 * point into the new list.
	 */
	private void updateMessageData() 
	{
		_messageData.clear();
		SmsStorageHelper.Instance().selectAllDateAsc(_messageData, _vehicleData.id, this);
		
	}
	
	/**
	 * The title reads like "<title> (2/5)": the position of the shown message among find messages,
	 * then their total.
	 */
	private void updateTitle(){		
		setTitle(getResources().getString(R.string.gtn_dalsalix_recovery_mode) + " (" + normalizedMessageIndex() + "/" + withCoordMessagesCount() + ")");
	}

	/**
	 * Counts find messages at positions 0 to _messageIndex inclusive. For [find, text, find, find]
	 * with _messageIndex 2 it returns 2; if the shown message is not a find message, it counts
	 * only the ones before it.
	 */
	private int normalizedMessageIndex()
	{
		int count = 0;
		int currentIndex = 0;
		for (DalsalixSmsMessage message : _messageData)
		{

			LinkedList<PointLatLng> coord = MessageView.parseMessage(message);
			if (coord != null)
			{
				if (coord.size() == 2)
				{
					count++;
				}
			}
			if (currentIndex == _messageIndex)
			{
				break;
			}
			currentIndex++;
		}
		return count;
	}

	/**
	 * Own-location tracks for sample mode, a list of point lists read for one country. _currIndex
	 * selects the current set and _currentPoint walks within it; the step methods move the set
	 * cursor with the message buttons and use the set's last point as the own position.
	 */
	private class OwnLocationSet
	{
		private Context _context;
		private String _countryName;
		private ArrayList<ArrayList<PointLatLng>> _ownLocations = new ArrayList<ArrayList<PointLatLng>>();

		private ArrayList<PointLatLng> _currentSet;
		private int _currIndex;
		private int _currentPoint; // Point Index of _currentSet

		public OwnLocationSet(Context context, String countryName)
		{
			// -1 means no set is selected yet, so getNextSet from here selects set 0.
			_currIndex = -1;

			_countryName = countryName;
			_context = context;

			_currentSet = null;
			_currentPoint = -1;

			// A read failure is only printed and leaves the list empty; the get*Set methods then
			// throw from ArrayList.get.
			try
			{
				ReadOwnLocationInformation();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}// OwnLocaiontSet()

		public ArrayList<PointLatLng> getFirstSet()
		{
			_currIndex = 0;
			_currentSet = _ownLocations.get(_currIndex);
			return _currentSet;
		}// GetFirstSet()

		public ArrayList<PointLatLng> getLastSet()
		{
			_currIndex = _ownLocations.size() - 1;
			_currentSet = _ownLocations.get(_currIndex);

			return _currentSet;
		}// GetLastSet()

		/**
		 * Clamps at the end: with 3 sets and index 2, the index goes to 3 and is set back to 2.
		 */
		public ArrayList<PointLatLng> getNextSet()
		{

			_currIndex++;
			if (_currIndex >= _ownLocations.size())
			{
				_currIndex = _ownLocations.size() - 1;
			}

			_currentSet = _ownLocations.get(_currIndex);
			return _currentSet;
		}// GetNextSet()

		/**
		 * Clamps at the start, so repeated calls stay on set 0.
		 */
		public ArrayList<PointLatLng> getPreviousSet()
		{

			_currIndex--;
			if (_currIndex < 0)
			{
				_currIndex = 0;
			}

			_currentSet = _ownLocations.get(_currIndex);
			return _currentSet;
		}// GetPreviousSet()

		public void AddSet(ArrayList<PointLatLng> set)
		{
			_ownLocations.add(set);
		}// AddSet()

		public boolean RemoveSet(ArrayList<PointLatLng> set)
		{
			return _ownLocations.remove(set);
		}// RemoveSet()

		public void ReverseSet()
		{
			Collections.reverse(_ownLocations);
		}

		/**
		 * Returns null until a set has been selected.
		 */
		public PointLatLng GetFirstPointFromCurrent()
		{
			if (_currentSet != null)
			{
				return (_currentSet.get(0));
			}

			return null;
		}// GetFirstPointFromCurrent()

		/**
		 * The step methods use this point as the simulated own position.
		 */
		public PointLatLng GetLastPointFromCurrent()
		{
			if (_currentSet != null)
			{
				return (_currentSet.get(_currentSet.size() - 1));
			}

			return null;
		}// GetLastPointFromCurrent()

		/**
		 * Advances before reading; for a set of two points the calls return p0, p1, then null once
		 * the index equals the size.
		 */
		public PointLatLng GetNextPointFromCurrent()
		{
			PointLatLng point = null;
			if (_currentSet != null)
			{
				_currentPoint += 1;
				if (_currentSet.size() != _currentPoint)
				{
					point = _currentSet.get(_currentPoint);
				}
			}

			return point;
		}// GetNextPointFromCurrent()

		public void ResetSetCounter()
		{
			_currIndex = -1;
		}// ResetSetCounter()

		public void ResetPointCounter()
		{
			_currentPoint = -1;
		}// ResetPointCounter()

		/**
		 * Needs a selected set; returns true until GetNextPointFromCurrent has reached the end of
		 * the set.
		 */
		public boolean HasNextPoint()
		{
			if (_currentSet.size() != _currentPoint)
			{
				return true;
			}

			return false;
		}// HasNextPoint()

		public void ReadOwnLocationInformation() throws IOException
		{
			// Cleared first, so calling it again replaces the sets instead of appending to them.
			_ownLocations.clear();
			SampleVehicle.ParseRecoveryOwnLocationFile(_context, _ownLocations, _countryName);
		}// readOwnLocationInformation

	}// OwnLocationSet()
	
	/**
	 * Runs before each display of the menu, so the menu is rebuilt from the resource every time.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recovery_mode_menu, menu);

		return true;
	}//onPrepareOptionsMenu()

	/**
	 * The my-location button runs CenterMap with the current mode rather than always centering on
	 * the own position; every step button refreshes the title after moving.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_find :
				sendFindCommand();
				break;
			case R.id.button_my_location :
				CenterMap();
				break;
			case R.id.button_periodic_find :
				showPeriodicFindOptions();
				break;
			case R.id.button_immobilize :
				showDialog(DIALOG_IMMOBILIZE);
				break;
			case R.id.button_listen :
				showDialog(DIALOG_LISTEN);

				break;

			case R.id.button_first_state :
				showVehicleFirstState();
				updateTitle();
				break;
			case R.id.button_previous_state :
				showVehiclePreviousState();
				updateTitle();
				break;
			case R.id.button_monitor :
				enableMapUpdating();
				updateTitle();
				break;
			case R.id.button_next_state :
				showVehicleNextState();
				updateTitle();
				break;
			case R.id.button_last_state :
				showVehicleLastState();
				updateTitle();
				break;
			default :
				break;
		}
	}

	/**
	 * Parses the current message and, if it has a position and info text, replaces the vehicle
	 * marker, fills the info box text, moves the own-location trail and recenters. A null parse
	 * result leaves the map and marker untouched.
	 */
	private void showMap()
	{
		LinkedList<PointLatLng> coords = null;
		boolean coordsOK = true;

		final DalsalixSmsMessage tsms = _currentSmsData;

		if (tsms != null)
		{
			try
			{
				coords = MessageView.parseMessage(tsms);
			}
			catch (NumberFormatException e)
			{
				coordsOK = false;
			}
		}
		else
		{
			coordsOK = false;
		}
		if (coords != null)
		{
			if (coordsOK)
			{
				if (_popupNothingToDisplay != null)
				{
					if (_popupNothingToDisplay.isShowing())
					{
						_popupNothingToDisplay.dismiss();
					}
				}//if(_popupNothingToDisplay != null)
				
				boolean isTripReport;
				
				// A three-point result is a trip report, which changes the info text; two points
				// mark a find message elsewhere.
				if( coords.size() == 3 ) 
				{
					isTripReport = true;
				}
				else
				{
					isTripReport = false;
				}

				String tldText = null;

				try
				{
					// A StringIndexOutOfBoundsException while building the text leaves it null, so
					// the marker is cleared instead of drawn.
					tldText = tsms.getTldInfoText(isTripReport);
				}
				catch (StringIndexOutOfBoundsException e)
				{
				}

				if (tldText != null)
				{
					_gmap.clearMarker();
					final Drawable marker = _markers[0];
					marker.setBounds(0, 1000, marker.getIntrinsicWidth(), marker.getIntrinsicHeight() + 200);

					if (textMessage != null)
					{
						textMessage.setText(tsms.content);
					}

					_gmap.addMarker(coords.get(0), tldText, marker,
							_vehicleData.id, false);
					// The trail to the own location is moved to the vehicle's first point before
					// recentering, so centering sees the new position.
					_gmap.UpdateTrailToMyLocation(coords.get(0));
					
					CenterMap();
					
					// DENSITY_MEDIUM is 160 dpi, so the screen message is shown only on denser
					// screens.
					final boolean isDense = getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_MEDIUM;
					_gmap.setScreenMessageVisibility(isDense);
				}
				else
				{
					_gmap.clearMarker();
				}
			}
			else
			{
				_gmap.clearMarker();
			}
		}//if(coords != null)
	}// showMap()

	private void showMapSelectionContextMenu()
	{
		showDialog(DIALOG_MAP_TYPE);
	}

	private void refreshMap()
	{
		_gmap.reloadMap();
	}

	/**
	 * In sample mode nothing is sent and a toast appears instead; otherwise the find button id is
	 * handed to DirectSmsCommands with the vehicle number.
	 */
	private void sendFindCommand()
	{
		String message = getString(R.string.demo_vehicle_message);
		if (isRecModeSample)
		{
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else if (_vehicleData != null)
		{
			DirectSmsCommands.handleCommand(R.id.button_find, _vehicleData.number, this);
		}
	}

	/**
	 * Works only while GPS is active or overridden. After the first successful call the flag
	 * blocks further centering until onCreate or a monitored SMS clears it, and a zero GPS point
	 * sets the flag without moving the map.
	 */
	private void centerMyLocation()
	{
		if (!_isShowingMyLocation)
		{
			if (!_gmap.IsGPSActivated() && !_gmap.IsOverrideGPS())
			{
				Toast noGpsToast = Toast.makeText(this, getString(R.string.str_own_location_not_available), Toast.LENGTH_LONG);
				noGpsToast.setGravity(Gravity.CENTER, 0, 0);
				noGpsToast.show();
			}
		}

		if (_gmap.IsGPSActivated() || _gmap.IsOverrideGPS())
		{
			if (!_isShowingMyLocation)
			{
				_isShowingMyLocation = true;
				PointLatLng centerPoint = _gmap.GetGPSLocation();

				if (!centerPoint.isZero())
				{
					_gmap.setCenter(centerPoint, _gmap.getZoom());
					_gmap.centerMap();
					_gmap.invalidate();

				}
				
				_currentMapView = _gmap;
			}
		}// if (gmap.IsGPSActivated())
	}// centerMyLocation()
	
	/**
	 * Centers on the first parsed point of the shown message, keeping the zoom; no message, no
	 * points or a zero point leave the map as it is.
	 */
	private void centerVehicleLocation() 
	{
		if(_currentSmsData != null) 
		{
			LinkedList<PointLatLng> centerPoint = MessageView.parseMessage(_currentSmsData);
			
			if (centerPoint != null && centerPoint.size() > 0) 
			{
				if (!centerPoint.get(0).isZero()) 
				{
					_gmap.setCenter(centerPoint.get(0), _gmap.getZoom());
					_gmap.centerMap();
					_gmap.invalidate();
				}
			}
		}
	}

	private void showPeriodicFindOptions()
	{
		showDialog(DIALOG_PERIODIC_FIND);
	}

	/**
	 * Fixed command text sent to the vehicle number.
	 */
	private void sendImmobilizeCommand()
	{
		if (_vehicleData != null)
		{
			SmsSender.sendMessage("DISABLE,ON", _vehicleData.number, this);
		}
	}

	private void sendListenCommand()
	{
		if (_vehicleData != null)
		{
			SmsSender.sendMessage("LISTEN", _vehicleData.number, this);
		}
	}

	/**
	 * Jumps to the first find message, or index 0 when there is none; in sample mode the own
	 * position moves to the last point of the first set and the own trail restarts there.
	 */
	private void showVehicleFirstState()
	{
		if (_messageData.size() != 0)
		{
			_messageIndex = getIndexOfFirstFindMessage();
			_currentSmsData = _messageData.get(_messageIndex);

			if (isRecModeSample)
			{
				// We use the first set
				ownLocations.getFirstSet();
				PointLatLng point = ownLocations.GetLastPointFromCurrent();

				_gmap.GetGPSLocation().setLat(point.getLat());
				_gmap.GetGPSLocation().setLng(point.getLng());
				_gmap.GetMyLocationTrail().setStartPoint(point);
			}

			showMap();
			_gmap.getMarkerUpdaterTask().Reset();
			// Any manual step stops following new messages until the monitor button is pressed.
			disableMapMonitorUpdating();
		}
	}

	private void disableMapMonitorUpdating()
	{
		// The play icon shows that pressing the button resumes following.
		_buttonMonitor.setImageDrawable(getResources().getDrawable(
				android.R.drawable.ic_media_play));
		_isMonitorEnabled = false;
	}

	/**
	 * Jumps to the newest find message and resumes following new messages. With no stored message
	 * it only resumes following.
	 */
	private void enableMapMonitorUpdating()
	{
		_buttonMonitor.setImageDrawable(getResources().getDrawable(
				android.R.drawable.ic_media_pause));
		_isMonitorEnabled = true;
		if (_messageData.size() == 0)
			return;
		_messageIndex = getIndexOfLastFindMessage();
		_currentSmsData = _messageData.get(_messageIndex);

		// In sample mode the own position follows to the last set, as in showVehicleLastState.
		if (isRecModeSample)
		{
			// Demo Mode
			ownLocations.getLastSet();
			PointLatLng point = ownLocations.GetLastPointFromCurrent();

			_gmap.GetGPSLocation().setLat(point.getLat());
			_gmap.GetGPSLocation().setLng(point.getLng());
			_gmap.GetMyLocationTrail().setStartPoint(point);
		}

		showMap();
		_gmap.getMarkerUpdaterTask().Reset();
	}

	/**
	 * Stays on the first find message when there is none before the current one, because the
	 * helper falls back to it.
	 */
	private void showVehiclePreviousState()
	{
		if (_messageData.size() != 0)
		{
			_messageIndex = getIndexOfPreviousFindMessage(_messageIndex);
			_currentSmsData = _messageData.get(_messageIndex);

			if (isRecModeSample)
			{
				ownLocations.getPreviousSet();
				PointLatLng point = ownLocations.GetLastPointFromCurrent();

				_gmap.GetGPSLocation().setLat(point.getLat());
				_gmap.GetGPSLocation().setLng(point.getLng());
				_gmap.GetMyLocationTrail().setStartPoint(point);
			}

			showMap();
			
			_gmap.getMarkerUpdaterTask().Reset();
			disableMapMonitorUpdating();
		}

	}// showVehiclePreviousState()

	/**
	 * Toggles following: a monitoring view pauses, a paused one jumps to the newest find message
	 * and resumes.
	 */
	private void enableMapUpdating()
	{
		if (_isMonitorEnabled)
		{
			disableMapMonitorUpdating();
		}
		else
		{
			enableMapMonitorUpdating();
		}
	}//enableMapUpdating()

	/**
	 * Stays on the newest find message at the end, because the helper falls back to it.
	 */
	private void showVehicleNextState()
	{
		if (_messageData.size() != 0)
		{
			_messageIndex = getIndexOfNextFindMessage(_messageIndex);
			_currentSmsData = _messageData.get(_messageIndex);

			if (isRecModeSample)
			{
				// Demo Mode
				ownLocations.getNextSet();
				PointLatLng point = ownLocations.GetLastPointFromCurrent();

				_gmap.GetGPSLocation().setLat(point.getLat());
				_gmap.GetGPSLocation().setLng(point.getLng());
				_gmap.GetMyLocationTrail().setStartPoint(point);
			}

			showMap();
			_gmap.getMarkerUpdaterTask().Reset();
			disableMapMonitorUpdating();
		}
	}//showVehicleNextState()

	private void showVehicleLastState()
	{
		if (_messageData.size() != 0)
		{
			_messageIndex = getIndexOfLastFindMessage();
			_currentSmsData = _messageData.get(_messageIndex);

			if (isRecModeSample) {
				// Demo Mode
				ownLocations.getLastSet();
				PointLatLng point = ownLocations.GetLastPointFromCurrent();

				_gmap.GetGPSLocation().setLat(point.getLat());
				_gmap.GetGPSLocation().setLng(point.getLng());
				_gmap.GetMyLocationTrail().setStartPoint(point);
				
			}

			showMap();
			_gmap.getMarkerUpdaterTask().Reset();
			disableMapMonitorUpdating();
		}
	}//showVehicleLastState()

	/**
	 * The map, tile and drag callbacks required by the listener interfaces are left empty; this
	 * activity only reacts to GPS and distance updates.
	 */
	@Override
	public void OnCurrentPositionChanged(@SuppressWarnings("unused") PointLatLng location)
	{
	}

	@Override
	public void OnNeedInvalidation()
	{
	}

	@Override
	public void OnTileLoadStart(@SuppressWarnings("unused") int numOfDownload, @SuppressWarnings("unused") GPointList tileList)
	{
	}

	@Override
	public void OnTileLoadComplete(@SuppressWarnings("unused") int currDownloaded, @SuppressWarnings("unused") int numOfDownload,
			@SuppressWarnings("unused") GPoint point, @SuppressWarnings("unused") int zoom)
	{
	}

	@Override
	public void OnMapDrag()
	{
	}

	@Override
	public void OnMapZoomChanged()
	{
	}	
	
	@Override
	public void OnMapTypeChanged(@SuppressWarnings("unused") MapType mapType)
	{
	}
	

	/**
	 * Returns the first find index, or 0 when the list is empty or has no find message, so callers
	 * must check the size before reading element 0.
	 */
	private int getIndexOfFirstFindMessage()
	{
		int defaultIndex = 0;
		if (_messageData.size() != 0)
		{
			int index = 0;
			for (DalsalixSmsMessage sms : _messageData)
			{
				LinkedList<PointLatLng> coord = MessageView.parseMessage(sms);
				if (coord != null)
				{
					if (coord.size() == 2)
					{
						return index;
					}
				}// if (coord!=null)
				index++;
			}// for(DalsalixSmsMessage tms : messageData)

			return defaultIndex;
		}

		return defaultIndex;
	}

	/**
	 * Scans back from the end; with no find message it returns the last index, and 0 for an empty
	 * list.
	 */
	private int getIndexOfLastFindMessage()
	{
		if (_messageData.size() != 0)
		{

			for (int i = (_messageData.size() - 1); i >= 0; i--)
			{
				DalsalixSmsMessage sms = _messageData.get(i);
				LinkedList<PointLatLng> coord = MessageView.parseMessage(sms);
				if (coord != null)
				{
					if (coord.size() == 2)
					{
						return i;
					}
				}// if (coord!=null)
			}// for(int i=(messageData.size()-1);i>=0;i--)
			return (_messageData.size() - 1);
		}

		return 0;
	}// getIndexOfLastFindMessage()

	/**
	 * Scans back from currentIndex - 1. With find messages at 1 and 4 and currentIndex 4 it
	 * returns 1; from 1 it finds nothing earlier and falls back to the first find message.
	 */
	private int getIndexOfPreviousFindMessage(int currentIndex)
	{
		if (_messageData.size() != 0)
		{

			for (int i = (currentIndex - 1); i >= 0; i--)
			{
				DalsalixSmsMessage sms = _messageData.get(i);
				LinkedList<PointLatLng> coord = MessageView.parseMessage(sms);
				if (coord != null)
				{
					if (coord.size() == 2)
					{
						return (i);
					}
				}// if (coord!=null)
			}// for(int i=(currentIndex-1);i>=0;i--)
			return getIndexOfFirstFindMessage();
		}
		return 0;
	}// getIndexOfPreviousFindMessage()

	/**
	 * Scans forward from currentIndex + 1 and, past the last find message, falls back to it, so
	 * stepping never leaves the find messages.
	 */
	private int getIndexOfNextFindMessage(int currentIndex)
	{
		if (_messageData.size() != 0)
		{
			for (int i = (currentIndex + 1); i < _messageData.size(); i++)
			{
				DalsalixSmsMessage sms = _messageData.get(i);
				LinkedList<PointLatLng> coord = MessageView.parseMessage(sms);
				if (coord != null)
				{
					if (coord.size() == 2)
					{
						return (i);
					}
				}// if (coord!=null)
			}// for(int i=(currentIndex+1);i<_messageData.size();i++)

			return getIndexOfLastFindMessage();
		}
		return 0;
	}// getIndexOfNextFindMessage()

	@SuppressWarnings("unused")
	private void updateUnit(int unit) 
	{
		_gmap.ChangeUnit(unit);
	}

	@SuppressWarnings("unused")
	private int getFindMessagesCount()
	{
		int retVal = 0;
		for (int counter = 0; counter < _messageData.size(); counter++)
		{
			DalsalixSmsMessage sms = _messageData.get(counter); 
			LinkedList<PointLatLng> coord = MessageView.parseMessage(sms);
			if (coord != null)
			{
				retVal++;
			}
		}
		return retVal;
	}// getFindMessagesCount()

	/**
	 * GPS fixes supply speed and bearing only; distance comes from OnGmapDistanceToVehicleUpdated.
	 */
	@Override
	public void OnGmapGpsUpdated(Location location)
	{
		UpdateInfoBoxView(location);
	}

	/**
	 * Takes a Location or a boxed Double, stores whichever values it brings, then rewrites every
	 * view for which a value is known, so earlier values stay visible.
	 */
	private void UpdateInfoBoxView(Object param)
	{
		String sBearing;
		String content;
		TextView textView;

		if (param instanceof Location)
		{
			Location loc = (Location) param;

			if (loc.hasSpeed())
			{
				_speed = loc.getSpeed();
			}

			if (loc.hasBearing())
			{
				_bearing = loc.getBearing();
			}
		}
		else if (param instanceof Double)
		{
			_distance = (Double) param;
		}

		if (_distance != null)
		{
			// One decimal, using the default locale's separator, followed by the current unit
			// name; a distance of 12.345 shows as "12.3".
			content = getString(R.string.str_distance) + ": " + String.format( "%.1f", _distance) + " " + GMapCanvas.AVAILABLE_UNITS[_gmap.getCurrentUnit()];
			textView = (TextView) _infoBoxView
					.findViewById(R.id.recovery_mode_info_box_view_distance);
			textView.setText(content.trim());
		}

		if (_speed != null)
		{
			// Location speed is in meters per second; trim removes the trailing newline.
			content = getString(R.string.str_speed) + ": " + String.format("%.1f",_speed) + " m/s\n";

			textView = (TextView) _infoBoxView
					.findViewById(R.id.recovery_mode_info_box_view_speed);

			textView.setText(content.trim());
		}

		if (_bearing != null)
		{
			// Eight 45-degree sectors centered on the compass points: 100 degrees gives East, and
			// 350 or 10 degrees give North; lower bounds are exclusive, so exactly 22.5 falls to
			// North.
			if (_bearing > 22.5 && _bearing <= 67.5)
			{
				sBearing = "NE";
			}
			else if (_bearing > 67.5 && _bearing <= 112.5)
			{
				sBearing = "East";
			}
			else if (_bearing > 112.5 && _bearing <= 157.5)
			{
				sBearing = "SE";
			}
			else if (_bearing > 157.5 && _bearing <= 202.5)
			{
				sBearing = "South";
			}
			else if (_bearing > 202.5 && _bearing <= 247.5)
			{
				sBearing = "SW";
			}
			else if (_bearing > 247.5 && _bearing <= 292.5)
			{
				sBearing = "West";
			}
			else if (_bearing > 292.5 && _bearing <= 337.5)
			{
				sBearing = "NW";
			}
			else
			{
				sBearing = "North";
			}

			content = getString(R.string.str_direction) + ": "	+ sBearing + "\n";
			textView = (TextView) _infoBoxView.findViewById(R.id.recovery_mode_info_box_view_direction);
			textView.setText(content.trim());
		}
	}// updateInfoBoxView

	@Override
	public void OnGmapGpsEnabled()
	{
		// If there is no task was started, start a new timeout task
		if (!_gmap.IsGpsLocationTimeoutRunning())
		{
			_gmap.StartGpsLocationTimeout();
		}
	}

	@Override
	public void OnGmapGpsUnavailable()
	{

	}

	@Override
	public void OnGmapDistanceToVehicleUpdated(double distance, @SuppressWarnings("unused") int unit)
	{
		// Distance updates also start the GPS timeout when none is running, as OnGmapGpsEnabled
		// does.
		if (!_gmap.IsGpsLocationTimeoutRunning())
		{
			_gmap.StartGpsLocationTimeout();
		}

		UpdateInfoBoxView(distance);
	}
	
	/**
	 * Every branch either sets both flags or breaks, so the loop body runs once and the zoom is
	 * never changed. With both points it centers on their midpoint; with only one it centers on
	 * that one; with neither it leaves the map.
	 */
	@SuppressWarnings("deprecation")
	private void centerBothLocations() 
	{
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		
		PointLatLng gpsLocation = _gmap.GetGPSLocation();
		LinkedList<PointLatLng> vehicleLocations = _currentSmsData != null ? MessageView.parseMessage(_currentSmsData) : null;
		
		PointLatLng vehicleLocation = PointLatLng.Zero();
		if(vehicleLocations != null && vehicleLocations.size() > 0) 
		{
			vehicleLocation = vehicleLocations.get(0);
		}
		
		Log.i("Screen Width: ", String.valueOf(width));
		Log.i("Screen Height: ",String.valueOf(height));
		
		boolean isOwnLocationVisible = false;
		boolean isTargetVisible = false;
		
		while(!isOwnLocationVisible || !isTargetVisible) 
		{
			// The own position is tested with isEmpty and the vehicle position with isZero.
			if (!gpsLocation.isEmpty()) 
			{
				if (!vehicleLocation.isZero()) 
				{
					// set center
					_gmap.setCenter(vehicleLocation, _gmap.getZoom());
					_gmap.centerMap();
					_gmap.invalidate();

					// midpoint between the vehicle and the own location
					PointLatLng centerLatLng = PointLatLng.Zero();
					// Halfway in each axis: vehicle (10, 20) and own (12, 24) give a center of
					// (11, 22).
					centerLatLng.setLat(vehicleLocation.getLat()
							+ (gpsLocation.getLat() - vehicleLocation.getLat())
							/ 2.0);

					centerLatLng.setLng(vehicleLocation.getLng()
							+ (gpsLocation.getLng() - vehicleLocation.getLng())
							/ 2.0);

					isOwnLocationVisible = true;
					isTargetVisible = true;

					// set center
					_gmap.setCenter(centerLatLng, _gmap.getZoom());
					_gmap.centerMap();
					_gmap.invalidate();
					
				} 
				else 
				{
					isTargetVisible = true;
					_gmap.setCenter(gpsLocation, _gmap.getZoom());
					_gmap.invalidate();

					isOwnLocationVisible = true;
				} // vehicleLocation.isZero
			} 
			else //gpsLocation is empty
			{
				isOwnLocationVisible = true; //No self location, it is enough if we 
											 //can see the target location
				
				if(vehicleLocation.isZero()) 
				{
					break;
					
				}
				else
				{
					_gmap.setCenter(vehicleLocation, _gmap.getZoom());
					_gmap.centerMap();
					_gmap.invalidate();
					isTargetVisible = true;

				}
			}//gpsLocation.isEmpty()
		}//while(!isOwnLocationVisible || !isTargetVisible)
	}//centerBothLocations()
	
	
	/**
	 * Starts at zoom 17 and lowers the zoom by one per pass until both points pass
	 * isLocationVisible, stopping after zoom 0. Nothing happens without a current message, even if
	 * the own position is known.
	 */
	private void centerBestFit() 
	{
		int maxZoomLevel = 17;
				
		PointLatLng gpsLocation = _gmap.GetGPSLocation();
		
		if(_currentSmsData != null) 
		{
			LinkedList<PointLatLng> vehicleLocations = MessageView.parseMessage(_currentSmsData);
			
			PointLatLng vehicleLocation = PointLatLng.Zero();
			if(vehicleLocations != null && vehicleLocations.size() > 0) 
			{ 
				vehicleLocation = vehicleLocations.get(0);
			}
			
			_gmap.setZoom(maxZoomLevel);
			
			boolean isOwnLocationVisible = false;
			boolean isTargetVisible = false;
			
			while (!isOwnLocationVisible || !isTargetVisible) 
			{
				if (!gpsLocation.isEmpty())
				{
					if (!vehicleLocation.isZero())
					{
						// set center
						_gmap.setCenter(vehicleLocation, _gmap.getZoom());
						_gmap.centerMap();
						_gmap.invalidate();

						// midpoint between the vehicle and the own location
						PointLatLng centerLatLng = PointLatLng.Zero();
						centerLatLng.setLat(vehicleLocation.getLat()
								+ (gpsLocation.getLat() - vehicleLocation
										.getLat()) / 2.0);

						centerLatLng.setLng(vehicleLocation.getLng()
								+ (gpsLocation.getLng() - vehicleLocation
										.getLng()) / 2.0);

						// Visibility is tested while the map is centered on the vehicle, before it
						// moves to the midpoint; a flag once set stays set on later passes.
						if (isLocationVisible(vehicleLocation))
						{
							isTargetVisible = true;
						}

						if (isLocationVisible(gpsLocation))
						{
							isOwnLocationVisible = true;
						}

						// set center
						_gmap.setCenter(centerLatLng, _gmap.getZoom());
						_gmap.centerMap();
						_gmap.invalidate();
						
						
					} 
					else
					{
						isTargetVisible = true;
						_gmap.setCenter(gpsLocation, _gmap.getZoom());
						_gmap.invalidate();

						isOwnLocationVisible = true;
					}// vehicleLocation.isZero
				}
				else // gpsLocation is empty
				{
					isOwnLocationVisible = true; // No self location,
													// it is enough if we
													// can see the target location

					if (vehicleLocation.isZero())
					{
						break;
					}
					else
					{
						_gmap.setCenter(vehicleLocation, _gmap.getZoom());
						_gmap.centerMap();
						_gmap.invalidate();
						
						isTargetVisible = true;

					}
				}// gpsLocation.isEmpty()
					
				
				//Go Back one step in zoom
				
				if(isOwnLocationVisible && isTargetVisible) 
				{
					continue;//Continue with the while loop
				}
				else
				{
					// Zoom 0 is the last level tried; below 1 the loop ends with whatever view the
					// last pass produced.
					if(maxZoomLevel < 1) 
					{
						break;
					}
					else
					{
						--maxZoomLevel;
						_gmap.setZoom(maxZoomLevel);
					}
					
				}//isOwnLocationVisible && isTargetLocation
			}//while(!isOwnLocationVisible || !isTargetVisible)
		}//_currentSmsData != null
	}

	/**
	 * Converts the point to local pixels through the map services and compares it with the whole
	 * display size, not the map view's size. On a 1080 by 1920 display, x 0 counts as outside and
	 * (1080, 1920) as inside.
	 */
	@SuppressWarnings("deprecation")
	private boolean isLocationVisible(PointLatLng p) 
	{
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GPoint pPoint = GPoint.Empty();
		int height = dm.heightPixels;
		int width = dm.widthPixels;

		Log.i("Screen Width: ",String.valueOf(width));
		Log.i("Screen Height: ",String.valueOf(height));
		
		_gmap.getGmapServices().fromLatLangToLocal(pPoint, p);
		
        return ((pPoint.getX() > 0) && (pPoint.getX() <= width) && (pPoint.getY() > 0) && (pPoint.getY() <= height));
        
	}//isLocationVisible()
	
	
}
