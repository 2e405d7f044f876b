/*
 * Shows one stored text message of a vehicle at a time, with previous, next and delete (with a
 * timed undo), and swaps the text area for a tile map with markers or an animated move map. Each
 * onResume reloads messageData from SmsStorageHelper and shows the index passed in the intent.
 * showMessage sets moveMapMode and currentCoords, which decide what the map toggle does and which
 * options menu is inflated. currentMapView tracks what sits in textMapContainer, and showText,
 * showMap and showMoveMap swap it. Receivers are registered in onResume and unregistered in
 * onPause, and the map's tile callbacks drive the window progress bar.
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
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalsalix.m1move.movemap.MoveMapView;
import com.dalsalix.m1move.sms.SmsReceivedListener;
import com.dalsalix.m1move.sms.SmsReceiver;
import com.dalsalix.m1move.sms.SmsSender;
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
import java.util.LinkedList;

/**
 * Shows the messages of a vehicle as text, on a map or as a move map.
 */
public class MessageView extends Activity implements View.OnClickListener, SmsReceivedListener, MapListener
{
    // Extra to indicate which message to show.
    public static final String NAME_MESSAGE_INDEX = "message_index";

    // Prefernces name for storing the UX setting of the view.
    public static final String PREFS = "message_map_view";

    /**
     * Values double as indexes into CONNECTION_STATE_INFO, so the two must stay in the same order:
     * 1 selects "Connected", 2 selects "Not Connected".
     */
    private static int CONNECTION_STATE_UNKNOWN = 0;
    private static int CONNECTION_STATE_CONNECTED = 1;
    private static int CONNECTION_STATE_NOT_CONNECTED = 2;

    // Connection state information.
    private static final String[] CONNECTION_STATE_INFO =
    { "Unkown", "Connected", "Not Connected" };

    // Dialog ids.
    public static final int DIALOG_COORDS_QUERY_ID = 0;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    public static final int DIALOG_MAP_TYPE = 1;

    /**
     * Milliseconds the undo bar stays after a delete before the delete becomes final in the
     * postDelayed runnable.
     */
    public static final long UNDO_HIDE_DELAY = 5000;

    // List of icon that are loaded for the map.
    static final int[] MARKER_IDS =
    { R.drawable.map_marker_start, R.drawable.map_marker_boat, R.drawable.map_marker_car, R.drawable.map_marker_mc,
            R.drawable.map_marker_truck, R.drawable.map_marker_portable, R.drawable.map_marker_spot, R.drawable.map_marker_boat_start,
            R.drawable.map_marker_car_start, R.drawable.map_marker_mc_start, R.drawable.map_marker_truck_start, R.drawable.map_marker_portable_start,
            R.drawable.map_marker_spot_start, R.drawable.map_marker_boat_end, R.drawable.map_marker_car_end, R.drawable.map_marker_mc_end,
            R.drawable.map_marker_truck_end, R.drawable.map_marker_portable_end, R.drawable.map_marker_spot_end };

    /**
     * Static, so it is loaded once in onCreate and shared by every instance. showMap indexes it by
     * vehicleData.type for the plain marker, type + 6 for the trip start marker and type + 12 for
     * the end marker. For example, type 2 uses index 2 (car), 8 (car start) and 14 (car end). With
     * 19 entries the type must lie in 0..6 for the end index to fit.
     */
    static Drawable[] markers = null;

    // SMS commands to set the coords mode in vehicle.
    static final String[] COORD_ENABLE_COMMANDS =
    { "COORD,ON", "COORD,DEC" };
    /**
     * onCreate registers this activity as click listener on each of these. The map toggle is
     * included, so its checked-state changes also arrive in onClick.
     */
    static final int[] BUTTON_IDS =

    { R.id.button_delete, R.id.button_map, R.id.button_next, R.id.button_previous, R.id.button_back };
    // Bundle keys for storing the view state.
    private static final String BUNDLE_KEY_MAP_TYPE = "com.dalsalix.m1move.mv.mt";
    /**
     * 1 means the move map was showing and 2 the tile map. Text view writes nothing, so restore
     * reads -1 and onResume applies neither branch.
     */
    private static final String BUNDLE_KEY_CURRENT_VIEW = "com.dalsalix.m1move.mv.cv";
    private static final String BUNDLE_KEY_CURRENT_LAT = "com.dalsalix.m1move.mv.lat";
    private static final String BUNDLE_KEY_CURRENT_LNG = "com.dalsalix.m1move.mv.lng";
    private static final String BUNDLE_KEY_ZOOM_VALUE = "com.dalsalix.m1move.mv.zv";
    private static final String BUNDLE_KEY_CENTER_MAP_LAT = "com.dalsalix.m1move.mv.clat";
    private static final String BUNDLE_KEY_CENTER_MAP_LNG = "com.dalsalix.m1move.mv.clng";
    private static final String BUNDLE_KEY_CENTER_ZOOM = "com.dalsalix.m1move.mv.czv";

    /**
     * Built in onRestoreInstanceState, which Android calls before onResume. Applied once in
     * onResume and then set back to null.
     */
    private MessageViewStateSaver _stateSaver = null;
    /**
     * Opens the map type dialog. It is enabled only while showMap has the tile map on screen.
     */
    private View mapModeButton;

    /**
     * Holds the message text plus whichever of the tile map, move map or undo bar is currently
     * added.
     */
    private RelativeLayout textMapContainer;

    // Map related components.
    private GMapCanvas _gmap;
    /**
     * Index into CONNECTION_STATE_INFO, updated by initConnectionStatus and by
     * ConnectivityStateReceiver.
     */
    private int _connectionState = CONNECTION_STATE_UNKNOWN;
    private NetworkInfo _networkInfo = null;
    private String _networkTypeName = "";
    private TextView _connectionStatus = null;
    /**
     * True while an undo bar is in the container. While it is set, a further delete gets no undo
     * bar of its own.
     */
    private boolean mUndoShown = false;
    // Rendering object for displaying the text from the message.
    private TextView messageText = null;
    // Rendering object for the date of the message.
    private TextView messageDate = null;
    // Next and Previous Buttons
    private Button nextButton;
    private Button previousButton;
    // Cache of the loaded message information.
    ArrayList<DalsalixSmsMessage> messageData = new ArrayList<DalsalixSmsMessage>();
    // Which message is now being displayed.
    int messageIndex;
    /**
     * Set by showMessage for find-near messages. It selects showMoveMap instead of showMap in
     * onClick and picks the move-map options menu.
     */
    private boolean moveMapMode;
    /**
     * Index taken from the intent in onCreate and shown on the first onResume, once the list is
     * loaded. It is then cleared so later resumes keep the message the user moved to.
     */
    private Integer showOnResume = null;
    // Stores the coords of the message if the message contains them.
    private String[] currentCoords;

    // Stores information about the vehicle being displayed.
    private VehicleListData vehicleData;
    /**
     * Created on first use in showMoveMap and reused afterwards. It stays null until a move map
     * has been shown.
     */
    MoveMapView moveMapView;

    /**
     * Its checked state means a map (tile or move) is showing. showMessage unchecks it because
     * every new message starts in text view.
     */
    ToggleButton mapButton;

    // Currently shown view.
    View currentMapView;

    // Used to monitor for SMS messages received for this vehicle.
    BroadcastReceiver receiver;

    /**
     * Flipped on each "my location" menu selection to turn GPS tracking on the map on or off.
     */
    private boolean _toggleGPS = false;

    // Connectivity State.
    private boolean _connectivityRegistered = false;

    // Listener for connectivty state changes.
    private ConnectivityStateReceiver _connectivityStateReceiver = null;

    /**
     * Tile count of the current download batch, and the share of Window.PROGRESS_END each finished
     * tile adds. Both are reset by OnTileLoadStart.
     */
    private int _numOfDownload = 0;
    private int _progressInc = 0;

    /**
     * On create of message view activity.
     */
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LogLib.Instance().insertLog("ON CREATE", this.getClass().getName());

        // Called before any message is loaded or shown, which first happens in onResume.
        DalsalixSmsMessage.init(this);

        // Window features must be requested before setContentView, or Android throws. This enables
        // the title-bar progress used by tile downloads.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        this.setProgressBarVisibility(true);
        this.setProgress(0);

        setContentView(R.layout.message_view);
        // Load vehicle information from intents extra's.
        vehicleData = new VehicleListData(getIntent());

        // Attach message-text and other textviews.
        messageText = (TextView) this.findViewById(R.id.message_text);
        // Font size comes from the app settings, so the user's choice applies to every message
        // shown.
        messageText.setTextSize(AppSettings.getMessageViewFontSize(this));

        // Set the message text view so it scrolls.
        messageText.setMovementMethod(new ScrollingMovementMethod());

        messageDate = (TextView) this.findViewById(R.id.message_date);

        // Attach On-Click handlers
        for (int i = 0; i < BUTTON_IDS.length; i++)
        {
            // Views absent from the layout are skipped rather than causing a NullPointerException.
            View v = this.findViewById(BUTTON_IDS[i]);
            if (v != null)
            {
                v.setOnClickListener(this);
            }
        }

        mapButton = (ToggleButton) findViewById(R.id.button_map);
        nextButton = (Button) findViewById(R.id.button_next);
        previousButton = (Button) findViewById(R.id.button_previous);
        mapModeButton = findViewById(R.id.button_mapmode);
        // Stays disabled until showMap has actually placed the tile map on screen.
        mapModeButton.setEnabled(false);
        mapModeButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showDialog(DIALOG_MAP_TYPE);
            }
        });

        textMapContainer = (RelativeLayout) this.findViewById(R.id.message_text_container);

        // Defaults to 0, so the first message is shown when the caller passes no index.
        showOnResume = getIntent().getIntExtra(NAME_MESSAGE_INDEX, 0);

        // Register smsreceieved listener to the singleton.
        receiver = SmsReceiver.getSmsReceiver(vehicleData.id, this);

        _connectionStatus = (TextView) findViewById(R.id.connection_state_text);

        // Do not show connection status text for small screens.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screens 320 pixels high or less hide the connection text to leave room for the message.
        if (dm.heightPixels <= 320)
        {
            _connectionStatus.setVisibility(View.GONE);
        }

        // Inti the connection status.
        initConnectionStatus();

        // Update the connection status
        updateConnectionStatus();
        // Load all the marker.
        if (markers == null)
        {
            // Done only when the static array is empty, so drawables are loaded once per process
            // rather than per activity.
            markers = new Drawable[MARKER_IDS.length];
            for (int i = 0; i < MARKER_IDS.length; i++)
            {
                markers[i] = getResources().getDrawable(MARKER_IDS[i]);
            }
        }

        // init map
        _gmap = new GMapCanvas(this);
        // The canvas is built here but only added to the layout by showMap. setOnMapEvent routes
        // tile load callbacks to this activity's progress handling.
        _gmap.setVirtualSizeEnabled(false);
        _gmap.setMapType(AppSettings.getMapType(this));
        _gmap.setZoom(10);
        _gmap.setOnMapEvent(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        LogLib.Instance().insertLog("ON RESTORE INSTANCE STATE", this.getClass().getName());
        if (savedInstanceState != null)
        {
            // Each value falls back to -1 when its key is absent, as happens when the text view
            // was showing at save time.
            _stateSaver = new MessageViewStateSaver();

            _stateSaver.mapType = savedInstanceState.getInt(BUNDLE_KEY_MAP_TYPE, -1);
            _stateSaver.currentView = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_VIEW, -1);
            _stateSaver.currentLat = savedInstanceState.getDouble(BUNDLE_KEY_CURRENT_LAT, -1);
            _stateSaver.currentLng = savedInstanceState.getDouble(BUNDLE_KEY_CURRENT_LNG, -1);
            _stateSaver.zoomValue = savedInstanceState.getInt(BUNDLE_KEY_ZOOM_VALUE, -1);
            _stateSaver.centerLat = savedInstanceState.getDouble(BUNDLE_KEY_CENTER_MAP_LAT, -1);
            _stateSaver.centerLng = savedInstanceState.getDouble(BUNDLE_KEY_CENTER_MAP_LNG, -1);
            _stateSaver.centerZoom = savedInstanceState.getInt(BUNDLE_KEY_ZOOM_VALUE, -1);

        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        LogLib.Instance().insertLog("ON SAVE INSTANCE STATE", this.getClass().getName());
        if (outState != null)
        {
            // Only map views save state. When the text is showing nothing is written, and
            // restoring just shows the message again.
            if (currentMapView instanceof MoveMapView)
            {
                outState.putInt(BUNDLE_KEY_MAP_TYPE, -1);
                outState.putInt(BUNDLE_KEY_CURRENT_VIEW, 1);
                outState.putDouble(BUNDLE_KEY_CURRENT_LAT, -1);
                outState.putDouble(BUNDLE_KEY_CURRENT_LNG, -1);
                outState.putInt(BUNDLE_KEY_ZOOM_VALUE, -1);
                outState.putInt(BUNDLE_KEY_CENTER_MAP_LAT, -1);
                outState.putInt(BUNDLE_KEY_CENTER_MAP_LNG, -1);
            }
            else if (currentMapView instanceof GMapCanvas)
            {
                // One point object serves as the out-parameter for both getCoordinate and
                // getCenterCoord, so each value is written to the bundle before the next call
                // overwrites it.
                PointLatLng currCoor = PointLatLng.Zero();

                _gmap.getCoordinate(currCoor);
                outState.putInt(BUNDLE_KEY_MAP_TYPE, _gmap.getMapType().getNumericValue());
                outState.putInt(BUNDLE_KEY_CURRENT_VIEW, 2);
                outState.putDouble(BUNDLE_KEY_CURRENT_LAT, currCoor.getLat());
                outState.putDouble(BUNDLE_KEY_CURRENT_LNG, currCoor.getLng());
                outState.putInt(BUNDLE_KEY_ZOOM_VALUE, _gmap.getZoom());

                _gmap.getCenterCoord(currCoor);
                outState.putDouble(BUNDLE_KEY_CENTER_MAP_LAT, currCoor.getLat());
                outState.putDouble(BUNDLE_KEY_CENTER_MAP_LNG, currCoor.getLng());
                outState.putInt(BUNDLE_KEY_CENTER_ZOOM, _gmap.getZoom());

            }
        }
        super.onSaveInstanceState(outState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause()
    {
        LogLib.Instance().insertLog("ON PAUSE", this.getClass().getName());
        super.onPause();

        // Stop the connectivity change events.
        unregisterConnectivityEvent();

        // Stop the GPS services of the map.
        _gmap.stopServices();

        if (moveMapView != null)
        {
            moveMapView.stop();
        }
        // Pairs with registerReceiver in onResume. Android throws if a receiver is unregistered
        // without being registered.
        unregisterReceiver(receiver);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume()
    {
        LogLib.Instance().insertLog("ON RESUME", this.getClass().getName());
        super.onResume();

        // The list is reloaded before any index is used, so messages that arrived while paused are
        // included and the index refers to fresh data.
        this.updateListData();
        if (showOnResume != null)
        {
            // showMessage resets to text view and sets currentMapView to null. On the first resume
            // the restart check below therefore never fires, and only later resumes with the move
            // map showing restart its animation.
            showMessage(showOnResume);
        }
        showOnResume = null;
        if (moveMapView != null && currentMapView == moveMapView)
        {
            moveMapView.restart();
        }

        // Register the smsreceived listner.
        registerReceiver(receiver, new IntentFilter("com.dalsalix.m1move.sms.SMS_RECEIVE"));

        // Register the connectivity state listener.
        registerConnectivityEvent();

        // Start the services of the map.
        _gmap.startServices(this);

        // Restore the state if the view was saved.
        if (_stateSaver != null)
        {
            // The toggle is checked first so it matches the map view being restored.
            if (_stateSaver.currentView == 1)
            {
                if (mapButton != null)
                {
                    mapButton.setChecked(true);
                }
                showMoveMap();
            }
            else if (_stateSaver.currentView == 2)
            {
                // An unknown or missing saved type leaves mapType null.
                MapType mapType = null;
                switch (_stateSaver.mapType)
                {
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
                    break;
                }

                if (mapButton != null)
                {
                    mapButton.setChecked(true);
                }
                // showMap resets markers, zoom and center for the message. The saved center, type,
                // zoom and coordinate are applied after it so they win over those defaults.
                showMap();

                PointLatLng currCoor = PointLatLng.Zero();

                currCoor.setLat(_stateSaver.centerLat);
                currCoor.setLng(_stateSaver.centerLng);
                _gmap.setCenter(currCoor, _stateSaver.centerZoom);
                _gmap.setMapType(mapType);
                _gmap.setZoom(_stateSaver.zoomValue);

                currCoor.setLat(_stateSaver.currentLat);
                currCoor.setLng(_stateSaver.currentLng);
                _gmap.setCoordinate(currCoor);
            }
            // Restored once: later resumes keep the view the user moved to.
            _stateSaver = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop()
    {
        LogLib.Instance().insertLog("ON STOP", this.getClass().getName());
        // Stop the receiving connectivity changes.
        unregisterConnectivityEvent();

        // Stop the GPS services of the map.
        _gmap.stopServices();
        super.onStop();
    }

    /**
     * Read all the message data for this vehicle.
     */
    public void updateListData()
    {
        // Cleared first so the list holds only what selectAll adds for this vehicle, with no stale
        // entries from the previous load.
        messageData.clear();

        SmsStorageHelper.Instance().selectAll(messageData, vehicleData.id, this);
    }

    /**
     * Show a message in the message part of the screen. The text is written and the
     * message is marked read. If the message has coords the map button is enabled.
     * 
     * @param index Message to show.
     */
    public void showMessage(int index)
    {
        // An out-of-range index throws IndexOutOfBoundsException here, before any state changes.
        // onClick relies on this for previous and next at the ends of the list.
        DalsalixSmsMessage sms = messageData.get(index);

        // The read flag is persisted only on the first view, so later views cost no storage write.
        if (sms.unread)
        {
            sms.unread = false;
            SmsStorageHelper.Instance().setRead(sms);
        }
        messageText.setText(sms.content);
        // Resets the scroll left over from the previous, possibly longer, message.
        messageText.scrollTo(0, 0);
        messageDate.setText(sms.formatSmsDateTime());

        messageIndex = index;
        // Writing the index back into the intent means a re-created activity reads it in onCreate
        // and reopens the same message. The caller also receives it as the result code.
        this.getIntent().putExtra(NAME_MESSAGE_INDEX, messageIndex);
        this.setResult(index);

        // With 3 messages, index 0 disables previous and index 2 disables next.
        previousButton.setEnabled(index > 0);

        nextButton.setEnabled(index < messageData.size() - 1);

        // See if the message contains coords. If so enable the map popup. If
        // not then
        // disable it.

        int mapStringId;
        // Set our map button to be specific for seeing movemap.
        if (sms.getType() == DalsalixSmsMessage.TYPE_FIND_NEAR)
        {
            // Find-near messages always allow the move map, whatever coordinates they carry.
            mapStringId = R.string.qtn_dalsalix_menu_lovemap;
            mapButton.setEnabled(true);
            moveMapMode = true;
        }
        else
        {
            moveMapMode = false;
            currentCoords = sms.getCoords();
            mapStringId = R.string.qtn_dalsalix_menu_show_on_map;
            // Any message with parsed coordinate strings can be shown on the tile map.
            if (currentCoords != null)
            {
                mapButton.setEnabled(true);

            }
            // If message is not valid update and no coor then disable the button
            else if (sms.getType() == DalsalixSmsMessage.TYPE_FIND
                    || sms.getType() == DalsalixSmsMessage.TYPE_WITH_COORDINATE)
            {
                // Update message may not have coords as it could be error
                // response/
                if (currentCoords != null)
                {
                    mapButton.setEnabled(true);
                }
                else
                {
                    mapButton.setEnabled(false);
                }
            }
            else
            {
                mapButton.setEnabled(false);
            }
        }

        // The same label is used for both toggle states, so only the pressed look changes.
        CharSequence mapText = getString(mapStringId);

        mapButton.setTextOff(mapText);
        mapButton.setTextOn(mapText);

        // Start in text view.
        mapButton.setChecked(false);

        // Update the header with the currently showing message index.
        this.setTitle(vehicleData.name + " (" + (index + 1) + "/" + messageData.size() + ")");

        // Update the tip if needed in list.
        VehicleList.updateVehicleListMessageTip(this, vehicleData.id);

        // Update the view if needed.
        showText();
    }

    /**
     * Show message on map.
     */
    private void showMap()
    {
        LinkedList<PointLatLng> coords = null;
        // Parse the message coords.
        boolean coordsOK = true;
        DalsalixSmsMessage tsms = messageData.get(messageIndex);
        try
        {
            // parseMessage throws NumberFormatException for non-numeric coordinates and
            // NullPointerException for a null field, since Double.parseDouble rejects null. Both
            // lead to the error dialog below.
            coords = MessageView.parseMessage(tsms);
        }
        catch (NumberFormatException nex)
        {
            coordsOK = false;
        }
        catch (NullPointerException nex)
        {
            coordsOK = false;
        }

        if (coords != null && coordsOK)
        {
            boolean isTripReport;
            // parseMessage returns three points (center, start, end) for a trip report and two for
            // a single position.
            isTripReport = (coords.size() == 3) ? true : false;
            String tldText = null;

            try
            {
                // A StringIndexOutOfBoundsException leaves tldText null, which routes to the error
                // dialog instead of the map.
                tldText = tsms.getTldInfoText(isTripReport);
            }
            catch (StringIndexOutOfBoundsException sex)
            {

            }
            //Parsing is a success.
            if (tldText != null)
            {
                //Replace the current view with the map.
                textMapContainer.removeView(currentMapView);
                // The previous map view is removed before the canvas is added, so only one map
                // view sits in the container.
                textMapContainer.addView(_gmap);

                //Clear the marker.
                _gmap.clearMarker();

                if (isTripReport)
                {
                    // The label text is split at its first newline: "A\nB" gives start label "A"
                    // and end label "B".
                    String startLabel = tldText.substring(0, tldText.indexOf('\n'));
                    String endLabel = tldText.substring(tldText.indexOf('\n') + 1);
                    // Trip reports fit their bubbles when zooming to the markers, because both
                    // ends carry labels.
                    _gmap.IncludeBubbleWhenEnsureVisible = true;

                    //Reset the zoom.
                    _gmap.setZoom(10);
                    _gmap.setScreenMessage(tsms.content);
                    _gmap.setScreenMessageVisibility(false);

                    // Start marker sits six entries after the plain marker of the same vehicle
                    // type, and the end marker twelve after it.
                    int markerIndex = vehicleData.type + 6;
                    Drawable marker = markers[markerIndex];

                    //Set the starting position of the icon.
                    _gmap.setCoordinate(coords.get(0));
                    _gmap.addMarker(coords.get(1), startLabel, marker, vehicleData.id);
                    markerIndex = vehicleData.type + 12;
                    marker = markers[markerIndex];
                    _gmap.addMarker(coords.get(2), endLabel, marker, vehicleData.id);

                    //Adjust the map view to make all the marker.
                    _gmap.ensureMarkerVisible();
                    _gmap.setCenter(coords.get(0), _gmap.getZoom());
                }
                else
                {
                    int markerIndex = vehicleData.type;
                    Drawable marker = markers[markerIndex];

                    _gmap.IncludeBubbleWhenEnsureVisible = false;
                    _gmap.setScreenMessage(tsms.content);
                    _gmap.setScreenMessageVisibility(false);

                    // A single position gets a fixed closer zoom with the marker at the center.
                    _gmap.setZoom(14);
                    _gmap.addMarker(coords.get(0), tldText, marker, vehicleData.id);
                    _gmap.setCoordinate(coords.get(0));
                    _gmap.setCenter(coords.get(0), _gmap.getZoom());
                }

                // The screen message overlay is shown only on screens denser than medium, i.e.
                // above 160 dpi.
                boolean isDense = getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_MEDIUM;
                _gmap.setScreenMessageVisibility(isDense);

                // Recording the canvas as current lets onSaveInstanceState and smsReceived know
                // the tile map is showing.
                currentMapView = _gmap;
                mapModeButton.setEnabled(true);
            }             // Parsing went wrong. So may be the message had invalid number.
            else
            {
                // Enable map click only if the coords are working.
                mapButton.setChecked(false);
                AlertDialog.Builder errBuilder = new AlertDialog.Builder(this).setMessage(getString(R.string.str_message_not_show_on_map))
                        .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });

                AlertDialog errAlert = errBuilder.create();
                errAlert.show();
            }
        }
        else
        {
            // Reached when parsing failed or the message had no coordinates.
            mapButton.setChecked(false);
            AlertDialog.Builder errBuilder = new AlertDialog.Builder(this).setMessage(getString(R.string.str_message_not_show_on_map))
                    .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });

            AlertDialog errAlert = errBuilder.create();
            errAlert.show();
        }
    }

    /**
     * Shows move map for the message.
     */
    private void showMoveMap()
    {
        // Tile download progress does not apply to the move map, so the bar is hidden.
        this.setProgressBarVisibility(false);

        if (moveMapView == null)
        {
            moveMapView = new MoveMapView(this);
        }
        // Loads the current message into the view and starts its animation.
        moveMapView.setSmsAndStart(messageData.get(messageIndex));
        // The move map is placed in the text area of the screen.
        textMapContainer.removeView(moveMapView);
        // Uses the text view's layout params so the move map fills the same area.
        textMapContainer.addView(moveMapView, messageText.getLayoutParams());
        currentMapView = moveMapView;
        // Map type choices apply only to the tile map.
        mapModeButton.setEnabled(false);
    }

    /**
     * When new message is loaded. The text is displayed in the lower part of the screen.
     */
    private void showText()
    {
        this.setProgressBarVisibility(false);
        // Stop any map animation.
        if (moveMapView != null)
        {
            // Stops the move map animation even if it is not currently shown.
            moveMapView.stop();
        }
        // Remove the animaton component.
        textMapContainer.removeView(currentMapView);

        // Disable map button.
        mapModeButton.setEnabled(false);
        // Null means text view, which onSaveInstanceState and smsReceived check.
        currentMapView = null;
    }

    /**
     * Handle all the clicks of the buttons of message view.
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {

        case R.id.button_previous:
        {
            try
            {
                // At index 0 this asks for -1, and showMessage throws before changing anything.
                // The exception is only printed.
                showMessage(messageIndex - 1);
            }
            catch (IndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
            }
            break;
        }

        case R.id.button_next:
        {
            try
            {
                showMessage(messageIndex + 1);
            }
            catch (IndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
            }
            break;
        }

        case R.id.button_map:
        {
            // ToggleButton flips its checked state before calling listeners, so checked here means
            // the user just asked for a map.
            if (mapButton.isChecked())
            {
                if (moveMapMode)
                {
                    showMoveMap();
                }
                else
                {
                    showMap();
                }
            }
            else
            {
                showText();
            }
            break;
        }

        case R.id.button_delete:
        {
            boolean hasMessages = true;
            DalsalixSmsMessage message = null;

            // get current message
            try
            {
                // An empty list makes get throw, which marks the delete as impossible and shows
                // the dialog below.
                message = messageData.get(messageIndex);
            }
            catch (IndexOutOfBoundsException e)
            {
                // no message at this index
                hasMessages = false;
            }

            DalsalixSmsMessage deletedSms = null;

            if (hasMessages)
            {
                // delete message
                deletedSms = messageData.get(messageIndex);
                // The message leaves storage and the list immediately. Undo re-inserts it rather
                // than the delete being delayed.
                SmsStorageHelper.Instance().delete(deletedSms);
                messageData.remove(messageIndex);
            }

            if (!mUndoShown && hasMessages)
            {
                // Final copies let the undo listener reach the deleted message and the activity.
                final DalsalixSmsMessage message_final = deletedSms;
                final MessageView view = this;

                // Inflating with the container as parent but attach false gives proper layout
                // params, then it is added aligned to the bottom.
                final View undoButton = getLayoutInflater().inflate(R.layout.delete_undo, textMapContainer, false);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                textMapContainer.addView(undoButton, lp);

                mUndoShown = true;

                undoButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // undelete
                        SmsStorageHelper.Instance().insertWithId(message_final, vehicleData.id);
                        // Reloads after re-inserting so the restored message is back in the list,
                        // then shows the message at the current index.
                        view.updateListData();
                        showMessage(messageIndex);

                        textMapContainer.removeView(undoButton);
                        mUndoShown = false;
                    }
                });

                textMapContainer.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A null parent means the user already tapped undo, which removed the bar,
                        // so nothing is finalised.
                        if (undoButton.getParent() != null)
                        {
                            // final delete
                            textMapContainer.removeView(undoButton);

                            // When the last message is gone for good, the vehicle list preferences
                            // for this vehicle are reset: empty status, zero unread, and the
                            // update-since-last-visit flag set.
                            if (messageData.size() == 0)
                            {
                                SharedPreferences listPrefs = getSharedPreferences("vehicle_list", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = listPrefs.edit();

                                ed.putString("status_" + vehicleData.id, "");

                                ed.putLong("unreadCount" + vehicleData.id, 0);

                                ed.putBoolean("updateSinceLastVisit" + vehicleData.id, true);

                                ed.commit();
                            }

                            mUndoShown = false;
                        }
                    }
                }, UNDO_HIDE_DELAY);
            }

            // With no messages left the activity closes and returns to the vehicle list.
            if (messageData.size() == 0)
            {
                // put the vehicle back in the list without a message
                finish();
            }
            else if (hasMessages)
            {
                // Keeps the same position so the following message moves into view. Deleting the
                // last of 4 at index 3 leaves 3 messages, and min(3, 2) shows index 2.
                int newIndex = Math.min(messageIndex, messageData.size() - 1);
                showMessage(newIndex);
            }
            else
            {
                // un-deletable message
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(getString(R.string.str_cannot_delete_this_message))
                        .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
            break;
        }

        case R.id.button_back:
            finish();
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Android calls this each time the menu opens, so clearing and re-inflating keeps it in
        // step with the shown message. Move map wins over coordinates, which win over the plain
        // menu.
        menu.clear();
        if (moveMapMode)
        {
            this.getMenuInflater().inflate(R.menu.message_view_menu_movemap, menu);
        }
        else if (currentCoords != null)
        {
            this.getMenuInflater().inflate(R.menu.message_view_menu_map, menu);
        }
        else
        {
            this.getMenuInflater().inflate(R.menu.message_view_menu, menu);
        }
        return true;
    }

    /**
     * Handle the options menu: move map themes, map refresh, GPS toggle and forwarding.
     * 
     * @param item Selected menu item.
     * @return True if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
        case R.id.move_map_theme1:
        case R.id.move_map_theme2:
        case R.id.move_map_theme3:
        case R.id.move_map_theme4:
        case R.id.move_map_theme5:
        {
            // showMoveMap runs first so the view exists and is on screen, then the theme is set
            // from the menu item id.
            this.showMoveMap();
            moveMapView.setTheme(itemId);
            break;
        }
        case R.id.map_mode_refresh:
        {
            _gmap.reloadMap();
            break;
        }
        case R.id.map_my_location:
        {
            // Each selection flips GPS: the first turns it on, the next turns it off.
            _toggleGPS = _toggleGPS ? false : true;
            if (_toggleGPS)
            {
                _gmap.enableGPS(this);
            }
            else
            {
                _gmap.disableGPS();
            }
            break;
        }
        case R.id.forward:
        {
            // Forwards the message currently on screen.
            messageData.get(messageIndex).forwardSms(this);
            break;
        }
        default:
        {
            handled = false;
            break;
        }
        }
        return handled;
    }

    /**
     * Create dialogs.
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // One builder serves every id. An unknown id falls through and yields an empty dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id)
        {
        case DIALOG_COORDS_QUERY_ID:
        {
            // Send sms which enable coords to be sent.
            final MessageView view = this;
            builder.setTitle(vehicleData.name).setMessage(R.string.qtn_dalsalix_turn_on_coords_query)
                    .setPositiveButton(R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Sends both COORD commands to the vehicle's number.
                            SmsSender.sendMessages(COORD_ENABLE_COMMANDS, vehicleData.number, view);
                        }
                    }).setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            break;
        }

        case DIALOG_MAP_TYPE:
        {
            int checkItem = -1;

            MapType mapType = _gmap.getMapType();

            // List positions must match the order of R.array.map_type_name and the reverse mapping
            // in the click listener: OpenStreetMap 0, map 1, satellite 2, hybrid 3. An unknown
            // type leaves -1, so no item is checked.
            switch (mapType.getNumericValue())
            {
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
            default:
                break;
            }

            builder.setTitle("Map Type");
            builder.setSingleChoiceItems(this.getResources().getStringArray(R.array.map_type_name), checkItem, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    MapType mType = null;

                    try
                    {
                        switch (which)
                        {
                        case 0:
                        {
                            mType = MapTypeOpenStreetMap.VALUE;
                            break;
                        }
                        case 1:
                        {
                            mType = MapTypeGoogleMap.VALUE;
                            break;
                        }
                        case 2:
                        {
                            mType = MapTypeGoogleSatellite.VALUE;
                            break;
                        }
                        case 3:
                        {
                            mType = MapTypeGoogleHybrid.VALUE;
                            break;
                        }
                        default:
                            break;
                        }

                        // The choice is saved to settings and applied to the canvas. Any exception
                        // is logged, and the dialog is dismissed either way.
                        AppSettings.setMapType(getApplicationContext(), mType);
                        _gmap.setMapType(mType);
                    }
                    catch (Exception ex)
                    {
                        LogLib.Instance().insertLog(ex, getClass().getName());
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            break;
        }
        default:
        {
            break;
        }
        }

        return builder.create();
    }

    /**
     * When a new message is received for the vehicle we need to update the UI for this new message.
     * 
     * @see SmsReceivedListener#smsReceived(String, long)
     */
    @Override
    public void smsReceived(String vehicleID, long newSmsId)
    {
        // Reloads so a newly stored message is in the list before indexes are used.
        this.updateListData();

        //Show the new message if possible.
        if (messageIndex + 1 < messageData.size())
        {
            try
            {
                if (currentMapView instanceof GMapCanvas)
                {
                    showMessage(messageIndex + 1);

                    showMap();
                }
                else if (currentMapView instanceof MoveMapView)
                {
                    showMessage(messageIndex + 1);

                    showMoveMap();
                }
                else
                {
                    showMessage(messageIndex + 1);
                }
            }
            catch (Exception ex)
            {
                // Failures while showing the message are logged instead of reaching the receiver.
                LogLib.Instance().insertLog(ex, getClass().getName());
            }
        }
    }

    /**
     * Reports that no route is displayed.
     */
    protected boolean isRouteDisplayed()
    {
        return false;
    }

    /**
     * Parse the message. Suppose a message comes as 37.243,23.345 it will be parsed to the center
     * and the coordinate, both (37.243,23.345). If we have a tripreport like: 37.243,23.345,34.234,54.456 This would be
     * parsed to send back a list containing the center (35.7385,38.9005), coord (37.243,23.345)
     * and coord (34.234,54.456).
     * 
     * @param sms Message to be parsed.
     * @return List containing the coordinates.
     */
    public static LinkedList<PointLatLng> parseMessage(DalsalixSmsMessage sms)
    {
        // Stays null when the message has no coordinate strings, which showMap treats as "cannot
        // show on map".
        LinkedList<PointLatLng> retVal = null;

        String[] coords = sms.getCoords();

        if (coords != null && coords.length > 0)
        {
            retVal = new LinkedList<PointLatLng>();

            // NumberFormatException from a non-numeric field propagates to the caller, which
            // showMap catches.
            double lat = Double.parseDouble(coords[0]);
            double lon = Double.parseDouble(coords[1]);

            // A trip report is recognised only when the count equals TRIP_COORD_COUNT. Any other
            // count is treated as a single position.
            boolean tripReport = (coords.length == DalsalixSmsMessage.TRIP_COORD_COUNT) ? true : false;

            double cLat = lat;
            double cLon = lon;

            if (tripReport)
            {
                double lat2 = Double.parseDouble(coords[2]);
                double lon2 = Double.parseDouble(coords[3]);

                // The center is the plain midpoint, e.g. (60.0, 25.0) and (61.0, 27.0) give (60.5,
                // 26.0).
                cLat = (lat + lat2) / 2;
                cLon = (lon + lon2) / 2;

                retVal.add(new PointLatLng(cLat, cLon));
                retVal.add(new PointLatLng(lat, lon));
                retVal.add(new PointLatLng(lat2, lon2));
            }
            else
            {
                // A single position is added twice, as center and as coordinate, so the list has
                // size 2 and showMap treats it as a single position.
                retVal.add(new PointLatLng(cLat, cLon));
                retVal.add(new PointLatLng(lat, lon));
            }
        }
        return retVal;
    }

    /**
     * Register for connectivity change events.
     */
    private void registerConnectivityEvent()
    {
        // The flag prevents double registration, and lets both onPause and onStop call unregister
        // while only the first call acts. Unregistering twice would throw.
        if (!_connectivityRegistered)
        {
            _connectivityRegistered = true;
            // The receiver is created in initConnectionStatus during onCreate, which has always
            // run before onResume reaches here.
            this.registerReceiver(_connectivityStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        }
    }

    /**
     * Unregister from connectivity change events.
     */
    private void unregisterConnectivityEvent()
    {
        if (_connectivityRegistered)
        {
            this.unregisterReceiver(_connectivityStateReceiver);
            _connectivityRegistered = false;
        }
    }

    /**
     * Init the connection status.
     */
    private void initConnectionStatus()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network counts as not connected. The unknown state is never set by this
        // method.
        _networkInfo = connectivityManager.getActiveNetworkInfo();

        _connectionState = CONNECTION_STATE_NOT_CONNECTED;
        if (_networkInfo != null)
        {
            if (_networkInfo.isConnected())
            {
                _connectionState = CONNECTION_STATE_CONNECTED;
            }
        }

        // Created here but only registered in onResume and unregistered in onPause and onStop.
        _connectivityStateReceiver = new ConnectivityStateReceiver();
    }

    /**
     * Update the connection status.
     */
    public void updateConnectionStatus()
    {
        String networkName = "";

        if (_networkInfo != null)
        {
            // Gives text like "WIFI - Connected". Without network info only the state text is
            // shown.
            networkName = _networkInfo.getTypeName() + " - ";
        }

        _connectionStatus.setText(networkName + CONNECTION_STATE_INFO[_connectionState]);
    }

    //Broadcast receiver for detecting the change in connection state. i.e connected or not connected.
    private class ConnectivityStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
            {
                // A missing extra defaults to false, so the state becomes connected.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity)
                {
                    _connectionState = CONNECTION_STATE_NOT_CONNECTED;
                }
                else
                {
                    _connectionState = CONNECTION_STATE_CONNECTED;
                }

                // The network info may be absent from the intent, and then the status text loses
                // its type prefix.
                _networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                updateConnectionStatus();
            }
        }
    }

    /**
     * Required by MapListener; position changes need no action here.
     */
    @Override
    public void OnCurrentPositionChanged(PointLatLng point)
    {
    }

    @Override
    public void OnNeedInvalidation()
    {
    }

    @Override
    public void OnTileLoadStart(final int numOfDownload, GPointList tileList)
    {
        // Reset at each batch start, so a batch reporting zero tiles leaves progress handling off
        // in OnTileLoadComplete.
        _numOfDownload = 0;
        _progressInc = 0;

        if (numOfDownload > 0)
        {
            //Set the number of tiles download in progress.
            _numOfDownload = numOfDownload;

            // PROGRESS_END is 10000: 4 tiles give 2500 per tile, and a single tile gets the full
            // 10000.
            if (_numOfDownload - 1 > 0)
            {
                //Divide the progress for progress indication.
                _progressInc = Window.PROGRESS_END / _numOfDownload;
            }
            else
            {
                _progressInc = Window.PROGRESS_END;
            }

            // Window progress is a UI call. runOnUiThread posts it to the main thread, or runs it
            // at once when already there.
            this.runOnUiThread(new Runnable()
            {

                @Override
                public void run() 
                {                                        
                    setProgressBarVisibility(true);
                    setProgress(0);
                }
            });

        }
    }

    @Override
    public void OnTileLoadComplete(int currDownloaded, final int numOfDownload, GPoint point, int zoom)
    {
        if (_numOfDownload > 0)
        {
            // Progress for one batch, with 5 tiles giving _progressInc 2000: a callback with
            // numOfDownload 3 sets 2000 * (5 - 3) = 4000. The bar is hidden only when a
            // callback reports numOfDownload 0.
            final int progressValue = _progressInc * (_numOfDownload - numOfDownload);
            // Copied into a final local so the runnable can read the count of tiles still pending.
            final int localNumOfDownload = numOfDownload;
            this.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    //Update the progresss.
                    setProgress(progressValue);

                    // Zero pending tiles means the batch is done, so the bar is hidden.
                    if (localNumOfDownload == 0)
                    {
                        setProgressBarVisibility(false);
                    }
                }
            });

        }

    }

    /**
     * Required by MapListener; drag, zoom and map type changes need no action here.
     */
    @Override
    public void OnMapDrag()
    {
    }

    @Override
    public void OnMapZoomChanged()
    {
    }

    @Override
    public void OnMapTypeChanged(MapType type)
    {
    }
}
