/*
 * Shows the stored vehicles as a list with one extra trailing row for adding a vehicle, and routes
 * taps, option items and long-press menus to settings, message, control, recovery and command
 * screens or to dialogs. The ordered vehicle ids live as one comma-separated string in a private
 * prefs file, beside per-vehicle keys for status text, unread count and an update flag.
 * updateListData rebuilds vehicleData from that string, and a prefs listener plus per-vehicle SMS
 * receivers refresh the rows while the activity is in front. onCreate shows an optional splash and
 * one-time notices, static helpers read and write the same keys with any Context, and static
 * fields carry the chosen row and dialog parameters from a menu pick to the dialog that is built
 * afterwards.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.m1move.sms.SmsReceivedListener;
import com.dalsalix.m1move.sms.SmsReceiver;
import com.dalsalix.m1move.sms.SmsSender;
import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.map.core.MapCacheHelper;
import com.dalsalix.util.LogLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VehicleList extends ListActivity implements OnSharedPreferenceChangeListener, SmsReceivedListener
{
    /*
     * Public variables
     */
    public static final String LIST_KEY = "vehicle_list";
	/**
	 * LIST_PREFS names the private prefs file that holds the comma-separated id list under
	 * LIST_KEY, such as "1,4,5", together with each vehicle's status_, unreadCount and
	 * updateSinceLastVisit keys.
	 */
	public static final String LIST_PREFS = "vehicle_list";
	/**
	 * Prefix of each vehicle's own prefs file, so vehicle "4" uses VEHICLE_PREFS + "4".
	 */
	public static final String VEHICLE_PREFS = "vehicle_settings_";
	
	// request codes
	static final int REQ_APP_SETTINGS = 0;
	static final int REQ_VEHICLE_SETTINGS = 1;
	static final int REQ_RECOVERY_MODE = 2;

	/*
	 * Private variables
	 */
	private Dialog                       _splashScreen;
	/**
	 * Splash time in milliseconds; onCreate raises it to 5000 when the default sample vehicle has
	 * not been added yet.
	 */
	private int                          _splashDelay = 2000;
	
	
	// dialogs
	static final int DIALOG_DELVEHICLE_ID = 0;
	static final int DIALOG_SENDCOMMAND_ID = 1;
	static final int DIALOG_ABOUT_ID = 2;
	static final int DIALOG_SAMPLE_LIST_ID = 3;
	static final int DIALOG_REREGISTER = 4;
	static final int DIALOG_CONFIRM_LANGUAGE_CHANGE = 5;
	static final int DIALOG_RECOVERY_MODE_SAMPLES = 6;
	static final int DIALOG_KITKAT_NOTIF = 7;
	static final int DIALOG_JELLYBEAN_NOTIF = 8;
	
	/**
	 * Bundle keys that carry the two notice flags across recreation.
	 */
	static final String STATE_IS_KITKAT_NOTIF_SHOWN = "IsKitKatNotifShown";
	static final String STATE_IS_JELLYBEAN_NOTIF_SHOWN = "IsJellyBeanNotifShown";
	
	/**
	 * True from when a notice dialog is built until OK or Back closes it; onCreate skips
	 * showDialog while it comes back as true, because the activity restores its managed dialog by
	 * itself.
	 */
	private boolean _isKitKatNotifShown = false;
	private boolean _isJellyBeanNotifShown = false;

	
	/**
	 * Rows in id-list order; a position equal to its size is the extra add-vehicle row.
	 */
	ArrayList<VehicleListData> vehicleData = new ArrayList<VehicleListData>();
	/**
	 * Receivers registered by registerSmsEvent, keyed by vehicle id, so unRegisterSmsEvent can
	 * find them; smsReceived uses the keys as the set of watched vehicles.
	 */
	Hashtable<String, BroadcastReceiver> _receiverTable = new Hashtable<String, BroadcastReceiver>();
	
	/**
	 * Position in vehicleData of the vehicle a context menu acted on; being static it is shared by
	 * every instance and is read later by onCreateDialog and by the delete confirmation.
	 */
	private static int dialogArg;
	/**
	 * Static parameter lists filled by the dialog builders: send command holds context then phone,
	 * and reregister holds context, name, id and phone at indexes 0 to 3.
	 */
	private static ArrayList<Object> _sendCommandParamStack = new ArrayList<Object>();
	private static ArrayList<Object> _reregisterParamStack = new ArrayList<Object>();
	/*
	 * Overrides
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DalsalixSmsMessage.init(this);
		boolean splashScreenShown = false;
		
		// Restore the notice flags so that a recreated activity does not call showDialog for a
		// notice that is already on screen.
		if(savedInstanceState != null){
			_isKitKatNotifShown = savedInstanceState.getBoolean(STATE_IS_KITKAT_NOTIF_SHOWN);
			_isJellyBeanNotifShown = savedInstanceState.getBoolean(STATE_IS_JELLYBEAN_NOTIF_SHOWN);
		}
		
		// Non-null only after a configuration change, where it tells whether the previous instance
		// had the splash up.
		SplashScreenStateSaver data = (SplashScreenStateSaver)getLastNonConfigurationInstance();

		// This check runs before the default sample is added below, so only a run where that
		// sample is still missing gets the longer splash.
		if(!SampleVehicle.isDefaultSampleAdded(this)){
			_splashDelay = 5000;			
		}
		
		// After a configuration change the splash returns only if it was showing and the setting
		// still allows it; on a fresh start the setting alone decides.
		if (data != null){
			if(data.showSplashScreen && AppSettings.getShowSplashScreen(this)){
				try{ 
					showDialogSplashScreen();
					splashScreenShown = true;
				}catch(NotFoundException ex){
					// A missing resource only skips the splash and leaves splashScreenShown false.
					ex.printStackTrace();
				}  
		    }
		
		}else if(AppSettings.getShowSplashScreen(this)){
			try{ 
				showDialogSplashScreen();
				splashScreenShown = true;
			}catch(NotFoundException ex){
				ex.printStackTrace();
			}
		}

		if(!SampleVehicle.isDefaultSampleAdded(this)){
			SampleVehicle.addDefaultSampleVehicle(this);
		}
		// Rows are built first so that the startup tip pass below sees every vehicle id.
		updateListData();

		for(VehicleListData v: vehicleData){
			// Refreshes each vehicle's status text and unread count from its stored messages
			// without touching its updateSinceLastVisit flag.
			updateVehicleListMessageTipStartup(this, v.id);
		}
		
		setListAdapter( new VehicleListAdapter(this));
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

		// Loads the XML defaults into the app_settings file; passing false applies them only if
		// that has not been done before.
		PreferenceManager.setDefaultValues(this, "app_settings", MODE_PRIVATE, R.xml.app_settings, false);

		
		// Hands this activity to SmsReceiver; onDestroy removes it again.
		SmsReceiver.addPopupContext(this);
		
		// At most one start dialog appears: the 4.1 to 4.3 notice, otherwise the 4.4-and-later
		// notice, otherwise the about dialog. Each notice keeps coming back until its OK stores
		// the matching app setting.
		if (displayMoveInboxNotifJellyBean() && !AppSettings.hasNotifJellybeanShown(this)){
			if(!_isJellyBeanNotifShown)
				showDialog(DIALOG_JELLYBEAN_NOTIF);
		}
		else if (displayMoveInboxNotifKitKat() && !AppSettings.hasNotifKitKatShown(this)){
			if(!_isKitKatNotifShown)
				showDialog(DIALOG_KITKAT_NOTIF);
		}
		else{			
			 
			// Handle shortcuts.
	    	if (AppSettings.doShowAbout(this)){
	    		// The about path also installs the launcher shortcut, and it closes the splash
	    		// first so that the two dialogs do not stack.
	    		installShortcutForFirst(this);
	    		if(splashScreenShown){
	    			dismissDialogSplashScreen();
	    		}
	    		showDialog(DIALOG_ABOUT_ID);
	    	}
		}
		
		// Clears every notification this app has posted, each time the list is created.
		NotificationManager notificationManager = (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();	
	}
	
	@Override
	protected void onResume()
	{
	    // listen to list prefs
		SharedPreferences prefs = getSharedPreferences( LIST_PREFS, MODE_PRIVATE);
	    // The listener stays registered from here until onStop, so prefs changes made between
	    // onPause and onStop still refresh the rows.
	    prefs.registerOnSharedPreferenceChangeListener(this);

		// Rows are reloaded each time the list comes to the front, so that changes to the id list
		// and status keys made while away appear.
		updateListData();

		notifyDataSetChanged();
		// Receivers are made for the rows just loaded, so a vehicle added while away is watched as
		// well.
		registerSmsEvent();
		
		Log.i(getClass().getName(), "ON RESUME");
		super.onResume();
	}
	

	@Override
	protected void onPause()
	{
		// Receivers are dropped on every pause; onStop and onDestroy call the same method again,
		// which then finds an empty table.
		unRegisterSmsEvent();
		Log.i(getClass().getName(), "ON PAUSE");
		super.onPause();
	}
	@Override
	protected void onStop()
	{
	    // unregister preference listeners
	    SharedPreferences prefs = getSharedPreferences( LIST_PREFS, MODE_PRIVATE);
	    prefs.unregisterOnSharedPreferenceChangeListener(this);
		Log.i(getClass().getName(), "ON STOP");
		unRegisterSmsEvent();
		super.onStop();
	}
	
	
	@Override
	protected void onDestroy()
	{
		unRegisterSmsEvent();
		SmsReceiver.removePopupContext(this);
		super.onDestroy();
	}
	
	/**
	 * True for the trailing add-vehicle row; with three vehicles that is position 3.
	 */
	boolean isAddVehicle(int position)
	{
	    return position == vehicleData.size();
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		outState.putBoolean(STATE_IS_KITKAT_NOTIF_SHOWN, _isKitKatNotifShown);
		outState.putBoolean(STATE_IS_JELLYBEAN_NOTIF_SHOWN, _isJellyBeanNotifShown);
	    super.onSaveInstanceState(outState);
	}
        
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id)
	{
	    if (isAddVehicle(position))
	    {
	        // The new id is written to the list before its settings screen opens, and a
	        // RESULT_CANCELED return removes it again in onActivityResult.
	        String vehId = getNextVehicleId();
        	addNewId(vehId);

            Intent intent = new Intent("com.dalsalix.m1move.vehicle_add")                
                .setClass( this, VehicleSettings.class).putExtra("id", vehId);

            startActivityForResult(intent, REQ_VEHICLE_SETTINGS);
	    }
        else
        {
            // An existing vehicle opens its message list.
            startActivity( vehicleData.get(position).createIntent(this, MessageList.class));
        }
	}
	
	private void notifyDataSetChanged()
	{
		((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 
	}
	
	
	/*
     * Menu stuff
     */
    @Override
	public boolean onCreateOptionsMenu( Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.vehicle_list_menu, menu);
		
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item)
	{
	
		switch (item.getItemId())
		{
    		case R.id.application_settings:
    		    startActivityForResult( new Intent().setClass( this, AppSettings.class), REQ_APP_SETTINGS);
    			break;
    			
    		case R.id.add_sample_vehicle:
       		 	showDialog(DIALOG_SAMPLE_LIST_ID);
    		    break;
    		
    		case R.id.recovery_mode_samples:
    		    showDialog(DIALOG_RECOVERY_MODE_SAMPLES);
    		    break;
    		
    		case R.id.about:
    			showDialog(DIALOG_ABOUT_ID);
    			break;
    		
    		case R.id.live_tracking:
    			Intent i = new Intent().setClass(this, LiveTracking.class);
    			startActivity(i);
    			break;
    		
    		case R.id.summary_report:
    			Intent summary_report = new Intent().setClass(this, ReportView.class);
    			startActivity(summary_report);
    			break;
    			
    		default:
    			// Items not handled here go to the base class, and its result is returned instead
    			// of true.
    			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
	    switch (requestCode)
	    {
	        case REQ_VEHICLE_SETTINGS:
	            // A cancelled settings screen discards the whole vehicle, and the vehicle id is
	            // read from the action of the returned intent. The context menu edit uses the same
	            // request code, so a cancelled edit also reaches this removal.
	            if (resultCode == RESULT_CANCELED)
	            {
	            	String vehicleId = data.getAction();
	            	removeId(vehicleId);
	            }
	            break;
	            
	        default:
	    }
	}
	
	/*
     * Context menu stuff
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu( menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // The add-vehicle row gets no menu.
        if (!isAddVehicle(info.position))
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate( R.menu.vehicle_list_popup_menu, menu);      
            menu.setHeaderTitle( vehicleData.get(info.position).name);
            
            // Recovery-mode sample entries keep only the menu items that are not disabled here.
            if(vehicleData.get(info.position).isRecModeSample){
                menu.findItem(R.id.find).setEnabled(false);
                menu.findItem(R.id.findnearest).setEnabled(false);
        		menu.findItem(R.id.sendcommand).setEnabled(false);
        		menu.findItem(R.id.controlcenter).setEnabled(false);
        		menu.findItem(R.id.vehicleset).setEnabled(false);
        		menu.findItem(R.id.reregister).setEnabled(false);
        		
        	}
        }
    }
    
    @Override
    public boolean onContextItemSelected( MenuItem item)
    {
    	AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean ret = true;
        
        // DirectSmsCommands gets the first try at every item, with the vehicle's phone number;
        // when it handles the item the switch is skipped and true is returned.
        if (DirectSmsCommands.handleCommand(item.getItemId(), vehicleData.get(info.position).number, this)){
        }
        else{
	        switch (item.getItemId()){
	        case R.id.sendcommand:
        	    // removeDialog before showDialog makes onCreateDialog run again with the new
        	    // dialogArg; without it the dialog cached for an earlier vehicle would be shown
        	    // again.
        	    dialogArg = info.position;
        	    try { removeDialog(DIALOG_SENDCOMMAND_ID); } catch(Exception e){ LogLib.Instance().insertLog(e, getClass().getName());}
        	    showDialog(DIALOG_SENDCOMMAND_ID);
        	    break;
	            
	        case R.id.controlcenter:
	            startActivity( vehicleData.get(info.position).createIntent(this, VehicleControlCenter.class));
	            break;
	        
	        case R.id.vehicleset:
        	    startActivityForResult(
        	    		vehicleData.get( info.position).createIntent(this, VehicleSettings.class). putExtra( "phoneNumber", vehicleData.get( info.position).number),
        	    		REQ_VEHICLE_SETTINGS);
        	    break;
	        
	        case R.id.reregister:
        	    dialogArg = info.position;

        	    try { removeDialog(DIALOG_REREGISTER); } catch(Exception e){ LogLib.Instance().insertLog(e, getClass().getName());}
	        	showDialog(DIALOG_REREGISTER);
           	    break;
	        	
	        case R.id.recoverymode:
                dialogArg = info.position;
                VehicleListData vld = vehicleData.get(dialogArg);
                
                // Recovery mode receives the vehicle id as an extra on top of the row intent, and
                // the base class result is returned.
                Intent intent = vld.createIntent(this, RecoveryMode.class).putExtra("id", vld.id );
                startActivityForResult(intent, REQ_RECOVERY_MODE);
                ret = super.onContextItemSelected( item);
                break;
            
	        case R.id.delvehicle:
        	    // The dialog is rebuilt each time so that its message names the vehicle at this
        	    // position.
        	    dialogArg = info.position;
        	    try { removeDialog(DIALOG_DELVEHICLE_ID); } catch(Exception e){ LogLib.Instance().insertLog(e, getClass().getName());}
        	    showDialog(DIALOG_DELVEHICLE_ID);
        	    break;
	            
	        default:
	            ret = super.onContextItemSelected( item);
	        }
	    
        }
        return ret;
	}
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// One builder per call; each case fills it and then reaches the shared create at the end.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        switch (id) {
  
        case DIALOG_RECOVERY_MODE_SAMPLES:
            // The tapped index picks the same name back out of the array to add that sample.
            final  String[] recCountryNames = SampleVehicle.getRecoverySampleVehicleList(this, true);
            
            builder.setTitle(R.string.add_sample_vehicle)
                    .setItems(recCountryNames, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                    	   SampleVehicle.addRecoverySampleVehicleFromList(VehicleList.this, recCountryNames[which]);
                       }
                    })
                    .setNegativeButton(R.string.gtn_dalsalix_cba_back, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                }
            });
            
            break;
            
        case DIALOG_SAMPLE_LIST_ID:
        	final  String[] countryNames = SampleVehicle.getSampleVehicleList(this, true);
        	
        	builder.setTitle(R.string.add_sample_vehicle)
            .setItems(countryNames, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int which) {
        		   SampleVehicle.addSampleVehicleFromList(VehicleList.this, countryNames[which]);
        	   }
        	})
        	.setNegativeButton(R.string.gtn_dalsalix_cba_back, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        	 dialog.cancel();
        	}
        });
        	
        	break;
        case DIALOG_ABOUT_ID:
            LayoutInflater inflater = getLayoutInflater();
            // Shows the same version text as the splash, built from resources.
            View layout = inflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.id.layout_root));
            TextView text = (TextView) layout.findViewById(R.id.text);
            String versionText = getString(R.string.qtn_dalsalix_version_info_title); 
            versionText += ": " + getString(R.string.version);
            versionText += "\n\u00A9 Example Corp 2018";
            text.setText(versionText);
            builder.setView(layout)
                    .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                }
            })
            .setTitle(R.string.gtn_dalsalix_app_navitxt);
        	break;
        	
        case DIALOG_DELVEHICLE_ID:
	            
            // The message names the vehicle at dialogArg as it was when the dialog was built.
            String msg = getString(R.string.qtn_dalsalix_settingitem_vehicle) + ": " + vehicleData.get(dialogArg).name;
		    
  		    builder.setTitle( R.string.qtn_dalsalix_vehicle_delete_query)
		                    .setMessage( msg)
		                    .setPositiveButton( R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener()
		               {
		                    public void onClick( DialogInterface dialog, int id)
		                    {
		                        // dialogArg is read when Yes is pressed, not when the dialog was
		                        // built. The list is rebuilt before the receivers, so none stays
		                        // for the deleted id.
		                        removeId(vehicleData.get(dialogArg).id);
		                        updateListData();
		                        notifyDataSetChanged();
		                        reRegisterSmsEvent();
		                    }
		               })
		               .setNegativeButton( R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener()
		               {
		                   public void onClick( DialogInterface dialog, int id)
		                   {
		                       dialog.cancel();
		                   }
		               });
            break;
         
        case DIALOG_SENDCOMMAND_ID:
            // Built for the phone number of the vehicle at dialogArg.
            doSendCommandDialog(this, builder, vehicleData.get(dialogArg).number);

            break;
            
        case DIALOG_KITKAT_NOTIF:       	
        	builder.setTitle(R.string.str_dalsalix_kitkat_notif_title)
            .setMessage(R.string.str_dalsalix_kitkat_notif_text)
            .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
           	    public void onClick(DialogInterface dialog, int id) { 	
           	    	// Remember in the app settings that the notice was shown and dismiss the dialog
           	    	AppSettings.setNotifKitKatShown(getApplicationContext(), true);
           	    	_isKitKatNotifShown = false;
           	    	dialog.dismiss();
           	    }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back is always consumed, so it cannot close the notice past this handler; it
					// dismisses only while the flag is set. Unlike OK it does not store the app
					// setting, so the notice returns on a later start.
					if (keyCode == KeyEvent.KEYCODE_BACK){
						if(_isKitKatNotifShown){
							_isKitKatNotifShown = false;
							dialog.dismiss();
						}
						return true;
					}
					
					return false;
				}
			});
        	// Set when the dialog is built, not when it is shown; onSaveInstanceState keeps it
        	// across recreation.
        	_isKitKatNotifShown = true;
        	break;
        	
        case DIALOG_JELLYBEAN_NOTIF:       	
        	builder.setTitle(R.string.str_dalsalix_jellybean_notif_title)
            .setMessage(R.string.str_dalsalix_jellybean_notif_text)
            .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
           	    public void onClick(DialogInterface dialog, int id) { 	
           	    	// Remember in the app settings that the notice was shown and dismiss the dialog
           	    	AppSettings.setNotifJellyBeanShown(getApplicationContext(), true);
           	    	_isJellyBeanNotifShown = false;
           	    	dialog.dismiss();
           	    }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
					
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Same Back handling as the 4.4 notice.
					if (keyCode == KeyEvent.KEYCODE_BACK){
						if(_isJellyBeanNotifShown){
							_isJellyBeanNotifShown = false;
							dialog.dismiss();
						}
						return true;
					}
					
					return false;
				}
			});
        	_isJellyBeanNotifShown = true;
        	break;
        	
        case DIALOG_REREGISTER:
        	System.out.println("DIALOG_REREGISTER dialogArg: " + dialogArg);
        	// The row at dialogArg supplies the title name, the id for the mode lookups and the
        	// phone for sending.
        	VehicleListData vld = vehicleData.get(dialogArg);
        	doReregisterDialog(this, builder, vld.name, vld.id, vld.number );

            break;
        
        case DIALOG_CONFIRM_LANGUAGE_CHANGE:
        	 return builder.create();
            
      
        }
        
        return builder.create();
    }

    @Override
    public Object onRetainNonConfigurationInstance(){
    	// Closes a visible splash before the old instance goes away and tells the next onCreate to
    	// show it again.
    	SplashScreenStateSaver data = new SplashScreenStateSaver();
        
        if (_splashScreen != null){
        	data.showSplashScreen = true;
        	dismissDialogSplashScreen();
        }
        return data;
    }
    
    public void showDialogSplashScreen(){
		_splashScreen = new Dialog(this);
		_splashScreen.setContentView(R.layout.about_dialog);
		// Not cancelable, so only the timer or dismissDialogSplashScreen closes it.
		_splashScreen.setCancelable(false);
		TextView text = (TextView) _splashScreen.findViewById(R.id.text);
        String versionText = getString(R.string.qtn_dalsalix_version_info_title); 
        versionText += ": " + getString(R.string.version);
        versionText += "\n\u00A9 Example Corp 2018";
        text.setText(versionText);
        _splashScreen.show();
        // The task fires once after _splashDelay milliseconds; if the splash is already closed by
        // then, the null check in dismissDialogSplashScreen makes it do nothing.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
          @Override
          public void run()
          {
            dismissDialogSplashScreen();
          }
        }, _splashDelay);
    }
    
    public void dismissDialogSplashScreen(){
    	// Repeated calls do nothing once the field is null.
    	if(_splashScreen != null){
    		_splashScreen.dismiss();
    		_splashScreen = null;
    	}
    }
    
    
    
    
	/**
	 * Fills builder with a one-line text field; OK sends the typed text as one SMS to vehiclePhone
	 * through SmsSender. Being static, it lets any Context build this dialog.
	 */
	public static void doSendCommandDialog(Context context, AlertDialog.Builder builder, String vehiclePhone){
	    final EditText messageEdit = new EditText(context);
	    boolean paramExists = true;
	    String stackVehiclePhone = null;
	    Context stackContext = null;
	    
	    // drop parameters left over from a dialog that was closed without a button
	    _sendCommandParamStack.clear();
	    _sendCommandParamStack.add(context);
	    _sendCommandParamStack.add(vehiclePhone);
	    
	    try {
	    	stackVehiclePhone = (String) _sendCommandParamStack.get(1);
	    	stackContext = (Context)_sendCommandParamStack.get( 0);
	    }
	    catch (IndexOutOfBoundsException e) {
	      paramExists = false;
	    }
	    // Final copies let the click handlers use this call's phone and context even after the
	    // static list has been cleared.
	    final String fStackVehiclePhone = stackVehiclePhone;
	    final Context fStackContext = stackContext;
	    
	    if(paramExists){
		    messageEdit.setHint(R.string.qtn_dalsalix_sendcommand_prompt);
		    // Keeps the typed command on a single visual line.
		    messageEdit.setTransformationMethod(new SingleLineTransformationMethod());
	
		    
		    builder.setTitle(R.string.qtn_dalsalix_menu_sendcommand)
			    .setView(messageEdit)
			    .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
			    	public void onClick( DialogInterface dialog, int id) {
					    SmsSender.sendMessage( messageEdit.getText().toString(), fStackVehiclePhone, fStackContext);
					    _sendCommandParamStack.clear();
					    messageEdit.setText("");
			    	}
			    })
			    .setNegativeButton( R.string.gtn_dalsalix_cba_back, new DialogInterface.OnClickListener() {
			    	public void onClick( DialogInterface dialog, int id) {
			    		_sendCommandParamStack.clear();
					    dialog.cancel();
		            }
			    });
	    }
	    else{
			builder.setMessage("Please check vehicle settings.")
			.setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
		        public void onClick( DialogInterface dialog, int id) {
		        	_sendCommandParamStack.clear();
				    dialog.cancel();
		        }
			});

		    
	    }
	}
	
	/**
	 * Builds a dialog that asks for the owner password; OK sends a fixed sequence of five setup
	 * SMS to the vehicle phone, taking the sleep and alternate-language modes from the vehicle's
	 * prefs.
	 */
	public static void doReregisterDialog(Context context, AlertDialog.Builder builder, String vehicleName, String vehicleID, String vehiclePhone){
	    final EditText ownerPasswordEdit = new EditText(context);
	    boolean paramsExist = true;
	    // drop parameters left over from a dialog that was closed without a button
	    _reregisterParamStack.clear();
	    _reregisterParamStack.add(context);
	    _reregisterParamStack.add(vehicleName);
	    _reregisterParamStack.add(vehicleID);
	    _reregisterParamStack.add(vehiclePhone);
	    
	    try {
	    	Context contextCheck = (Context) _reregisterParamStack.get( 0);
	    	String idCheck = (String) _reregisterParamStack.get( 2);
	    }
	    catch (IndexOutOfBoundsException e) {
	      paramsExist = false;
	    }
	    
	    if(paramsExist){
	    	// Context and id are copied now, but the phone and context used for sending are read
	    	// from the static list again at click time, so they come from the most recent call.
	    	final Context stackContext = (Context) _reregisterParamStack.get( 0);
	    	final String stackVehicleID = (String) _reregisterParamStack.get(2);
	    		    
			ownerPasswordEdit.setHint(R.string.str_owner_password);
			ownerPasswordEdit.setTransformationMethod(new SingleLineTransformationMethod());
	
			    
			builder.setTitle(context.getString(R.string.str_reregister) + ": " + vehicleName)
			.setView(ownerPasswordEdit)
			.setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id) {
					 ArrayList<String> smses = new ArrayList<String>();
					 boolean isSleepMode = getVehicleSleepMode(stackContext, stackVehicleID);
					 boolean isAltLangMode = getVehicleAltLanguageMode(stackContext, stackVehicleID);
					 
					 String password = ownerPasswordEdit.getText().toString();
					 // An empty field falls back to a fixed default password.
					 if (password.length() < 1){
						 password = "0000";
					 }
					 // With sleep on and alternate language off the messages are OWNER,<password>,
					 // COORD,ON, COORD,DEC, SET,SLEEP,1 and LANGUAGE,OFF, in this order.
					 smses.add("OWNER," + password);
					 smses.add("COORD,ON");
					 smses.add("COORD,DEC");
					 smses.add("SET,SLEEP," + ((isSleepMode)? "1" : "0"));
					 smses.add("LANGUAGE," + ((isAltLangMode)? "ON" : "OFF"));
					 
 					 // If the static list was cleared in between, the IndexOutOfBoundsException
 					 // skips the send and the dialog still closes.
 					 try{
						 SmsSender.sendMessages(smses, (String) _reregisterParamStack.get( 3), (Context) _reregisterParamStack.get( 0)); 
						 _reregisterParamStack.clear();
 					 }
 					 catch (IndexOutOfBoundsException ex){
 						 ex.printStackTrace();
 					 }
					  
					 ownerPasswordEdit.setText("");
					 dialog.dismiss();
				}
			})
			.setNegativeButton( R.string.gtn_dalsalix_cba_back, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id) {
					 _reregisterParamStack.clear();
					 dialog.cancel();
			    }
			});
	    }
	    else{
			builder.setMessage("Cannot re-register. Please check vehicle settings")
			.setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
		        public void onClick( DialogInterface dialog, int id) {
		        	_reregisterParamStack.clear();
				    dialog.cancel();
		        }
			});

		    
	    }
	}
		    
   
	/**
	 * Returns one more than the largest numeric id, skipping ids that do not parse; ids 1, 4 and 5
	 * give "6", and an empty list gives "1".
	 */
	protected String getNextVehicleId()
	{
		int maxId = 0;
		
		for ( VehicleListData v : vehicleData)
		{
			try
			{ 
				maxId = Math.max( Integer.parseInt( v.id), maxId);
			}
			catch( Exception e){
				e.printStackTrace();
			}
		}
		
		return "" + (maxId+1);
	}
	
	/**
	 * Appends id to the comma list: "" plus "6" gives "6", and "1,4" plus "6" gives "1,4,6". An id
	 * already in the list is not checked for.
	 */
	protected void addNewId( String id)
	{
		String idList;
		
		SharedPreferences prefs = getSharedPreferences( LIST_PREFS, MODE_PRIVATE);
		idList = prefs.getString( LIST_KEY, "");
				
		if( idList.equals( ""))
		{
			idList = id;
		}
		else
		{
			idList = idList + "," + id;
		}
		
		SharedPreferences.Editor edit = prefs.edit();
        edit.putString( LIST_KEY, idList);
        edit.commit();
	}
	
	/**
	 * Deletes everything kept for one vehicle: its entry in the comma list, its status keys, its
	 * per-vehicle and control centre prefs files, its stored messages and its refuel history. Only
	 * the first matching id is dropped, for example "1,4,5" minus "4" gives "1,5".
	 */
	private void removeId( String vehId) 
	{
		SharedPreferences prefs = getSharedPreferences( LIST_PREFS, MODE_PRIVATE);
        // Splitting an empty stored string yields one empty element, not an empty list.
        ArrayList<String> ids = new ArrayList<String>( Arrays.asList( prefs.getString( LIST_KEY, "").split(",")));
        
        ids.remove( vehId);
        
        String idList = "";
        
        for( String id: ids)
        {
        	idList += id + ",";
        }

        // Drops the trailing comma; a list that was empty rebuilds as "," and ends as "".
        if( idList.length() > 0)
        {
        	idList = idList.substring( 0, idList.length() - 1);
        }
        
        prefs.edit().putString( LIST_KEY, idList).commit();
        // This write fires onSharedPreferenceChanged only when updateSinceLastVisit was not
        // already false, so callers rebuild vehicleData themselves.
        VehicleList.updateVehicleData(this, vehId, "", 0, false);
        // The remaining steps clear what is stored outside the list file: both per-vehicle prefs
        // files, then the message store and the refuel table.
        getSharedPreferences( VEHICLE_PREFS + vehId, MODE_PRIVATE).edit().clear().commit();
        getSharedPreferences( VehicleControlCenter.PREF_NAME + vehId, MODE_PRIVATE).edit().clear().commit();
        SmsStorageHelper.Instance().deleteAll(vehId);
        FuelHistoryDatabaseHelper dbHelper = new FuelHistoryDatabaseHelper(this);
        dbHelper.deleteHistoryForVehicle(vehId);
        dbHelper.close();
	}

	private void updateListData()
	{
	    // A NumberFormatException from a row is logged; rows built before it stay in vehicleData
	    // and the later ids stay missing until the next rebuild.
	    try {
	    	updateListData( this, vehicleData);
	    } catch(NumberFormatException ex){
	    	ex.printStackTrace();
	    }
	}
	
	/**
	 * Clears vehicleData and refills it in id-list order, one VehicleListData per id, each built
	 * from the list prefs.
	 */
	public static void updateListData( Context context, ArrayList<VehicleListData> vehicleData)
	{
	    SharedPreferences listPrefs = context.getSharedPreferences( LIST_PREFS, MODE_PRIVATE);
	    String idList = listPrefs.getString( LIST_KEY, "");
	    
	    vehicleData.clear();
	    
	    // The length check matters because "".split(",") returns one empty id, which would add a
	    // blank row.
	    if( idList.length() > 0)
	    {
    		String[] ids = idList.split(",");

    		for( String id: ids)
    		{
    		    vehicleData.add( new VehicleListData( context, listPrefs, id));
    		}
	    }
	}
	
	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key)
	{
        System.out.println("ShardPrefChange > key: " + key);
		// Only the update flags start a rebuild; status and count keys written in the same commit
		// are already stored when that rebuild reads them.
		if( key.startsWith("updateSinceLastVisit")){
            updateListData();
            notifyDataSetChanged();
		}
	}
	
	@Override
	public void smsReceived(String vehicleID, long newSmsId){
		// Reacts only for vehicles with a registered receiver, which holds from onResume until the
		// next unRegisterSmsEvent.
		if(_receiverTable.containsKey(vehicleID)){
			updateVehicleListMessageTip(this, vehicleID);
		}
	}
	
	/**
	 * Writes a vehicle's row keys in one commit, and a null newStatus keeps the old status text.
	 * removeId calls it with an empty status, count 0 and flag false.
	 */
	public static void updateVehicleData( Context context, String vehicleId, String newStatus, long unreadCount, boolean updateSinceLastVisit)
	{
		if (context != null){
			SharedPreferences prefs = context.getSharedPreferences( LIST_PREFS, MODE_PRIVATE);
			if (prefs != null){
				SharedPreferences.Editor edit = prefs.edit();
				if(edit != null){
					if(newStatus != null)
						edit.putString( "status_" + vehicleId, newStatus);
					
					edit.putLong("unreadCount" + vehicleId, unreadCount);
					edit.putBoolean("updateSinceLastVisit" + vehicleId, updateSinceLastVisit);
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * Makes one receiver per vehicle, each from SmsReceiver for that id, all listening for the
	 * same action.
	 */
	public void registerSmsEvent(){
		int count = vehicleData.size();
		for(int counter = 0; counter < count; counter++){
			VehicleListData vld = vehicleData.get(counter);
			if (vld != null){
				BroadcastReceiver recv = SmsReceiver.getSmsReceiver(vld.id, this);
				try{
					registerReceiver(recv, new IntentFilter("com.dalsalix.m1move.sms.SMS_RECEIVE"));
					// Stored only when registration succeeded, so unRegisterSmsEvent tries only
					// receivers that were registered.
					_receiverTable.put(vld.id, recv);
				}catch(Exception ex){
					LogLib.Instance().insertLog(ex, this.getClass().getName());
				}
			}
		}
	}
	
	public void unRegisterSmsEvent(){
		Enumeration<BroadcastReceiver> iterator = _receiverTable.elements();
		int counter=0;
		while(iterator.hasMoreElements()){
			BroadcastReceiver recv = iterator.nextElement();
			counter++;
			// A failed unregister is logged and the loop goes on; the table is cleared in any
			// case.
			try{unregisterReceiver(recv);}catch(Exception ex){LogLib.Instance().insertLog(ex, this.getClass().getName());}
		}
		_receiverTable.clear();
		// The count is of attempts, not of successful unregisters.
		LogLib.Instance().insertLog("=== Unregister " + counter + " receiver ===", this.getClass().getName());
	}
	
	public void reRegisterSmsEvent(){
		unRegisterSmsEvent();
		
		try {
			// Blocks the calling thread for 500 ms between unregistering and registering again.
			Thread.sleep(500);
		} catch (Exception e) {
			LogLib.Instance().insertLog(e, this.getClass().getName());
		}
		
		registerSmsEvent();
	}
	
	
	/**
	 * Derives a vehicle's row from its stored messages. With unread messages it stores the top
	 * unread text and the unread count, otherwise the top read text and count 0; both branches set
	 * the flag false. A vehicle with no messages ends with empty status, count 0 and flag true.
	 */
	public static void updateVehicleListMessageTip(Context context, String vehicleID){
		SharedPreferences listPrefs = context.getSharedPreferences( LIST_PREFS, MODE_PRIVATE);
		long msgCount = SmsStorageHelper.Instance().getMsgCount(vehicleID);
		long unreadCount = SmsStorageHelper.Instance().getUnreadCount(vehicleID);

		String contentText;
		// Ten stored messages with three unread give the top unread text, count 3 and flag false.
		if(unreadCount> 0)
		{			
			DalsalixSmsMessage unreadMessage = SmsStorageHelper.Instance().getTopUnreaded(vehicleID);
			if(unreadMessage != null)
			{
				contentText = unreadMessage.content;
				SharedPreferences.Editor ed = listPrefs.edit();
				ed.putString("status_" + vehicleID, contentText);
				ed.putLong("unreadCount" + vehicleID, unreadCount);
				ed.putBoolean("updateSinceLastVisit" + vehicleID, false);
				ed.commit();
			} 
		}
		else
		{
			DalsalixSmsMessage readMessage = SmsStorageHelper.Instance().getTopReaded(vehicleID);
			if(readMessage != null)
			{
				contentText = readMessage.content;
				SharedPreferences.Editor ed = listPrefs.edit();
				ed.putString("status_" + vehicleID, contentText);
				ed.putLong("unreadCount" + vehicleID, 0);
				ed.putBoolean("updateSinceLastVisit" + vehicleID, false);
				ed.commit();
			} 
		}
		
		// Written last so that it wins, which leaves an empty, flagged row whenever the store
		// holds no messages.
		if(msgCount == 0){
			SharedPreferences.Editor ed = listPrefs.edit();
			ed.putString("status_" + vehicleID, "");
			ed.putLong("unreadCount" + vehicleID, 0);
			ed.putBoolean("updateSinceLastVisit" + vehicleID, true);
			ed.commit();
		}
	}
	
	/**
	 * Same derivation as updateVehicleListMessageTip, but it opens the message store and map cache
	 * if they are closed, and it never writes updateSinceLastVisit, so onSharedPreferenceChanged
	 * does not react to it.
	 */
	public void updateVehicleListMessageTipStartup(Context context, String vehicleID){
		SharedPreferences listPrefs = context.getSharedPreferences( LIST_PREFS, MODE_PRIVATE);

		// Opened here because the counts below read from the message store.
		if (!SmsStorageHelper.Instance().isOpen()){
			SmsStorageHelper.Instance().open();
		}
		
		if (!MapCacheHelper.Instance().isOpen()){
			MapCacheHelper.Instance().open();
		}
		
		long msgCount = SmsStorageHelper.Instance().getMsgCount(vehicleID);
		long unreadCount = SmsStorageHelper.Instance().getUnreadCount(vehicleID);

		String contentText;
		if(unreadCount> 0)
		{			
			DalsalixSmsMessage unreadMessage = SmsStorageHelper.Instance().getTopUnreaded(vehicleID);
			if(unreadMessage != null)
			{
				contentText = unreadMessage.content;
				SharedPreferences.Editor ed = listPrefs.edit();
				ed.putString("status_" + vehicleID, contentText);
				ed.putLong("unreadCount" + vehicleID, unreadCount);
				ed.commit();
			} 
		}
		else
		{
			DalsalixSmsMessage readMessage = SmsStorageHelper.Instance().getTopReaded(vehicleID);
			if(readMessage != null)
			{
				contentText = readMessage.content;
				SharedPreferences.Editor ed = listPrefs.edit();
				ed.putString("status_" + vehicleID, contentText);
				ed.putLong("unreadCount" + vehicleID, 0);
				ed.commit();
			} 
		}
		
		if(msgCount == 0){
			SharedPreferences.Editor ed = listPrefs.edit();
			ed.putString("status_" + vehicleID, "");
			ed.putLong("unreadCount" + vehicleID, 0);
			ed.commit();
		}
	}
	
	/**
	 * Stores the live tracking flag in the vehicle's own prefs file under "livetracking".
	 */
	public static void updateVehicleTrackingFlag(Context context, String vehicleId, boolean trackingFlag){
		SharedPreferences sp = context.getSharedPreferences( VehicleList.VEHICLE_PREFS + vehicleId, MODE_PRIVATE);
	    if (sp != null){
	    	Editor edit = sp.edit();
	    	if(edit != null){
	    		edit.putBoolean( "livetracking", trackingFlag);
	    		edit.commit();    		
	    	}
	    }
	}
	
	 /**
	  * A vehicle with no stored value counts as being in sleep mode.
	  */
	 public static boolean getVehicleSleepMode(Context context, String vehicleId){
	    boolean retVal = true;
	    SharedPreferences sp = context.getSharedPreferences( VehicleList.VEHICLE_PREFS + vehicleId, MODE_PRIVATE);
	    if (sp != null){
	    	retVal = sp.getBoolean( "sleep", true);
	    }
	    
	    return retVal;
	 }
	 
	 /**
	  * A missing value means the alternate language is off.
	  */
	 public static boolean getVehicleAltLanguageMode(Context context, String vehicleId){
		    boolean retVal = false;
		    SharedPreferences sp = context.getSharedPreferences( VehicleList.VEHICLE_PREFS + vehicleId, MODE_PRIVATE);
		    if (sp != null){
		    	retVal = sp.getBoolean( "alt_language", false);
		    }
		    
		    return retVal;
		 }
	 
	 /**
	  * Sends the launcher's install-shortcut broadcast for a home screen icon that opens this
	  * activity, named after the activity title. NEW_TASK with CLEAR_TOP clears any activities
	  * above an existing instance of it.
	  */
	 public void installShortcutForFirst(Context context){
	    	boolean flag = true;
	    	
			if(flag){
				Intent shortcutIntent = new Intent(getPackageName());
				shortcutIntent.setClassName(getPackageName(), this.getClass().getName());
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Intent shortcutBroadcastIntent = new Intent();
				shortcutBroadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				shortcutBroadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getTitle());
				shortcutBroadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ShortcutIconResource.fromContext(context, R.drawable.icon));
				shortcutBroadcastIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				context.sendBroadcast(shortcutBroadcastIntent);
			}
	 }
	    
	    private boolean isOSVersionKitKatGreater(){
			String versionString = android.os.Build.VERSION.RELEASE;
			// Matches releases 4.4 and up: "4.4.2" and "5.0" match, "4.3" does not, and a major
			// version of two or more digits such as "10" also matches. The pattern has one group,
			// so the result is simply whether find succeeded.
			String pattern = "^(4\\.([4-9]|\\d{2,}).*|([5-9]|\\d{2,}).*)";
			Pattern r = Pattern.compile(pattern);
			Matcher m = r.matcher(versionString);
			if(m.find()){
				if(m.groupCount() > 0)
					return true;
			}
			else{
				return false;
			}
					
			return false;
		}
		
		public boolean displayMoveInboxNotifKitKat(){
			return isOSVersionKitKatGreater();
		}
		
		private boolean isOSVersionJellyBean(){
			String versionString = android.os.Build.VERSION.RELEASE;
			// Matches release strings that begin with 4.1, 4.2 or 4.3, such as "4.2.2"; "4.0.4"
			// and "4.4" do not match.
			String pattern = "^(4\\.1.*|4\\.2.*|4\\.3.*)";
			Pattern r = Pattern.compile(pattern);
			Matcher m = r.matcher(versionString);
			if(m.find()){
				if(m.groupCount() > 0)
					return true;
			}
			else{
				return false;
			}
					
			return false;
		}
		
		public boolean displayMoveInboxNotifJellyBean(){
			return isOSVersionJellyBean();
		}
}
