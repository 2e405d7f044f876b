/*
 * Shows the stored SMS messages of one vehicle as a filterable list, and can swap that list for a
 * map that marks the coordinates parsed from those messages. onCreate reads the vehicle from the
 * launching intent and builds the date and type spinners, the filter toggle button, the list
 * adapter and a map canvas. onResume reloads messageData from storage, registers the SMS broadcast
 * receiver and starts the map services; onPause unregisters the receiver and onStop stops the
 * services. Spinner choices set the adapter's date and type filters, and while the map is showing,
 * mapsAllView rebuilds it from the messages that pass both filters. Tile-load callbacks from the
 * map drive the window progress bar.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.dalsalix.m1move.sms.SmsReceivedListener;
import com.dalsalix.m1move.sms.SmsReceiver;
import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.map.collection.GPointList;
import com.dalsalix.map.core.GMapCanvas;
import com.dalsalix.map.core.MapListener;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.MapType;
import com.dalsalix.map.type.PointLatLng;
import com.dalsalix.util.LogLib;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Acts as its own SMS listener, map listener and listener for the type spinner; the date spinner
 * uses its own anonymous listener.
 */
public class MessageList extends ListActivity implements SmsReceivedListener, MapListener, AdapterView.OnItemSelectedListener
{
    Spinner _spinnerDate;
    Spinner _spinnerType;

    ArrayAdapter<CharSequence> _dataAdapterDate;
    ArrayAdapter<CharSequence> _dataAdapterType;

    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    static final int DIALOG_SENDCOMMAND_ID = 0;
    static final int DIALOG_REREGISTER = 1;
    
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     */
    private static final int REQ_MSG_VIEW = 0;
    private static final int REQ_VEHICLE_SETTINGS = 1;

    /**
     * Every stored message of this vehicle, reloaded by updateListData; the adapter maps list rows
     * to indexes in this list through getMessageIndexWithPosition.
     */
    ArrayList<DalsalixSmsMessage> messageData = new ArrayList<DalsalixSmsMessage>();
    VehicleListData vehicleData;
    
    MessageListAdapter listAdapter;
    
    BroadcastReceiver receiver;
    
    private GMapCanvas _gmap;
    /**
     * Holds the map while it is added to textMapContainer, and is null while the list is shown.
     */
    View currentMapView;
    /**
     * True while the map replaces the list; only mapsAllView(true) flips it.
     */
    private boolean _mapView;

    private RelativeLayout textMapContainer;
    
    /**
     * Row to select on the next onResume, taken from the MessageView result code; null leaves the
     * scroll position alone.
     */
    private Integer resumeScrollTo = null;

    /**
     * Positions of the type spinner entries, in the order initMessageTypeSpinner adds them.
     */
    static final int MESSAGE_TYPE_ALL_REPORTS = 0;
    static final int MESSAGE_TYPE_FIND = 1;
    static final int MESSAGE_TYPE_NEAREST_LOCATION = 2;
    static final int MESSAGE_TYPE_ALARM = 3;
    static final int MESSAGE_TYPE_TRIP = 4;
    static final int MESSAGE_TYPE_WITH_COORDINATE = 5;
    static final int MESSAGE_TYPE_INFO = 6;
        
    /**
     * Positions of the date spinner entries, in the order initMessageDateSpinner adds them; the
     * same values are passed on as the adapter's date filter.
     */
    static final int MESSAGE_DATE_ALL = 0;
    static final int MESSAGE_DATE_YESTERDAY = 1;
    static final int MESSAGE_DATE_WEEK = 2;
    static final int MESSAGE_DATE_MONTH1 = 3;
    static final int MESSAGE_DATE_MONTH2 = 4;
    static final int MESSAGE_DATE_MONTH3 = 5;
    
    /**
     * Marker drawables are static, so they are shared by every instance; showMap indexes them from
     * vehicleData.type.
     */
    static Drawable [] markers = null;
    
    private LinearLayout layoutFilter = null;
    private Button btnToggleFilter = null;
    
    /**
     * True while the filter bar is visible; the toggle button flips it before it starts the
     * animation.
     */
    private boolean isFilterShowing = true;

    /**
     * Tile count of the current load and the progress step per tile, both reset by each
     * OnTileLoadStart.
     */
    private int _numOfDownload=0;
    private int _progressInc=0;

    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	// Sets up DalsalixSmsMessage's shared state, including the date formatter that
    	// showItemsDateFilter checks for null.
    	DalsalixSmsMessage.init(this);
    	vehicleData = new VehicleListData(getIntent());
        setTitle(vehicleData.name);

        // The spinners, the container, the filter layout and the button are all looked up in this
        // layout, so it must be set before any of the calls below.
        setContentView(R.layout.message_list_filter);
        
        initMessageDateSpinner();
        initMessageTypeSpinner();
        
        textMapContainer = (RelativeLayout) findViewById(R.id.message_list_container);

        // Only the first instance loads the drawables; later instances reuse the static array.
        if(markers == null)
        {
        	markers = new Drawable[MessageView.MARKER_IDS.length];

	    	for(int i=0; i < MessageView.MARKER_IDS.length; i++)
	    	{
	    		markers[i] = getResources().getDrawable(MessageView.MARKER_IDS[i]);
	    	}
        }
        

        // The canvas is built here, but only showMap adds it to the view tree.
        _gmap = new GMapCanvas(this);
        _gmap.setVirtualSizeEnabled(false);
        MapType mapType = AppSettings.getMapType(this);
        _gmap.setMapType(mapType);
        _gmap.setZoom(10);
        // disable the screen message on the map itself
        _gmap.setMessageScreenVisible(false);
        _gmap.setOnMapEvent(this);

        layoutFilter = (LinearLayout)findViewById(R.id.linearLayoutTop);

        btnToggleFilter = (Button) findViewById(R.id.buttonToggleFilter);
        btnToggleFilter.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {  
                // The set combines a 250 ms fade-in with a 300 ms vertical slide of the filter bar
                // by its own height.
                AnimationSet set = new AnimationSet(true);

                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(250);
                set.addAnimation(animation);
                
                Animation animation2 = null;
                
                // Hiding slides the bar from 0 to -1 times its own height, upward; showing slides
                // it from -1 back to 0.
                if(isFilterShowing)
                {
                	animation2 = new TranslateAnimation(
                			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f
                	);
                }
                else
                {
                	animation2 = new TranslateAnimation(
        			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        	);
                }
                
                animation2.setDuration(300);                
                set.addAnimation(animation2);

                LayoutAnimationController controller = new LayoutAnimationController(set, 0.0f);
                
                // The listener sits on the slide. By the time the slide ends, isFilterShowing has
                // already been flipped below, so a false value means the bar was being hidden and
                // can now leave the layout.
                animation2.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) { }
					
					public void onAnimationRepeat(Animation animation) { }
					
					public void onAnimationEnd(Animation animation)
					{
						if(!isFilterShowing)
		                {
                			layoutFilter.setVisibility(View.GONE);
		                }						
					}
				});
                
                layoutFilter.setLayoutAnimation(controller);
                
                // The flag is flipped before the animation starts. When showing, the bar is made
                // visible first so the slide-in can be seen.
                if(isFilterShowing)
                {
                	isFilterShowing = false;
                	layoutFilter.startAnimation(animation2);
                    btnToggleFilter.setText(getString(R.string.str_show_filter_options));
                }
                else
                {
                	isFilterShowing = true;
                	layoutFilter.setVisibility(View.VISIBLE);
                	layoutFilter.startAnimation(animation2);
                    btnToggleFilter.setText(getString(R.string.str_hide_filter_options));
                }
            }  
        });
        
        listAdapter = new MessageListAdapter(this);
        setListAdapter(listAdapter);

        // A long press on a row opens the popup menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        // The receiver is built for this vehicle id with this activity as its listener. It is
        // registered in onResume and unregistered in onPause.
        receiver = SmsReceiver.getSmsReceiver(vehicleData.id, this);
        // The list is the first view shown.
        _mapView = false;
    }
    
    private void initMessageTypeSpinner()
    {
        // Spinner Message Type
        _spinnerType = (Spinner)findViewById(R.id.spinner_message_type);
        // Entries are added in the order of the MESSAGE_TYPE_* constants, because onItemSelected
        // maps positions through those values.
        _dataAdapterType = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);

        _dataAdapterType.add(getString(R.string.str_all_reports));
        _dataAdapterType.add(getString(R.string.str_find));
        _dataAdapterType.add(getString(R.string.str_nearest_location));
        _dataAdapterType.add(getString(R.string.str_alarm));
        _dataAdapterType.add(getString(R.string.str_trip));
        _dataAdapterType.add(getString(R.string.str_with_coordinate));
        _dataAdapterType.add(getString(R.string.str_info));
        
        // Selections go to this activity's onItemSelected.
        _spinnerType.setOnItemSelectedListener(this);
        
        _dataAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerType.setAdapter(_dataAdapterType);
        _spinnerType.setPrompt(getString(R.string.str_message_type));
    }

    private void initMessageDateSpinner()
    {
        // Spinner Date
        _spinnerDate = (Spinner)findViewById(R.id.spinner_message_date);
        // Entries are added in the order of the MESSAGE_DATE_* constants, which the listener below
        // matches against the position.
        _dataAdapterDate = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);

        _dataAdapterDate.add(getString(R.string.str_all_reports));
        _dataAdapterDate.add(getString(R.string.str_yesterday));
        _dataAdapterDate.add(getString(R.string.str_7_days));
        _dataAdapterDate.add(getString(R.string.str_1_month));
        _dataAdapterDate.add(getString(R.string.str_2_months));
        _dataAdapterDate.add(getString(R.string.str_3_months));
        
        _dataAdapterDate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerDate.setAdapter(_dataAdapterDate);
        _spinnerDate.setPrompt(getString(R.string.str_message_date));
        _spinnerDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{				
				// Each case passes its own position, so positions 0 to 5 are forwarded unchanged
				// and any other position is ignored.
				switch(position)
				{
					case MESSAGE_DATE_ALL: showItemsDateFilter(MESSAGE_DATE_ALL); break;
					case MESSAGE_DATE_YESTERDAY: showItemsDateFilter(MESSAGE_DATE_YESTERDAY); break;
					case MESSAGE_DATE_WEEK: showItemsDateFilter(MESSAGE_DATE_WEEK); break;
					case MESSAGE_DATE_MONTH1: showItemsDateFilter(MESSAGE_DATE_MONTH1); break;
					case MESSAGE_DATE_MONTH2: showItemsDateFilter(MESSAGE_DATE_MONTH2); break;
					case MESSAGE_DATE_MONTH3: showItemsDateFilter(MESSAGE_DATE_MONTH3); break;
				}
				
				// Redraws the map with the new filter without switching back to the list.
				if(_mapView)
				{
					mapsAllView(false);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) { }
         });

    }

    protected void onPause()
    {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is printed and ignored here.
        try {
        	unregisterReceiver(receiver);
        } catch(IllegalArgumentException ex) { ex.printStackTrace(); }
    }

    protected void onResume()
    {
        super.onResume();
        // The receiver gets SMS_RECEIVE broadcasts only while the activity is resumed.
        registerReceiver(receiver, new IntentFilter("com.dalsalix.m1move.sms.SMS_RECEIVE"));
        // Reloading on every resume picks up messages that were stored or changed while another
        // screen was in front.
        updateListData();
        notifyDataSetChanged();
        
        // A result from MessageView moves the list once; clearing the field afterwards stops later
        // resumes from jumping to that row.
        if (resumeScrollTo != null)
        {
        	getListView().setSelection(resumeScrollTo);
        }
        
        resumeScrollTo = null;
        
        // Services started here are stopped in onStop.
        _gmap.startServices(this);
    }
    
    private void notifyDataSetChanged()
    {
    	listAdapter.notifyDataSetChanged();
    }

    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.message_list_menu, menu);
        
        // In sample recording mode the seven items below are disabled, while other items such as
        // mapsall and the recovery mode list stay enabled.
        if (vehicleData.isRecModeSample)
        {
        	menu.findItem(R.id.find).setEnabled(false);
        	menu.findItem(R.id.findnearest).setEnabled(false);
        	menu.findItem(R.id.status).setEnabled(false);
        	menu.findItem(R.id.sendcommand).setEnabled(false);
        	menu.findItem(R.id.controlcenter).setEnabled(false);
        	menu.findItem(R.id.vehicleset).setEnabled(false);
        	menu.findItem(R.id.reregister).setEnabled(false);
        }
        
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Items that DirectSmsCommands handles for this vehicle's number end here; only the rest
    	// reach the switch.
    	if (DirectSmsCommands.handleCommand(item.getItemId(), vehicleData.number, this))
    	{
    		return true;
    	}

        switch (item.getItemId())
        {
            case R.id.sendcommand:
                showDialog(DIALOG_SENDCOMMAND_ID);
                return true;
            case R.id.controlcenter:
                startActivity(vehicleData.createIntent(this, VehicleControlCenter.class));
                return true;
            case R.id.mapsall:
            	mapsAllView(true);
                return true;
            case R.id.recoverymodemessagelist:
            	Intent i = vehicleData.createIntent(this, RecoveryMode.class).putExtra("id", vehicleData.id);
            	
        		startActivityForResult(i, VehicleList.REQ_RECOVERY_MODE);
            	
            	return true;
            case R.id.vehicleset:
            	// Returns with REQ_VEHICLE_SETTINGS, so onActivityResult rereads the vehicle data
            	// and the title.
            	startActivityForResult(vehicleData.createIntent(this, VehicleSettings.class)
            				.putExtra("phoneNumber", vehicleData.number), REQ_VEHICLE_SETTINGS);
            	return true;
            case R.id.reregister:
                showDialog(DIALOG_REREGISTER);
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * With flip true the screen toggles between list and map; with false the current mode is
     * redrawn, as the spinners do after a filter change.
     */
    private void mapsAllView(boolean flip)
    {
    	if (flip)
    	{
    		_mapView = !_mapView;
    	}
    	
        if ( _mapView )
        {
        	ArrayList<DalsalixSmsMessage> messages = new ArrayList<DalsalixSmsMessage>();
        	
        	for(int i=0; i < messageData.size(); i++)
        	{
        		DalsalixSmsMessage tsms = messageData.get(i);
        		
        		// Applies the same date and type filters as the list, where a type filter of -1
        		// keeps every type.
        		if(listAdapter.canDisplayDateFilter( tsms ))
        		{
        			if(listAdapter.getTypeFilter() == -1 || listAdapter.getTypeFilter() == tsms.getType())
        			{
        				messages.add(messageData.get(i));
    	        	}
        		}
        	}
        	
        	showMap(messages);
        }
        else
        {
        	showText();
        }
    }
    
    private void showText()
    {
    	// Takes the map out of the container so the screen returns to the list.
    	textMapContainer.removeView(currentMapView);
    	
        currentMapView = null;	
    }
    
    protected Dialog onCreateDialog(int id)
    {
        // showDialog calls this with the ids above. The VehicleList helpers fill the builder, and
        // an id with no case gives an empty dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id)
        {
            case DIALOG_SENDCOMMAND_ID:
                VehicleList.doSendCommandDialog(this, builder, vehicleData.number);
                break;

            case DIALOG_REREGISTER:
                VehicleList.doReregisterDialog(this, builder, vehicleData.name, vehicleData.id, vehicleData.number);
                break;
        }
        return builder.create();
    }

    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	
    	// Filters can hide rows, so a row position need not equal a messageData index; the adapter
    	// does the mapping and returns null when no message is there.
    	Integer index = listAdapter.getMessageIndexWithPosition(position);
    	
    	if (index != null)
    	{
    		// MessageView gets the messageData index, and its result code comes back through
    		// onActivityResult as the row to select on resume.
    		startActivityForResult(vehicleData.createIntent(this, MessageView.class)
    			.putExtra("message_index", index), REQ_MSG_VIEW);
    	}
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message_list_popup_menu, menu);
    }

    public boolean onContextItemSelected(MenuItem item) 
    {
        boolean found = false;
        // The menu was registered on the ListView, so the info is an AdapterContextMenuInfo that
        // carries the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        
        
        Integer index;

        switch (item.getItemId())
        {
            case R.id.open:
                // Open reuses the click path, which reads only the position.
                onListItemClick(null, null, info.position, info.position);
                found = true;
                break;
            case R.id.delete:
            	index = listAdapter.getMessageIndexWithPosition(info.position);
            	
            	if (index != null)
                {
            		// The message is deleted from storage first and then from memory. intValue()
            		// makes Java pick remove(int) rather than remove(Object).
            		SmsStorageHelper.Instance().delete(messageData.get(index));
                    messageData.remove(index.intValue());
                    notifyDataSetChanged();
                    VehicleList.updateVehicleListMessageTip(this, vehicleData.id); //update message tip
                    found = true;
                }
                break;
            case R.id.forward:
            	index = listAdapter.getMessageIndexWithPosition(info.position);

            	if (index != null)
            	{
            		messageData.get(index).forwardSms(this);
                    found = true;
            	}
            	break;
            default:
                found = super.onContextItemSelected(item);
                break;
        }
        return found;
    }

    /**
     * Replaces the in-memory list with every stored message for this vehicle id.
     */
    public void updateListData()
    {
        messageData.clear();
        SmsStorageHelper.Instance().selectAll(messageData, vehicleData.id, this);
    }

    /**
     * Called through the receiver built in onCreate. Neither argument is read; the whole list is
     * reloaded instead.
     */
    public void smsReceived(String vehicleID, long newSmsId)
    {
        //New message received for this vehicle controller.
        updateListData();
        
        notifyDataSetChanged();
        VehicleList.updateVehicleListMessageTip(this, vehicleData.id); //update message tip            
        // Scrolls to the first row after the reload.
        getListView().setSelection(0);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// The MessageView result code is kept as the row to select on resume. After vehicle
    	// settings, the vehicle data is reread by id so that a new name shows in the title.
    	switch(requestCode)
    	{
    		case REQ_MSG_VIEW:
    			resumeScrollTo = resultCode;
    			break;
    		case REQ_VEHICLE_SETTINGS:
    			vehicleData = new VehicleListData(this, null, vehicleData.id);
    			setTitle(vehicleData.name);
    			break;
    	}
    }
    
    /**
     * Counts the messages still flagged unread; onKeyDown reports this count to the vehicle list
     * when Back is pressed.
     */
    private long getUnreadCount()
    {
    	long unread = 0;
    	
    	for (DalsalixSmsMessage sms : messageData)
    	{
    		if (sms.unread) { unread++; }
    	}
    	
    	return unread;
    }

    /**
     * A message that parses to coordinates adds markers: one for a plain report, or a start and an
     * end marker for a trip report. Their positions are summed into avgLatLng and counted in
     * counter, and then the map is centred on their mean and zoomed out until every marker is on
     * screen.
     */
    private void showMap(ArrayList<DalsalixSmsMessage> messages)
    {
    	LinkedList<PointLatLng> coords = null;
    	textMapContainer.removeView(currentMapView);
    	textMapContainer.addView(_gmap);
    	
        _gmap.clearMarker();
        
        int counter = 0;
        int markerIndex;
        PointLatLng avgLatLng = PointLatLng.Zero();
        
        for(DalsalixSmsMessage tsms : messages)
        {
        	boolean coordsOK = true;

        	try
        	{
        		// A null result or a NumberFormatException skips the message without adding a
        		// marker.
        		coords = DalsalixSmsMessage.parseMessage(tsms);
            	if(coords == null) { coordsOK = false; }
        	}
        	catch(NumberFormatException ex)
        	{
        		coordsOK = false;
        	}
        	 
        	if(coordsOK)
        	{
        		// Three coordinates mark a trip report: the first sets the map position, and the
        		// second and third are the start and end points.
        		boolean isTripReport = (coords.size() == 3);
        		String tldText = null;
        		
        		try
        		{
        			// A message whose info text throws StringIndexOutOfBoundsException, or is
        			// null, gets no marker.
        			tldText = tsms.getTldInfoText(isTripReport);
        		}
        		catch(StringIndexOutOfBoundsException ex) { } //ignore index out of bound exceptions
        			
        		if(tldText != null)
        		{
        			Drawable marker;
        			
	        		if(isTripReport)
        			{
	        			// Trip text holds the start label before the first newline and the end
	        			// label after it.
	        			String startLabel = tldText.substring(0, tldText.indexOf('\n'));
	        			String endLabel = tldText.substring(tldText.indexOf('\n') + 1);
	        			
	            		_gmap.IncludeBubbleWhenEnsureVisible = false;
	            		_gmap.setZoom(10);
	            		_gmap.setScreenMessage(tsms.content);
	            		_gmap.setScreenMessageVisibility(false);
	            		
            			// Marker indexes are vehicleData.type+6 (start) and type+12 (end), as
            			// MessageView.MARKER_IDS holds them.
            			markerIndex = vehicleData.type+6;
            			marker = markers[markerIndex];
            			
            			_gmap.setCoordinate(coords.get(0));
            			_gmap.addMarker(coords.get(1), startLabel, marker, vehicleData.id, false);
            			// Only the start and end points are added to the average, not the first
            			// coordinate.
            			avgLatLng.setLng(avgLatLng.getLng() + coords.get(1).getLng());
        				avgLatLng.setLat(avgLatLng.getLat() + coords.get(1).getLat());
	            		
            			markerIndex = vehicleData.type+12;
            			marker = markers[markerIndex];
            			_gmap.addMarker(coords.get(2), endLabel, marker, vehicleData.id, false);
            			avgLatLng.setLng(avgLatLng.getLng() + coords.get(2).getLng());
        				avgLatLng.setLat(avgLatLng.getLat() + coords.get(2).getLat());
        				
            			_gmap.ensureMarkerVisible();
            			
            			// Both markers are counted, so the mean divides by the number of points
            			// that were summed.
            			counter += 2;
	        		}
	        		else
	        		{
	        			markerIndex = vehicleData.type;
						marker = markers[markerIndex];

	            		_gmap.IncludeBubbleWhenEnsureVisible = false;
	            		_gmap.setScreenMessage(tsms.content);
	            		_gmap.setScreenMessageVisibility(false);
	            		_gmap.setZoom(14);
	            		_gmap.addMarker(coords.get(0), tldText, marker, vehicleData.id, false);
	            		_gmap.setCoordinate(coords.get(0));
	            		counter++;
	            		
	            		avgLatLng.setLng(avgLatLng.getLng() + coords.get(0).getLng());
        				avgLatLng.setLat(avgLatLng.getLat() + coords.get(0).getLat());
	        		}
	        		_gmap.setScreenMessageVisibility(false);
        		}
        	}
        }

        // For example, two plain reports at latitudes 10 and 12 sum to 22, and with counter 2 the
        // centre latitude is 11.
        if(counter > 0)
        {
	        ArrayList <GMapCanvas.MapMarker> markerList = _gmap.getMarkers();
			
	        avgLatLng.setLat(avgLatLng.getLat() / counter);
			avgLatLng.setLng(avgLatLng.getLng() / counter);
			int bestZoom = _gmap.getZoom();
			
			boolean isBestZoom = false;
			
			_gmap.setCoordinate(avgLatLng);
			// Starts at the zoom the loop set last, which is 10 or 14, and lowers it one step at a
			// time until isLocationVisible holds for every marker or the zoom reaches 0.
			while (!isBestZoom && markerList.size() > 0 && markerList != null && bestZoom > 0)
			{
				isBestZoom = true;
				_gmap.setZoom(bestZoom);
				
				for (GMapCanvas.MapMarker mapMarker : markerList)
				{
					if (!isLocationVisible(mapMarker.Position)) 
					{
						isBestZoom = false;
					}
				}
				
				if (!isBestZoom)
				{
					bestZoom--;
				}
		    }
	
			_gmap.setCoordinate(avgLatLng);
			
	        // If no zoom above 0 shows every marker, zoom 1 is used instead.
	        if (bestZoom > 0)
	        {
	        	_gmap.setZoom(bestZoom);
	        	_gmap.setCenter(avgLatLng, bestZoom);
	        }
	        else
	        {
	        	_gmap.setZoom(1);
	        	_gmap.setCenter(avgLatLng, 1);
	        }
        }
        
        // Records the map as shown, so that showText or the next showMap can remove it.
        currentMapView = _gmap;
    }
    
    /**
     * Projects the point to screen pixels using the map's current centre and zoom, which showMap
     * sets before each call. The test uses the whole display size, and a point at x or y 0 counts
     * as not visible.
     */
    private boolean isLocationVisible(PointLatLng p) 
    {
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	GPoint pPoint = GPoint.Empty();
    	int height = dm.heightPixels;
    	int width = dm.widthPixels;

    	Log.i("Screen Width: ", String.valueOf(width)); 
    	Log.i("Screen Height: ", String.valueOf(height));  	

    	_gmap.getGmapServices().fromLatLangToLocal(pPoint, p);
    	return (pPoint.getX() > 0 && 
    			pPoint.getX() <= width &&
    			pPoint.getY() > 0 &&
    			pPoint.getY() <= height);
    }
    
    protected void onStop()
    {
    	LogLib.Instance().insertLog("ON STOP", getClass().getName());
    	// Stops the map services started in onResume.
    	_gmap.stopServices();
    	
    	super.onStop();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Only the first Back event, not key repeats, sends the unread count. The event is still
    	// passed on, so Back behaves as usual.
    	if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
    	{
    		// Update message tip on Vehicle List
    		VehicleList.updateVehicleData(this, vehicleData.id, null, getUnreadCount(), false);
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * No other map events are handled here; only tile loading drives any UI.
	 */
	public void OnCurrentPositionChanged(PointLatLng point) { }

	public void OnMapDrag() { }

	public void OnMapZoomChanged() { }

	public void OnMapTypeChanged(MapType type) { }

	public void OnNeedInvalidation() { }

	/**
	 * The progress bar is touched only inside runOnUiThread, so the update runs on the UI thread
	 * whichever thread calls this method.
	 */
	public void OnTileLoadStart(int numOfDownload, GPointList tileList) 
	{
		// Resetting first means a count of 0 or less leaves the bar hidden and makes
		// OnTileLoadComplete do nothing.
		_numOfDownload=0;
		_progressInc=0;

		if (numOfDownload>0)
		{
			this._numOfDownload=numOfDownload;

			if ((numOfDownload-1)>0)
			{
				// Progress uses the window progress range of 0 to 10000. With 5 tiles the step is
				// 10000 / 5 = 2000, and a single tile gets the full 10000.
				_progressInc=(Window.PROGRESS_END/numOfDownload);
			}
			else
			{
				_progressInc=Window.PROGRESS_END;
			}
			
			runOnUiThread(new Runnable() { 
		        
                @Override
                public void run() 
                {
                	setProgressBarVisibility(true);
                	setProgress(0);
                }
			});
		}		
	}

	public void OnTileLoadComplete(int currDownloaded, int numOfDownload, GPoint point, int zoom) 
	{
    	if (_numOfDownload>0)
    	{
    		// The value rises by _progressInc as the numOfDownload argument falls. For example,
    		// with 5 tiles, a step of 2000 and an argument of 3, it is 2000 * 2 = 4000. An
    		// argument of 0 hides the bar.
    		final int progressValue = _progressInc*(_numOfDownload-numOfDownload);
    		// Copied to a final local so that the Runnable can read it.
    		final int localNumOfDownload = numOfDownload;
    		
    		runOnUiThread(new Runnable() { 
    	        
                @Override
                public void run() 
                {
                	setProgress(progressValue);
                	
                	if (localNumOfDownload==0)
                	{
                		setProgressBarVisibility(false);
                	}
                }
    		});
    	}		
	}

	/**
	 * Handles the type spinner, whose listener is set in initMessageTypeSpinner.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Spinner positions map to the adapter's type filter; -1 shows all types
		switch(position)
		{
			case MESSAGE_TYPE_ALL_REPORTS: showItemsOfType(-1); break;
			case MESSAGE_TYPE_FIND: showItemsOfType(MESSAGE_TYPE_FIND); break;
			case MESSAGE_TYPE_NEAREST_LOCATION: showItemsOfType(MESSAGE_TYPE_NEAREST_LOCATION); break;
			case MESSAGE_TYPE_ALARM: showItemsOfType(MESSAGE_TYPE_ALARM); break;
			case MESSAGE_TYPE_TRIP: showItemsOfType(MESSAGE_TYPE_TRIP); break;
			case MESSAGE_TYPE_WITH_COORDINATE: showItemsOfType(MESSAGE_TYPE_WITH_COORDINATE); break;
			// The info entry passes DalsalixSmsMessage.TYPE_INFO rather than its spinner position,
			// while the other entries pass their position.
			case MESSAGE_TYPE_INFO: showItemsOfType(DalsalixSmsMessage.TYPE_INFO); break;
		}
		
		// Redraws the map under the new type filter without switching back to the list.
		if(_mapView)
		{
			mapsAllView(false);
		}
	}
	
	private void showItemsOfType(int typeFilter)
	{
		// Only the adapter's filter changes; messageData is left as it is.
		listAdapter.setTypeFilter(typeFilter);
		notifyDataSetChanged();
	}
	
	private void showItemsDateFilter(int dateFilter)
	{
		// Date filtering relies on DalsalixSmsMessage's date formatter, so it is initialised again
		// when it is null.
		if(DalsalixSmsMessage.GetDateFormatter() == null)
		{
			DalsalixSmsMessage.init(this);
		}
		listAdapter.setDateFilter(dateFilter);
		notifyDataSetChanged();	
	}

	public void onNothingSelected(AdapterView<?> parent) { }
}
