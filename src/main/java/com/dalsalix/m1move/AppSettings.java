/*
 * Shows the app's settings screen, backed by the shared-preferences file PREF_NAME, and offers
 * static getters and setters that the rest of the app uses to read and write the same keys, each
 * with its own default. Clicks on action items go through showDialog to numbered confirmation
 * dialogs built in onCreateDialog. Confirming starts a nested AsyncTask, which shows a
 * ProgressDialog on the UI thread, does its file or database work in doInBackground and tidies up
 * in onPostExecute. Backup copies the app's data directory into a timestamped folder under the
 * external storage root plus the package name. Restore lists those folders, stages the chosen one
 * inside the data directory, swaps it in and relaunches the app in a new process. The notification
 * sound is chosen with the system ringtone picker and stored as a URI string.
 */
package com.dalsalix.m1move;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.core.MapCacheHelper;
import com.dalsalix.map.maptype.MapTypeGoogleHybrid;
import com.dalsalix.map.maptype.MapTypeGoogleMap;
import com.dalsalix.map.maptype.MapTypeGoogleSatellite;
import com.dalsalix.map.maptype.MapTypeOpenStreetMap;
import com.dalsalix.map.type.MapType;
import com.dalsalix.util.FileCopier;
import com.dalsalix.util.LogLib;
import com.dalsalix.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The static accessors below each open PREF_NAME with MODE_PRIVATE. The default argument each one
 * passes decides what a caller gets for a key that has never been written, whatever default the
 * preference XML declares.
 */
public class AppSettings extends SummaryPreferences {

	public static final String REQUIRE_REFRESH = "require_refresh";

	
	/**
	 * Keys into the PREF_NAME file. The keys of clickable items must match those in
	 * R.xml.app_settings, because initPreferenceItems looks them up by these strings:
	 * findPreference returns null for an unknown key, and setting a listener on that null then
	 * throws.
	 */
	public static final String KEY_LANGUAGE = "pref_language";
	public static final String KEY_MAP_TYPE = "pref_map_type";
	public static final String KEY_LIVE_TRACKING_FLAG = "pref_live_tracking";
	public static final String KEY_CLEAR_CACHE = "pref_clear_cache";
	public static final String KEY_CLEAR_LOGS = "pref_clear_logs";
	public static final String KEY_EXPORT_CACHE = "pref_export_cache";
	public static final String KEY_EXPORT_LOGS = "pref_export_logs";
	public static final String KEY_EXPORT_SMS = "pref_export_sms";
	public static final String KEY_MSG_VIEW_FONT_SIZE = "pref_font_size";
	public static final String KEY_SHOW_SPLASH_SCREEN = "pref_show_splash_screen";
	public static final String KEY_GMS_VERSION = "pref_gms_version";
	public static final String KEY_BACKUP = "pref_backup";
	public static final String KEY_RESTORE = "pref_restore";
	public static final String KEY_SHOW_ABOUT = "show_about";
	public static final String KEY_MESSAGE_HISTORY = "message_history";
	public static final String KEY_MEASUREMENT_UNIT = "measurement_unit";
	public static final String KEY_ALERTS = "alerts";
	public static final String KEY_MOVE_FROM_INBOX = "move_from_inbox";
	/**
	 * Flags read and written only through the static has/set helpers below; both read as false
	 * until a setter stores a value.
	 */
	public static final String KEY_JELLYBEAN_NOTIF_SHOWN = "jellybean_notif"; 
	public static final String KEY_KITKAT_NOTIF_SHOWN = "kitkat_notif";
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog. The Activity keeps the dialog
	 * created for each id and shows that same instance again, so a dialog's content is fixed after
	 * its first showing unless removeDialog discards it.
	 */
	private static final int DIALOG_CONFIRM_CLEAR_CACHE = 1;
	private static final int DIALOG_CONFIRM_CLEAR_LOGS = 2;
	private static final int DIALOG_SD_NOT_EXIST = 3;
	private static final int DIALOG_BACKUP_FAILED = 4;
	private static final int DIALOG_BACKUP_SUCCESS = 5;
	private static final int DIALOG_EXPORT_SMS_CONFIRM = 6;
	private static final int DIALOG_BACKUP_CONFIRM = 7;
	private static final int DIALOG_EXPORT_LOGS_CONFIRM = 8;
	private static final int DIALOG_RESTORE_CONFIRM = 9;
	private static final int DIALOG_FILE_SELECTOR = 10;
	
	/**
	 * Request code for startActivityForResult; onActivityResult handles only this code.
	 */
	public static final int RINGTONE_PICKER_RESULT = 2;

	/**
	 * Name of the preferences file. onCreate points the preference screen at it and every static
	 * helper opens it by this name, so the screen and the helpers see the same values.
	 */
	public static final String PREF_NAME = "app_settings";
	
	/**
	 * Holds the value returned by the last Tools.lockScreenOrientation call, -1 before any call,
	 * and is handed back to Tools.unlockScreenOrientation by the enable helpers. Only one value is
	 * kept, so a second lock before the first unlock replaces it.
	 */
	int _currentRequestScreenOrientation = -1;

	/**
	 * Set in initPreferenceItems and kept so that tasks and summary setters can change these items
	 * later.
	 */
	Preference _clearCachePref;
	Preference _clearLogsPref;
	Preference _exportLogsPref;
	Preference _exportSMSPref;
	Preference _languagePref;

	Preference _backupPref;
	Preference _restorePref;
	Preference _soundSettings;
	
	/**
	 * Stores the picked notification sound as a URI string; getAlertRingtone reads it and
	 * SetNotifSoundSummary shows its title.
	 */
	public static final String KEY_SET_NOTIFICATION = "pref_set_notification";
	
	/**
	 * setSharedPreferencesName has to run before addPreferencesFromResource so the inflated items
	 * read and write PREF_NAME rather than the default preferences file. initPreferenceItems has
	 * to run before the two summary setters, which use the _languagePref and _soundSettings fields
	 * it fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPreferenceManager().setSharedPreferencesName(PREF_NAME);
		addPreferencesFromResource(R.xml.app_settings);
		
		initialize();
		
		initPreferenceItems();
		SetLanguageSummary();
		SetNotifSoundSummary();
	}

	/**
	 * Summaries are refreshed on every resume because the language item sends the user to the
	 * system locale settings, and the current Locale may differ on return.
	 */
	@Override
	protected void onResume() {

		SetLanguageSummary();
		SetNotifSoundSummary();
		super.onResume();
	}


	/**
	 * Looks up the eight clickable items and attaches their click listeners. Most listeners only
	 * call showDialog with an id, so the real work starts from the dialog's positive button. Each
	 * listener returns true, which tells the framework the click was handled.
	 */
	private void initPreferenceItems()
	{
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		
		_clearCachePref = preferenceScreen.findPreference(KEY_CLEAR_CACHE);
		_clearLogsPref = preferenceScreen.findPreference(KEY_CLEAR_LOGS);
		_exportLogsPref = preferenceScreen.findPreference(KEY_EXPORT_LOGS);
		_exportSMSPref = preferenceScreen.findPreference(KEY_EXPORT_SMS);
		_languagePref = preferenceScreen.findPreference(KEY_LANGUAGE);
		_backupPref = preferenceScreen.findPreference(KEY_BACKUP);
		_restorePref = preferenceScreen.findPreference(KEY_RESTORE);
		_soundSettings = preferenceScreen.findPreference(KEY_SET_NOTIFICATION);

		System.out.println(".... Setting Listener ....");
		_clearCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference pref){
				showDialog(DIALOG_CONFIRM_CLEAR_CACHE);
				return true;
			}
		});
		
		_clearLogsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_CONFIRM_CLEAR_LOGS);
				return true;
			}
		});
		
		
		_exportLogsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference pref) {
				showDialog(DIALOG_EXPORT_LOGS_CONFIRM);
				return true;
			}
		});
		
		_exportSMSPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_EXPORT_SMS_CONFIRM);
				return true;
			}
		});

		// Nothing is stored for language; the item opens the system locale settings and its
		// summary follows Locale.getDefault() when the screen resumes.
		_languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i=new Intent();
				i.setAction(Settings.ACTION_LOCALE_SETTINGS);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(i);
				
				return true;
			}
		});
		
		_backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_BACKUP_CONFIRM);
				
				return true;
			}
		});
		
		_restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_RESTORE_CONFIRM);
				
				return true;
			}
		});
		
		// Opens the system ringtone picker for notification sounds, with the silent entry hidden
		// and a default entry shown; the choice comes back to onActivityResult under
		// RINGTONE_PICKER_RESULT.
		_soundSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for notifications:"); 
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			   
			    
			    // Makes the picker's default entry stand for the system's default notification
			    // sound.
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			   
			    startActivityForResult(intent, RINGTONE_PICKER_RESULT);
				return true;
			}
			
		});
	
	}
	
	/**
	 * Handles only the ringtone request; any other request code falls through the switch with
	 * nothing done. A cancelled picker, a null picked URI or a URI that RingtoneManager cannot
	 * resolve to a Ringtone leaves both the summary and the stored value as they were.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case(RINGTONE_PICKER_RESULT): 
	    	if(resultCode == RESULT_OK) {
	    		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	    		if (uri != null) {
	    			String ringTonePath = uri.toString();
	    			Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
	    			if (ringtone != null)
	    			{
	    				String ringtoneTitle = ringtone.getTitle(this);
	    				SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	    				_soundSettings.setSummary(ringtoneTitle);
	    				// The summary is set before the value is committed; commit writes
	    				// synchronously, so getAlertRingtone sees the new URI as soon as this
	    				// returns.
	    				sp.edit().putString(KEY_SET_NOTIFICATION, ringTonePath).commit();
	    			}
	    		}
	    	}
	    	break;
	    }
		
	}
	
	/**
	 * Undoes disableClearCachePref once ClearCacheTask ends: hands the saved value back to Tools
	 * and makes the item clickable again. Enable and disable calls come in pairs around one task.
	 */
	private void enableClearCachePref()
	{
		Tools.unlockScreenOrientation(AppSettings.this, _currentRequestScreenOrientation);
		_clearCachePref.setSelectable(true);
		_clearCachePref.setEnabled(true);
	}

	/**
	 * Called from ClearCacheTask.onPreExecute; greys out the item so it cannot be clicked again
	 * while the clear is running, and saves the value from Tools for the later unlock.
	 */
	private void disableClearCachePref()
	{
		_currentRequestScreenOrientation = Tools.lockScreenOrientation(AppSettings.this);
		_clearCachePref.setSelectable(false);
		_clearCachePref.setEnabled(false);
	}

	private void enableExportCachePref()
	{
		Tools.unlockScreenOrientation(AppSettings.this, _currentRequestScreenOrientation);
	}

	private void disableExportCachePref()
	{
		_currentRequestScreenOrientation = Tools.lockScreenOrientation(AppSettings.this);
	}
	
	/**
	 * Pair to disableClearLogsPref, called from ClearLogsTask.onPostExecute.
	 */
	private void enableClearLogsPref()
	{
		Tools.unlockScreenOrientation(AppSettings.this, _currentRequestScreenOrientation);
		_clearLogsPref.setSelectable(true);
		_clearLogsPref.setEnabled(true);
	}

	/**
	 * Called from ClearLogsTask.onPreExecute before its progress dialog is shown.
	 */
	private void disableClearLogsPref()
	{
		_currentRequestScreenOrientation = Tools.lockScreenOrientation(AppSettings.this);
		_clearLogsPref.setSelectable(false);
		_clearLogsPref.setEnabled(false);
	}

	/**
	 * Pair to disableExportLogsPref, called from ExportLogsTask.onPostExecute.
	 */
	private void enableExportLogsPref()
	{
		Tools.unlockScreenOrientation(AppSettings.this, _currentRequestScreenOrientation);
		_exportLogsPref.setSelectable(true);
		_exportLogsPref.setEnabled(true);
	}

	/**
	 * Called from ExportLogsTask.onPreExecute, before the log count is read.
	 */
	private void disableExportLogsPref()
	{
		_currentRequestScreenOrientation = Tools.lockScreenOrientation(AppSettings.this);
		_exportLogsPref.setSelectable(false);
		_exportLogsPref.setEnabled(false);
	}

	/**
	 * Called by the Activity the first time showDialog is used with an id; the result is kept for
	 * later calls. The file selector is removed before every showing, so only that dialog is
	 * rebuilt each time. Unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		
		switch (id) {
	        case DIALOG_CONFIRM_CLEAR_CACHE:
	        {
	        	builder.setTitle(R.string.str_clear_confirmation)
			           .setMessage(R.string.str_are_you_sure_question)
			           .setPositiveButton(R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   
			    				// The clear runs on a worker thread; the negative button below
			    				// cancels the dialog and starts nothing.
			    				new ClearCacheTask(AppSettings.this).execute();
			               }
			           })
			           .setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			               }
			           });
			    dialog = builder.create();
	        }
	        break;
	        case DIALOG_CONFIRM_CLEAR_LOGS:
	        {
	        	builder.setTitle(R.string.str_clear_confirmation)
	        		   .setMessage(R.string.str_are_you_sure_question)
	        		   .setPositiveButton(R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener() {
	        			   public void onClick(DialogInterface dialog, int id) {
	        				new ClearLogsTask(AppSettings.this).execute();
	        			   }
	        		   })
	        		   .setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener() {
	        			   public void onClick(DialogInterface dialog, int id) {
	        				dialog.cancel();
	        			   }
	        		   });
	        	dialog = builder.create();
	        }
	            break;
	        case DIALOG_SD_NOT_EXIST:
	        {
	        	// Shown by the export, backup and restore paths whenever Tools reports external
	        	// storage as not readable and writable.
	        	builder.setMessage(R.string.str_sd_card_not_available)
	                   .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
	                	   public void onClick(DialogInterface dialog, int id) {
	                		   dialog.dismiss();
	                	   }
	                   });
	        	dialog = builder.create();
	        }
	        break;
	        case DIALOG_BACKUP_FAILED:
	        {
	        	builder.setMessage(R.string.str_backup_failed)
	        		   .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
	        			   public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
	        			   }
	        		   });
	        	dialog = builder.create();
	        }
	        break;
	        case DIALOG_BACKUP_SUCCESS:
	        {
	        	builder.setMessage(R.string.str_backup_success)
	        		   .setPositiveButton(R.string.gtn_dalsalix_cba_ok, new DialogInterface.OnClickListener() {
	        			   public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
	        			   }
	        		   });
	        	dialog = builder.create();
	        }
	        break;
	        case DIALOG_EXPORT_SMS_CONFIRM:
	        {
	        	builder.setMessage(R.string.str_confirm_export_sms)
	        		   .setPositiveButton(R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener() {
	        			   public void onClick(DialogInterface dialog, int which) {
	        				   dialog.dismiss();
	        				   // Storage is checked when the user confirms, not when the dialog is
	        				   // built, so a card removed after the dialog was first created is
	        				   // still caught here.
	        				   if (Tools.getExternalStorageState() == Tools.ES_AVAILABLE_READ_WRITE)
	        				   {
	        						new ExportSMSTask(AppSettings.this).execute();
	        				   }
	        				   else
	        				   {
	        						showDialog(DIALOG_SD_NOT_EXIST);
	        				   }
	        			   }
	        		   })
	        		   .setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener() {
	        			   public void onClick(DialogInterface dialog, int which) {
	        				   dialog.dismiss();
	        			   }
	        		   });
	        	dialog = builder.create();
	        }
	        break;
	        case DIALOG_BACKUP_CONFIRM:
	        {
	        	builder.setMessage(R.string.str_confirm_backup)
	        		   .setPositiveButton(R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Same check as for SMS export: BackupTask writes to external storage, so
						// it starts only when that storage is readable and writable.
						if(Tools.getExternalStorageState() == Tools.ES_AVAILABLE_READ_WRITE)
						new BackupTask(AppSettings.this).execute();
						else
							showDialog(DIALOG_SD_NOT_EXIST);
						
					}
	        			   
	        		   })
	        		   .setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener() {
	        			   
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
	        		   });
	        	dialog = builder.create();
	        }
	        break;
	        case DIALOG_EXPORT_LOGS_CONFIRM:
	        {
	        	builder.setMessage(R.string.str_confirm_export_logs)
	        		   .setPositiveButton(R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener() {
	        			   
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(Tools.getExternalStorageState() == Tools.ES_AVAILABLE_READ_WRITE)
						{
							// ExportLogsTask checks the storage state a second time inside
							// doInBackground and writes nothing if it has changed in the meantime.
							new ExportLogsTask(AppSettings.this).execute();
						}
						else
							showDialog(DIALOG_SD_NOT_EXIST);
						
					}
	        			   
	        		   })
	        		   .setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
	        			   
	        		   });
	        	dialog = builder.create();
    		   
	        }
	        break;
	        case DIALOG_RESTORE_CONFIRM:
	        {
	        	builder.setMessage(R.string.str_confirm_restore)
	        		   .setPositiveButton(R.string.gtn_dalsalix_cba_yes, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Built anew each time, so a backup made since the last time is listed.
						removeDialog(DIALOG_FILE_SELECTOR);
						showDialog(DIALOG_FILE_SELECTOR);
						
					}
	        			   
	        		   })
	        		   .setNegativeButton(R.string.gtn_dalsalix_cba_no, new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
	        			   
	        		   });
	        	dialog = builder.create();
	        }
	        break;
	        case DIALOG_FILE_SELECTOR:
	        {
	        	// Lists every entry of the external storage root plus the package name, the folder
	        	// BackupTask writes its timestamped backups into. The title text is fixed here
	        	// rather than taken from resources.
	        	builder.setTitle("Choose the folder");
	        	String[] mFileList = null;
	        	String _packageName = getBaseContext().getPackageName();
	        	File mPath = new File(Environment.getExternalStorageDirectory() + "/" + _packageName);
	        	final String[] mFileListFinal;
	        	
	        	try
	        	{
	        		// Created so that the exists check below can succeed on first use; a
	        		// SecurityException is only logged, and the code goes on to the placeholder
	        		// entry.
	        		mPath.mkdirs();
	        	}
	        	catch (SecurityException e){
	        		Log.e(this.getClass().getName(),"Unable to access the sd card"+e.toString());
	        	}	                
	        	
	        	if(mPath.exists())
	        	{
	        		// "data" holds the app's exports and map cache, not a backup
	        		String[] backups = mPath.list(new FilenameFilter()
	        		{
	        			public boolean accept(File dir, String name)
	        			{
	        				return !name.equals("data");
	        			}
	        		});
	        		// An empty folder gives a one-item list holding the placeholder string, so the
	        		// dialog always shows at least one row.
	        		if(backups.length==0)
	        			mFileList=new String[]{"No Backup Detected"};
	        		else
	        			mFileList = backups;
	        	}
	        	else
	        	     mFileList=new String[]{"No Backup Detected"};
	        	
	        	mFileListFinal=mFileList;
	        	
	        	if (mFileListFinal == null)
	        	{
	        			Log.e(this.getClass().getName(), "Showing file picker before loading the file list");
	        			dialog = builder.create();
	        			break;

	        	}
	        	
	        	// The listener reads mFileListFinal and mPath from this method, which is why the
	        	// list is copied into a final local first.
	        	builder.setItems(mFileListFinal, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			
	        			int sdState = Tools.getExternalStorageState();
	        			
	        			// The placeholder is recognised only by string equality, so a backup
	        			// folder that happened to have exactly that name would be treated as no
	        			// backup and just dismissed.
	        			if(mFileListFinal[which].equals("No Backup Detected"))
	        			{
	        				dialog.dismiss();
	        			}
	        			else
	        			{
	        				
		        			// The storage state is checked again at selection time; the restore
		        			// source is the chosen name resolved inside mPath.
		        			if(sdState == Tools.ES_AVAILABLE_READ_WRITE)
		        			new RestoreTask(AppSettings.this,new File(mPath,mFileListFinal[which])).execute();
		        			else
		        				showDialog(DIALOG_SD_NOT_EXIST);
	        			}
	        		}
	        	});         
	        	dialog = builder.create();
	        }
	        break;
	        default:
	        dialog = super.onCreateDialog(id);
		}
		

		return dialog;

	}

	/**
	 * Defaults to true when the key has never been written.
	 */
	public static boolean isAlertsEnabled(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(KEY_ALERTS, true);
	}
	
	/**
	 * Defaults to true when the key has never been written.
	 */
	public static boolean isMoveFromInbox(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(KEY_MOVE_FROM_INBOX, true);
	}
	
	/**
	 * Read together with setNotifKitKatShown; false until a setter has stored a value.
	 */
	public static boolean hasNotifKitKatShown(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(KEY_KITKAT_NOTIF_SHOWN, false);
	}
	
	public static boolean hasNotifJellybeanShown(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(KEY_JELLYBEAN_NOTIF_SHOWN, false);
	}
	
	/**
	 * commit writes synchronously, so a read straight after this call sees the new value.
	 */
	public static void setNotifKitKatShown(Context context, boolean value)
	{
		SharedPreferences.Editor spEditor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
		spEditor.putBoolean(KEY_KITKAT_NOTIF_SHOWN, value);
		spEditor.commit();
	}
	
	public static void setNotifJellyBeanShown(Context context, boolean value)
	{
		SharedPreferences.Editor spEditor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
		spEditor.putBoolean(KEY_JELLYBEAN_NOTIF_SHOWN, value);
		spEditor.commit();
	}
	

	/**
	 * Defaults to true, so a user who never changes the setting is treated as metric.
	 */
	public static boolean isMetricUnit(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(KEY_MEASUREMENT_UNIT, true);
	}
	
	/**
	 * The value is stored as a string, default "100", and parsed here. Values below 1 become 1,
	 * and an unparsable string also gives 1 rather than 100, because retVal starts at 1 and the
	 * catch leaves it there. For example "250" gives 250, "0" gives 1 and "abc" gives 1.
	 */
	public static int getMessageHistory(Context context)
	{
		String string = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(KEY_MESSAGE_HISTORY, "100");
		
		int retVal = 1;
		try
		{
			retVal = Integer.parseInt(string);
			
			if (retVal < 1)
				retVal = 1;
		}
		catch(Exception e)
		{
		}
		
		return retVal;
	}
	
	/**
	 * Returns null until a sound has been picked; SetNotifSoundSummary then falls back to the
	 * system default notification URI.
	 */
	public static String getAlertRingtone(Context context)
	{
		String strValue =  context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(KEY_SET_NOTIFICATION, null);
		return strValue;
	}
	
	/**
	 * Returns true only while the stored flag is true or missing, and the first such call stores
	 * false. The write is done only when true was read, so later calls just read.
	 */
	public static boolean doShowAbout(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		final boolean rval = sp.getBoolean(KEY_SHOW_ABOUT, true);
		
		// Set the key value to false after reading it
		// This assures us that next time the value will be false
		if(rval)
			sp.edit().putBoolean(KEY_SHOW_ABOUT, false).commit();
				
		return rval;
	}

	/**
	 * Stored as a string with default "24". There is no catch here, so a stored value that is not
	 * a number makes Integer.parseInt throw NumberFormatException to the caller.
	 */
	public static int getMessageViewFontSize(Context context)
	{
		final String rval = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(KEY_MSG_VIEW_FONT_SIZE, "24");
		return Integer.parseInt(rval);
	}
	
	public static boolean getShowSplashScreen(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(KEY_SHOW_SPLASH_SCREEN, true);
	}
	
	/**
	 * The map type is stored as a numeric string. A missing or unparsable value leaves intValue at
	 * OPENSTREET_MAP, and any number other than the three Google constants also gives the
	 * OpenStreetMap value. setMapType stores mapType.getNumericValue(), so a stored value reads
	 * back as the same type only when that number equals one of these constants.
	 */
	public static MapType getMapType(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		String string = sp.getString(KEY_MAP_TYPE, String.valueOf(MapType.OPENSTREET_MAP));
		
		int intValue = MapType.OPENSTREET_MAP;
		try
		{
			intValue = Integer.parseInt(string);
		}
		catch (RuntimeException ex)
		{
			// Ignore this
		}
		
		MapType mType;
		switch(intValue)
		{
		case MapType.GOOGLE_MAP:
			mType = MapTypeGoogleMap.VALUE;
			break;
			
		case MapType.GOOGLE_SATELLITE:
			mType = MapTypeGoogleSatellite.VALUE;
			break;
			
		case MapType.GOOGLE_HYBRID:
			mType = MapTypeGoogleHybrid.VALUE;
			break;
			
		default:
			mType = MapTypeOpenStreetMap.VALUE;
			break;
		}
		
		return mType;
	}

	public static void setMapType(Context context, MapType mapType)
	{
		SharedPreferences.Editor spEditor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
		spEditor.putString(KEY_MAP_TYPE, String.valueOf(mapType.getNumericValue()));
		spEditor.commit();
	}

	/**
	 * Stored exactly as given; getGMSVersion returns null until this has been called.
	 */
	public static void setGMSVersion(Context context, String version)
	{
		SharedPreferences.Editor spEditor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
		spEditor.putString(KEY_GMS_VERSION, version);
		spEditor.commit();
	}

	public static String getGMSVersion(Context context)
	{
		String rval = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(KEY_GMS_VERSION, null);
		return rval;
	}
	
	public static void setMetricUnit(Context context, boolean val)
	{
		SharedPreferences.Editor spEditor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
		spEditor.putBoolean(KEY_MEASUREMENT_UNIT, val);
		spEditor.commit();
	}


	/**
	 * Defaults to false when the key has never been written.
	 */
	public static boolean getLiveTrackingFlag(Context context)
	{
		final boolean rval = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(KEY_LIVE_TRACKING_FLAG, false);
		
		return rval;
	}
	
	public static void setLiveTrackingFlag(Context context, boolean value)
	{
		SharedPreferences.Editor spEditor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
		spEditor.putBoolean(KEY_LIVE_TRACKING_FLAG, value);
		spEditor.commit();
	}
	
	/**
	 * Exact, case-sensitive match of the code against the R.array.language_code resource; a code
	 * that is not listed there verbatim counts as unsupported.
	 */
	public static boolean IsLanguageCodeSupported(String languageCode, Context context)
	{
		final String[] languageCodeList = context.getResources().getStringArray(R.array.language_code);
		return Arrays.asList(languageCodeList).contains(languageCode);
	}
	
	/**
	 * Shows a toast only for an unsupported code; a supported one produces no feedback at all.
	 */
	public static void ShowLanguageChangeResultToast(String languageCode, Context context)
	{
		//If language code is not supported
		if(!IsLanguageCodeSupported(languageCode,context))
		{
			String message = context.getString(R.string.str_language_code_not_supported);
			Toast.makeText(context, message, 4000).show();
		}
	}
	
	/**
	 * Uses the current default Locale. For a listed language code the summary is just the
	 * language's display name; otherwise it is the display name, a space, and the not-supported
	 * string.
	 */
	public void SetLanguageSummary()
	{
		String languageCode = Locale.getDefault().getLanguage();
        String languageName = Locale.getDefault().getDisplayLanguage();
        String summary;
        
        //If language code is supported
        if(IsLanguageCodeSupported(languageCode,this))
        {     	
        	summary = languageName;
        }
        else
        {
        	summary = languageName + " " + getString(R.string.str_language_code_not_supported);
        }
		
        _languagePref.setSummary(summary);
	}
	
	/**
	 * Prefers the stored URI and falls back to the system default notification URI when none is
	 * stored. A null URI, or one that gives no Ringtone, leaves the summary unchanged.
	 */
	public void SetNotifSoundSummary()
	{
		String ringtonePath = getAlertRingtone(this);
		Uri ringtoneURI; 
		if (ringtonePath != null)
		{
			ringtoneURI = Uri.parse(ringtonePath);
		}
		else
		{
			ringtoneURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		}
		if (ringtoneURI != null)
		{
			Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneURI);
			// A sound that no longer resolves gives no ringtone and leaves the summary as it is.
			if (ringtone != null)
			{
			String ringtoneTitle = ringtone.getTitle(this);
			_soundSettings.setSummary(ringtoneTitle);
			}
		}	
	}
	
/**
 * Writes every row that LogLib's cursor returns to a new text file named after the current time,
 * in LogLib's export directory under the external storage root. The row count taken on the UI
 * thread sets the progress bar's maximum before the worker starts.
 */
private static class ExportLogsTask extends AsyncTask<Void, Integer, Void>
	{
		ProgressDialog _progressDialog = null;
		AppSettings _activity = null;
		
		public ExportLogsTask(AppSettings activity)
		{
			_activity = activity;
			_progressDialog = new ProgressDialog(_activity);
		}
		
		@Override
		protected void onPreExecute() {
			_activity.disableExportLogsPref();
			
			// The count is read on the UI thread before the dialog is shown. Progress is published
			// every 50 rows, so the bar moves in steps: with 120 logs it shows 50, then 100, and
			// is then dismissed.
			int maxProgress = LogLib.Instance().countAllLogs();
			
			_progressDialog.setMessage(_activity.getString(R.string.str_exporting_logs_please_wait));
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDialog.setMax(maxProgress);
			_progressDialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			int counter = 0 ;
			int sdState = Tools.getExternalStorageState();

			if(sdState == Tools.ES_AVAILABLE_READ_WRITE)
			{
				File esRoot = Environment.getExternalStorageDirectory();
				// The export directory string is appended straight to the root path, and the file
				// name is later appended straight to it, so that string has to carry its own
				// separators.
				File exportLogsDir = new File(esRoot.getAbsolutePath() + LogLib.Instance().getExportLogsDir());
				if (!exportLogsDir.exists())
				{
					exportLogsDir.mkdirs();
				}
				
				Date currentDate = new Date();
				// Colons and spaces from the formatted date become dashes so the timestamp can be
				// used as a file name.
				String fileName= LogLib.SIMPLE_DATE_FORMAT.format(currentDate);
				fileName = fileName.replace(":","-");
				fileName = fileName.replace(" ","-");
				
				String destFileName = esRoot.getAbsolutePath() + LogLib.Instance().getExportLogsDir() + fileName + ".txt";
				File destFile = new File(destFileName);
				FileOutputStream fileOut = null;
				OutputStreamWriter writer = null;
				boolean isError = false;
				// A file with the same timestamp name is replaced. File.delete signals most
				// failures by returning false, so isError is set here only when an exception is
				// actually thrown.
				if(destFile.exists())
				{
					try{
						destFile.delete();
					}catch(Exception ex)
					{
						Log.e(this.getClass().getName(), "Deleting Existing Export Logs Error", ex);
						isError = true;
					}
				}
				try{
					destFile.createNewFile();
				}catch(Exception ex)
				{
					Log.e(this.getClass().getName(), "Creating Export Logs File Error", ex);
					isError = true;
				}
				// Each later step runs only if the earlier ones set no error: the streams are
				// opened only once the file exists, and rows are written only once the streams are
				// open.
				if (!isError)
				{
					try
					{
						fileOut = new FileOutputStream(destFile);
						writer = new OutputStreamWriter(fileOut);
					}catch(Exception e)
					{
						Log.e(this.getClass().getName(), "Opening Export Logs File Error", e);
						isError = true;
					}
					if (!isError)
					{
						try
						{
							// The first line of the file holds the version string resource; a
							// failure here is only logged and the rows are still attempted.
							writer.write("Version: " + _activity.getString(R.string.version) + "\n");
						}catch(Exception e)
						{
							Log.e(this.getClass().getName(), "Got exception on writing stream", e);
						}
						// Each row becomes one line of five comma-separated columns read by
						// position: int, string, int, string, string. An IOException sets isError,
						// and the do-while then stops after the current row.
						Cursor cursor = LogLib.Instance().beginIterateCache();
						if(cursor != null && cursor.moveToFirst())
						{
							do{
								try
								{
									writer.write(String.valueOf(cursor.getInt(0)+", "));
									writer.write(cursor.getString(1)+", ");
									writer.write(String.valueOf(cursor.getInt(2))+", ");
									writer.write(cursor.getString(3)+", ");
									writer.write(cursor.getString(4));
									writer.write("\n");
									
								}catch (IOException e) {
									Log.e(this.getClass().getName(), "Got exception on writing stream", e);
									isError = true;
								}
								counter++;
								if(counter % 50 == 0)
									publishProgress(new Integer[]{counter});
							}while(cursor.moveToNext() && !isError);
						}
						// Called whether the cursor was null, empty or fully read, so LogLib can
						// release it in every case.
						LogLib.Instance().endIterateCache(cursor);
					}
					// The writer is closed before the file stream it wraps; each close failure is
					// only logged.
					if(writer != null)
					{	
						try{
							writer.close();
						} catch (IOException e) {
							Log.e(this.getClass().getName(), "Got exception on closing stream", e);
						}
					}
					
					if(fileOut != null)
					{
						try {
							fileOut.close();
						} catch (IOException e) {
							Log.e(this.getClass().getName(), "Got exception on closing file", e);
						}
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			_progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the UI thread after doInBackground. Clearing both references means a finished
		 * task keeps neither the activity nor its dialog.
		 */
		@Override
		protected void onPostExecute(Void result) {
			_progressDialog.dismiss();
			_activity.enableExportLogsPref();
			
			_progressDialog = null;
			_activity = null;
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Hands its ProgressDialog to SmsStorageHelper.exportAllSms, so any progress shown comes from
	 * that helper; doInBackground never calls publishProgress. Unlike the log tasks it does not
	 * disable its item or call Tools.
	 */
	private static class ExportSMSTask extends AsyncTask<Void, Integer, Void>
	{
		ProgressDialog _progressDialog = null;
		AppSettings _activity = null;
		
		public ExportSMSTask(AppSettings activity)
		{
			_activity = activity;
			_progressDialog = new ProgressDialog(_activity);
		}
		
		@Override
		protected void onPreExecute() {			
			// The maximum comes from the helper's SMS count, read on the UI thread before the
			// dialog is shown.
			int maxProgress = SmsStorageHelper.Instance().getAllSMSCount();

			_progressDialog.setMessage("Exporting SMS Reports");
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDialog.setMax(maxProgress);
			_progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			 SmsStorageHelper.Instance().exportAllSms(_progressDialog);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			_progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * dismiss can throw IllegalArgumentException when the dialog's window is no longer
		 * attached, for example after the activity has gone; the references are cleared only when
		 * dismiss succeeds.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try{
				_progressDialog.dismiss();
				_progressDialog = null;
				_activity = null;
			}catch(IllegalArgumentException ex){ex.printStackTrace();}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Replaces the app's data directory with a backup folder chosen in the file selector. The SMS
	 * and map cache databases are closed first; on failure they are reopened, and on success the
	 * process is restarted.
	 */
	private static class RestoreTask extends AsyncTask<Void, Integer, Void>
	{
		ProgressDialog _progressDialog = null;
		AppSettings _activity = null;
		String _packageName = null;
		
		
		int totalFiles = 0;
		int totalFilesCopied = 0;
		FileCopier fileCopier = new FileCopier();
		File destFile;
		File srcFile;
		boolean cancel;
		boolean restoreFailed = false;
		
		
		
		/**
		 * destFile is the app's data directory, the restore target; src is the chosen backup
		 * folder on external storage.
		 */
		public RestoreTask(AppSettings activity,File src)
		{
			_activity = activity;
			_progressDialog = new ProgressDialog(_activity);
			_packageName = _activity.getBaseContext().getPackageName();
			destFile = new File(_activity.getApplicationInfo().dataDir);
			srcFile = src;
			cancel = false;
		}
		
		public void ResetTotalFiles()
		{
			totalFiles = 0;
		}
	
		
		/**
		 * The dialog can be cancelled by the user: the listener sets cancel, which copyDirectory
		 * checks before each entry, and also tells fileCopier to stop.
		 */
		@Override
		protected void onPreExecute() {
			_progressDialog.setCancelable(true);
			_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel = true;
					fileCopier.Cancel();
				}
			});
			
			// Both helpers are closed before any file is replaced, so their databases are not open
			// while the files underneath are deleted or renamed.
			SmsStorageHelper.Instance().close();
			MapCacheHelper.Instance().close();
				
			// The count comes from FileCopier and runs on the UI thread; if it throws, a toast
			// shows the message and the bar's maximum stays 0.
			totalFiles = getTotalFiles();
			_progressDialog.setMessage("Restoring data files");
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDialog.setMax(totalFiles);
			_progressDialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Date currentDate = new Date();
		
			
			String filenameSuffix = LogLib.SIMPLE_DATE_FORMAT.format(currentDate)
			.replace(" ","-")
			.replace(":","-");
			
			
			
			// The backup is copied beside the data first, so the data is only replaced by a whole backup.
			File staging = new File(destFile, "restore");
			try {
					copyDirectory(srcFile, staging);
					// A folder with no shared_prefs directory is rejected, as is a cancelled copy.
					// Both throw before anything in the data directory is touched, so the catch
					// below only marks the failure, and only the staging copy is then removed.
					if (cancel || !new File(staging, "shared_prefs").isDirectory())
						throw new IOException("Restore cancelled or not a backup");
					// Every top-level entry of the data directory except the staging folder is
					// deleted, and then each staged entry is renamed up one level into its place.
					for (String name : destFile.list())
						if (!name.equals(staging.getName()))
							deleteDirectory(new File(destFile, name));
					for (String name : staging.list())
						new File(staging, name).renameTo(new File(destFile, name));
				
			} catch (IOException ex) {
				restoreFailed = true;
				Log.e(this.getClass().getName(),"Copying Failed", ex);
			}
			// Runs on both success and failure: after success the staging folder has mostly been
			// emptied by the renames, and after failure it holds a partial or rejected copy.
			try {
				deleteDirectory(staging);
			} catch (IOException e) {
				Log.e(this.getClass().getName(),"Clearing the restore copy failed", e);
			}

			// On success the bar is set to its maximum as the final step; on failure it stays
			// where copyDirectory left it.
			if (!restoreFailed) {
				publishProgress(new Integer[] { totalFiles });
			}
			return null;
		
		}
		/**
		 * Called on the UI thread from onPreExecute, which is why a failure can be reported with a
		 * toast.
		 */
		private int getTotalFiles() {
			int retVal = 0;
			try {
				retVal = fileCopier.CountFiles(srcFile, totalFiles);
			} catch (IOException ex) {
				Toast.makeText(_activity, ex.getMessage(), 4000).show();
			}
			return retVal;
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			_progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the UI thread. On failure the helpers closed in onPreExecute are reopened and a
		 * toast is shown. On success the app is relaunched and the current process ends.
		 */
		@Override
		protected void onPostExecute(Void result) {
			
			try{
				_progressDialog.dismiss();
				_progressDialog = null;
			}catch(IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
			fileCopier=null;
			
			if (restoreFailed) {
				// The data is as it was: its databases open again and the app goes on.
				SmsStorageHelper.Instance().open();
				MapCacheHelper.Instance().open();
				Toast.makeText(_activity, R.string.str_restore_failed, Toast.LENGTH_LONG).show();
			} else {
			// The launch intent is wrapped in a PendingIntent and set on an RTC alarm 500 ms from
			// now. An RTC alarm does not wake the device, so the relaunch fires once the device is
			// awake.
			Intent i = _activity.getBaseContext().getPackageManager()
		            .getLaunchIntentForPackage(_activity.getBaseContext().getPackageName() );
		    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    // A new process, so the restored preferences are read and not overwritten from memory.
		    PendingIntent relaunch = PendingIntent.getActivity(_activity.getBaseContext(), 0, i, 0);
		    ((AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 500, relaunch);
		    // killProcess ends this process at once, so on the success path nothing after this
		    // line runs; the lines below take effect only after a failed restore.
		    android.os.Process.killProcess(android.os.Process.myPid());
			}
		        
			try{
				_activity = null;
			}catch(IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}	
			
			super.onPostExecute(result);
			
		}
		  
		/**
		 * Copies a tree depth first. For a directory it creates the target with mkdir, which works
		 * because the parent was created one level up, and skips blank, "." and ".." names. For a
		 * file it replaces the target. Once cancel is set, remaining children are skipped.
		 */
		private void copyDirectory(File sourceLocation , File targetLocation)
		throws IOException {
			if (sourceLocation.isDirectory()) {
		        if (!targetLocation.exists() ) {
		            targetLocation.mkdir();
		        }
		        String[] children = sourceLocation.list();
		        
		        for (int i=0; i<children.length; i++) {
		        	if(!cancel)
		        	{
		        		
			        	if(children[i].trim().length() <= 0)
			        		continue;
			        	if (children[i].equals("."))
			        		continue;
			        	if (children[i].equals(".."))
			        		continue;
			            copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
		        	}
		        }
		    } else {
		    	if(!cancel)
		    	{
		    		try{
			    		if(targetLocation.exists())
			    			targetLocation.delete();
		    		}catch(Exception e){
		    			LogLib.Instance().insertLog("Deleting backup target file error");
		    		}
				       // The input is opened before the try, so if it cannot be opened the
				       // FileNotFoundException goes straight to doInBackground and the restore is
				       // marked failed.
				       InputStream in = new FileInputStream(sourceLocation);
				       OutputStream out = null;
				       try {
				       try{targetLocation.createNewFile();}catch(Exception e){LogLib.Instance().insertLog("Creating backup file error");}
				       out = new FileOutputStream(targetLocation.getAbsolutePath());
				       
				       // Copy the bits from input stream to output stream
				       byte[] buf = new byte[1024];
				       int len;
				       // read returns -1 at end of stream, which ends the loop; the buffer is
				       // never empty, so a read never returns 0.
				       while ((len = in.read(buf)) > 0) {
				           out.write(buf, 0, len);
				       }

				       
				       out.flush();
				       } finally {
				       in.close();
				       if (out != null)
				           out.close();
				       }
			       }
		    }
			// The counter rises once for every call, directories included. For example, a folder
			// with two files gives three increments: the folder, then each file.
			totalFilesCopied++;
		    publishProgress(new Integer[]{totalFilesCopied});
		}
		
		/**
		 * Deletes children first and the directory last, because File.delete does not remove a
		 * directory that still has entries. Delete failures are only logged through LogLib.
		 */
		private void deleteDirectory(File targetLocation)
		throws IOException {
			if (targetLocation.isDirectory()) {
		        if (targetLocation.exists() ) {
		        

		        
		        String[] children = targetLocation.list();
		        
		        for (int i=0; i<children.length; i++) {
		        	if(children[i].trim().length() <= 0)
		        		continue;
		        	if (children[i].equals("."))
		        		continue;
		        	if (children[i].equals(".."))
		        		continue;
		            deleteDirectory(new File(targetLocation, children[i]));
		        }
		        
		        	try{
		        		if(targetLocation.exists())
		        			targetLocation.delete();
		        	}catch(Exception e){
		        			LogLib.Instance().insertLog("Deleting backup target file error");
		        	}
		        }
		    } else {
		    	
		    	try{
		    		if(targetLocation.exists())
		    			targetLocation.delete();
		    	}catch(Exception e){
		    			LogLib.Instance().insertLog("Deleting backup target file error");
		    	}
				       

		    }
		    
		}
	}
	
	/**
	 * Copies the app's data directory into a folder named by the current time under the external
	 * storage root plus the package name; the restore file selector lists those folders.
	 */
	private static class BackupTask extends AsyncTask<Void, Integer, Void>
	{
		ProgressDialog _progressDialog = null;
		AppSettings _activity = null;
		String _packageName = null;
		
		
		int totalFiles = 0;
		int totalFilesCopied = 0;
		FileCopier fileCopier = new FileCopier();
		File srcFile;
		boolean cancel;
		boolean backupFailed = false;
		
		/**
		 * srcFile is the app's data directory, the whole of which is backed up.
		 */
		public BackupTask(AppSettings activity)
		{
			_activity = activity;
			_progressDialog = new ProgressDialog(_activity);
			_packageName = _activity.getBaseContext().getPackageName();
			srcFile = new File(_activity.getApplicationInfo().dataDir);
			cancel = false;
		}
		
		public void ResetTotalFiles()
		{
			totalFiles = 0;
		}
	
		@Override
		protected void onPreExecute() {
			// Same cancellation as RestoreTask: cancelling the dialog sets cancel and tells
			// fileCopier to stop.
			_progressDialog.setCancelable(true);
			_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel = true;
					fileCopier.Cancel();
				}
			});
				
			totalFiles = getTotalFiles();
			_progressDialog.setMessage("Backing up data files");
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDialog.setMax(totalFiles);
			_progressDialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Date currentDate = new Date();

			
			String filenameSuffix = LogLib.SIMPLE_DATE_FORMAT.format(currentDate)
			.replace(" ","-")
			.replace(":","-");
			
			// Two backups made in the same formatted instant resolve to the same folder, and the
			// second replaces files of the first one by one.
			String destFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _packageName +"/" +filenameSuffix;
			
			File destFile = new File(destFilename); 
			

			
			File fileCreator = new File(destFilename);
	        
	        // A mkdirs failure is only logged; copyDirectory then runs against the same path, and
	        // any error while writing to it is what marks the backup as failed.
	        if (!fileCreator.exists())
	        try{
	            fileCreator.mkdirs();
	        }
	        catch (Exception ex){
	        	Log.e(this.getClass().getName(),"Creating Backup Folder", ex);
	        }
	        
	        // An IOException from any file sets backupFailed, which onPostExecute turns into the
	        // failure dialog.
	        try {
	        		copyDirectory(srcFile, fileCreator);
	        } catch (IOException ex) {
	        	backupFailed = true;
	        	Log.e(this.getClass().getName(),"Copying Failed", ex);
	        }

			if (!backupFailed) {
				publishProgress(new Integer[] { totalFiles });
			}
			return null;
		
		}
		private int getTotalFiles() {
			int retVal = 0;
			try {
				retVal = fileCopier.CountFiles(srcFile, totalFiles);
			} catch (IOException ex) {
				Toast.makeText(_activity, ex.getMessage(), 4000).show();
			}
			return retVal;
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			_progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Shows either the success or the failure dialog. Both have fixed text, so the instances
		 * the activity keeps can be shown again for later backups.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try{
				_progressDialog.dismiss();
				_progressDialog = null;
				_activity.showDialog(backupFailed ? DIALOG_BACKUP_FAILED : DIALOG_BACKUP_SUCCESS);
				_activity = null;
			}catch(IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
			fileCopier=null;
			super.onPostExecute(result);
		}
		  
		/**
		 * The same walk as RestoreTask.copyDirectory, here writing to external storage; the target
		 * file is replaced if it already exists, and the counter rises for every directory and
		 * every file.
		 */
		private void copyDirectory(File sourceLocation , File targetLocation)
		throws IOException {
			if (sourceLocation.isDirectory()) {
		        if (!targetLocation.exists() ) {
		            targetLocation.mkdir();
		        }
		        String[] children = sourceLocation.list();
		        
		        for (int i=0; i<children.length; i++) {
		        	if(!cancel)
		        	{
			        	if(children[i].trim().length() <= 0)
			        		continue;
			        	if (children[i].equals("."))
			        		continue;
			        	if (children[i].equals(".."))
			        		continue;
			            copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
		        	}
		        }
		    } else {
		    	if(!cancel)
		    	{
		    		try{
			    		if(targetLocation.exists())
			    			targetLocation.delete();
		    		}catch(Exception e){
		    			LogLib.Instance().insertLog("Deleting backup target file error");
		    		}
				       // As in restore, a source file that cannot be opened throws straight out to
				       // doInBackground and fails the whole backup.
				       InputStream in = new FileInputStream(sourceLocation);
				       OutputStream out = null;
				       try {
				       try{targetLocation.createNewFile();}catch(Exception e){LogLib.Instance().insertLog("Creating backup file error");}
				       out = new FileOutputStream(targetLocation);
				       
				       // Copy the bits from input stream to output stream
				       byte[] buf = new byte[1024];
				       int len;
				       while ((len = in.read(buf)) > 0) {
				           out.write(buf, 0, len);
				       }

				       } finally {
				       in.close();
				       if (out != null)
				           out.close();
				       }
			       }
		    }
			totalFilesCopied++;
		    publishProgress(new Integer[]{totalFilesCopied});
		}
	}
	
	/**
	 * Clears LogLib's logs on a worker thread behind a spinner, since no count is available; the
	 * clear-logs item stays disabled until onPostExecute.
	 */
	private static class ClearLogsTask extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog _progressDialog = null;
		AppSettings _activity = null;
		
		
		public ClearLogsTask(AppSettings activity)
		{
			_activity = activity;
			_progressDialog = new ProgressDialog(_activity);
		}
		
		@Override
		protected void onPreExecute() {
			_activity.disableClearLogsPref();
			_progressDialog.setMessage(_activity.getString(R.string.str_clearing_logs_please_wait));
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Called on the worker thread, so the UI stays responsive while the logs are cleared.
			LogLib.Instance().clearLogs();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Dismisses the spinner, re-enables the item through its enable helper and drops both
			// references.
			_progressDialog.dismiss();
			_activity.enableClearLogsPref();
			
			_progressDialog = null;
			_activity = null;
			super.onPostExecute(result);
		}
	}
	
	private static class ExportCacheTask extends AsyncTask<Void, Integer, Void>
	{
		ProgressDialog _progressDialog = null;
		AppSettings _activity = null;
		
		public ExportCacheTask(AppSettings activity)
		{
			_activity = activity;
			_progressDialog = new ProgressDialog(_activity);
		}
		
		@Override
		protected void onPreExecute() {
			_activity.disableExportCachePref();
			
			int maxProgress = (int) MapCacheHelper.Instance().getCacheCount();
			
			_progressDialog.setMessage(_activity.getString(R.string.str_exporting_map_cache_please_wait));
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDialog.setMax(maxProgress);
			_progressDialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			int counter = 0 ;
			int sdState = Tools.getExternalStorageState();

			if(sdState == Tools.ES_AVAILABLE_READ_WRITE)
			{
				Cursor cursor = MapCacheHelper.Instance().beginIterateCache();
				File esRoot = Environment.getExternalStorageDirectory();
				File cacheDir = new File(esRoot.getAbsolutePath() + MapCacheHelper.Instance().getMapCacheDir());
				if (!cacheDir.exists())
				{
					cacheDir.mkdirs();
				}
				
				if(cursor != null && cursor.moveToFirst())
				{
					do{
						counter++;
						MapCacheHelper.Instance().doExport(esRoot,cursor);
						if(counter % 50 == 0)
							publishProgress(new Integer[]{counter});
					}while(cursor.moveToNext());
				}
				
				
				MapCacheHelper.Instance().endIterateCache(cursor);
				
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			_progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			_progressDialog.dismiss();
			_activity.enableExportCachePref();
			
			_progressDialog = null;
			_activity = null;
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Clears the map cache through MapCacheHelper on a worker thread behind a spinner; started
	 * from the clear-cache confirmation dialog.
	 */
	private static class ClearCacheTask extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog _progressDialog = null;
		AppSettings _activity = null;
		
		
		public ClearCacheTask(AppSettings activity)
		{
			_activity = activity;
			_progressDialog = new ProgressDialog(_activity);
		}
		
		@Override
		protected void onPreExecute() {
			// Greys out the item before the spinner is shown, so it cannot be clicked again while
			// the clear runs.
			_activity.disableClearCachePref();
			_progressDialog.setMessage(_activity.getString(R.string.str_clearing_map_cache_please_wait));
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Called on the worker thread, so a large cache does not block the UI.
			MapCacheHelper.Instance().clearCache();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Dismisses the spinner and re-enables the item through enableClearCachePref, which
			// also passes the saved value back to Tools.
			_progressDialog.dismiss();
			_activity.enableClearCachePref();
			
			_progressDialog = null;
			_activity = null;
			super.onPostExecute(result);
		}
	}

}
