/*
 * Exercises the settings screen reached from the vehicle list's menu. It covers preference values
 * with their summaries and static getters, the sound and language pickers, and the fallbacks for
 * bad stored values. It also covers the confirmed actions that clear the map cache and logs,
 * export logs and messages, and back up and restore the app's data, plus the orientation lock held
 * while a background clear runs. Each test opens the screen through openSettings, then taps
 * preference rows with click or with confirm, which also presses Yes in the resulting dialog; both
 * idle the main looper so posted work finishes before the assertions. The @Before step makes
 * background tasks run inline, so their results can be seen as soon as confirm returns, unless a
 * test replaces the executor.
 */
package com.dalsalix.m1move;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.Surface;
import android.widget.ListAdapter;

import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.core.MapCacheHelper;
import com.dalsalix.map.maptype.MapTypeGoogleMap;
import com.dalsalix.map.maptype.MapTypeOpenStreetMap;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.util.LogLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
	/**
	 * Robolectric's application for the current test; every preference and file checked here
	 * belongs to it.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The sound URI that the ringtone picker result returns; host registers media info for it.
	 */
	private final Uri bell = Uri.parse("content://media/internal/audio/media/7");

	@Before
	public void host()
	{
		// The phone's sounds, and the tasks' background work run as soon as they are started.
		for (Uri uri : new Uri[] { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), bell })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo());
		// Runnable::run makes AsyncTask background work execute at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void eachSettingIsKeptForTheAppAndSoundAndLanguageOpenTheirPickers()
	{
		// The saved sound was removed from the phone since.
		app.getSharedPreferences(AppSettings.PREF_NAME, 0).edit().putString(AppSettings.KEY_SET_NOTIFICATION, "content://media/internal/audio/media/8").commit();
		AppSettings settings = openSettings();
		((ListPreference) settings.findPreference(AppSettings.KEY_MAP_TYPE)).setValue("1");
		((ListPreference) settings.findPreference(AppSettings.KEY_MSG_VIEW_FONT_SIZE)).setValue("30");
		((EditTextPreference) settings.findPreference(AppSettings.KEY_MESSAGE_HISTORY)).setText("2");
		// Each unchecked box is read back as false through its getter below.
		for (String key : new String[] { AppSettings.KEY_SHOW_SPLASH_SCREEN, AppSettings.KEY_ALERTS,
				AppSettings.KEY_MOVE_FROM_INBOX, AppSettings.KEY_MEASUREMENT_UNIT })
			((CheckBoxPreference) settings.findPreference(key)).setChecked(false);
		// The summary follows the chosen entry: value "1" shows as Google Map and maps to the
		// Google map type below.
		assertEquals("Google Map", settings.findPreference(AppSettings.KEY_MAP_TYPE).getSummary());
		assertEquals("2", settings.findPreference(AppSettings.KEY_MESSAGE_HISTORY).getSummary());
		assertSame(MapTypeGoogleMap.VALUE, AppSettings.getMapType(app));
		assertEquals(30, AppSettings.getMessageViewFontSize(app));
		assertEquals(2, AppSettings.getMessageHistory(app));
		// One assertFalse covers all four boolean getters; any getter still returning true fails
		// it.
		assertFalse(AppSettings.getShowSplashScreen(app) || AppSettings.isAlertsEnabled(app)
				|| AppSettings.isMoveFromInbox(app) || AppSettings.isMetricUnit(app));

		click(settings, AppSettings.KEY_SET_NOTIFICATION);
		// The notification preference starts an activity for result, and that activity is the
		// ringtone picker.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
		// Delivers RESULT_OK with bell as the picked URI; the screen stores its string form, which
		// getAlertRingtone reads back.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
		assertEquals(bell.toString(), AppSettings.getAlertRingtone(app));

		click(settings, AppSettings.KEY_LANGUAGE);
		// Language opens the system locale settings instead of a list inside the app.
		assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void theMapTypeHasItsMapAndTheHistoryKeepsAtLeastOneMessage()
	{
		// Written straight to the preferences, bypassing the screen, so only the getter's mapping
		// of "6" is tested.
		app.getSharedPreferences(AppSettings.PREF_NAME, 0).edit().putString(AppSettings.KEY_MAP_TYPE, "6").commit();
		assertSame(MapTypeOpenStreetMap.VALUE, AppSettings.getMapType(app));
		// Both zero and a value that is not a number give a history of 1.
		for (String history : new String[] { "0", "y" })
		{
			app.getSharedPreferences(AppSettings.PREF_NAME, 0).edit().putString(AppSettings.KEY_MESSAGE_HISTORY, history).commit();
			assertEquals(1, AppSettings.getMessageHistory(app));
		}
	}

	@Test
	public void clearsTheMapCacheAndTheLogsAndExportsTheLogsAndMessages() throws Exception
	{
		AppSettings settings = openSettings();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Exports land under the package's data folder on external storage, in its logs and sms
		// subfolders.
		File ext = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/data");

		// One cache entry, which shows up as one file in the app's files directory.
		MapCacheHelper.Instance().putCache(MapTypeOpenStreetMap.VALUE, new GPoint(1, 2), 3, new byte[] { 1, 2, 3 });
		assertEquals(1, app.fileList().length);
		confirm(settings, AppSettings.KEY_CLEAR_CACHE);
		assertEquals(0, MapCacheHelper.Instance().getCacheCount());
		// Clearing removes the file as well as the entry count.
		assertEquals(0, app.fileList().length);
		// The preference is enabled again after the clear; the landscape test shows it disabled
		// while the task is still pending.
		assertTrue(settings.findPreference(AppSettings.KEY_CLEAR_CACHE).isEnabled());

		LogLib.Instance().insertLog("log line one", "Test");
		confirm(settings, AppSettings.KEY_EXPORT_LOGS);
		// listFiles()[0] relies on the logs folder holding just the export written here.
		String logs = read(new File(ext, "logs").listFiles()[0]);
		// The export starts with a version line, and its rows hold the tag "Test", a 1 and the
		// message text.
		assertTrue(logs, logs.startsWith("Version: 1.0\n") && logs.contains(", Test, 1, ") && logs.contains("log line one"));
		confirm(settings, AppSettings.KEY_CLEAR_LOGS);
		assertEquals(0, LogLib.Instance().countAllLogs());

		confirm(settings, AppSettings.KEY_EXPORT_SMS);
		// The file name is the current date in yyyy-MM-dd form, worked out again here after the
		// export.
		String[] csv = read(new File(ext, "sms/" + android.text.format.DateFormat.format("yyyy-MM-dd", new Date()) + ".csv")).split("\n");
		String[] samples = app.getResources().getStringArray(R.array.sample_messages);
		assertEquals("Name,Vehicle ID,Report,Date,Type", csv[0]);
		// One header line plus one line for each sample message.
		assertEquals(samples.length + 1, csv.length);
		// Fields are quoted, and the sample car's vehicle ID is "0".
		assertTrue(csv[1], csv[1].startsWith("\"" + app.getString(R.string.sample_car_name) + "\",\"0\",\""));
	}

	@Test
	public void logsClearedPastTheirCapKeepTheEntriesLoggedNext()
	{
		AppSettings settings = openSettings();
		LogLib log = LogLib.Instance();
		// The log is filled to 5001 entries, past the cap of 5000; one transaction keeps it quick.
		synchronized (log)
		{
			// Every insert runs inside one SQLite transaction, so all the rows are committed
			// together.
			SQLiteDatabase db = log.getWritableDatabase();
			db.beginTransaction();
			// Starting from the current count always leaves 5001 rows; from an empty log it
			// inserts i = 0 through 5000.
			for (int i = log.countAllLogs(); i <= 5000; i++)
				log.insertLog("old " + i, "Test");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		// The clear runs while the log holds more entries than the 5000 cap.
		confirm(settings, AppSettings.KEY_CLEAR_LOGS);
		log.insertLog("new one", "Test");
		log.insertLog("new two", "Test");
		// Both entries written after the clear are still there, so nothing pending from the clear
		// trims them away.
		assertEquals(2, log.countAllLogs());
	}

	@Test
	public void backupCopiesTheDataOutAndRestoreBringsItBack() throws Exception
	{
		AppSettings settings = openSettings();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app's private data folder; the backup copies its shared_prefs and databases folders.
		File data = new File(settings.getApplicationInfo().dataDir);
		// Snapshot taken before the backup so the copy can be compared byte for byte.
		byte[] prefs = Files.readAllBytes(new File(data, "shared_prefs/vehicle_list.xml").toPath());

		confirm(settings, AppSettings.KEY_BACKUP);
		assertEquals(app.getString(R.string.str_backup_success), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The package folder holds one entry, the backup folder, whose name the restore chooser
		// offers later.
		File[] backups = new File(Environment.getExternalStorageDirectory(), app.getPackageName()).listFiles();
		assertEquals(1, backups.length);
		assertArrayEquals(prefs, Files.readAllBytes(new File(backups[0], "shared_prefs/vehicle_list.xml").toPath()));
		// The message database is copied as a non-empty file.
		assertTrue(new File(backups[0], "databases/m1movesms.db").length() > 0);

		// After the backup: a new message, the vehicle renamed, another font size, and the exports' folder.
		DalsalixSmsMessage sms = new DalsalixSmsMessage();
		sms.date = new Date();
		sms.content = "Car: Status OK";
		SmsStorageHelper.Instance().insert(sms, SampleVehicle.VEHICLE_ID_SAMPLE);
		app.getSharedPreferences("vehicle_settings_0", 0).edit().putString("name", "Renamed").commit();
		app.getSharedPreferences(AppSettings.PREF_NAME, 0).edit().putString(AppSettings.KEY_MSG_VIEW_FONT_SIZE, "30").commit();
		// A data folder beside the backup, like the one exports create; the chooser count of 1
		// shows that restore does not list it.
		new File(backups[0].getParentFile(), "data").mkdir();
		confirm(settings, AppSettings.KEY_RESTORE);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, chooser.getListView().getAdapter().getCount());
		assertEquals(backups[0].getName(), chooser.getListView().getAdapter().getItem(0));
		shadowOf(chooser).clickOnItem(0);
		// Runs the restore work that was posted to the main looper.
		ShadowLooper.idleMainLooper();

		// The data folder holds the backup's files, and the app starts again in a new process.
		for (String dir : new String[] { "shared_prefs", "databases" })
			for (String name : new File(backups[0], dir).list())
				assertArrayEquals(name, Files.readAllBytes(new File(backups[0], dir + "/" + name).toPath()),
						Files.readAllBytes(new File(data, dir + "/" + name).toPath()));
		// After the restore an alarm holds a pending intent for VehicleList and the process is
		// killed, so the app comes back up on the restored files.
		PendingIntent relaunch = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		assertEquals(VehicleList.class.getName(), shadowOf(relaunch).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void aFolderThatIsNoBackupRestoresNothingAndTheDataStays() throws Exception
	{
		AppSettings settings = openSettings();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The prefs file whose bytes must stay unchanged.
		File prefs = new File(settings.getApplicationInfo().dataDir, "shared_prefs/vehicle_list.xml");
		byte[] before = Files.readAllBytes(prefs.toPath());
		// A folder without backup contents is the only entry, so clickOnItem(0) chooses it.
		new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/notes").mkdirs();
		confirm(settings, AppSettings.KEY_RESTORE);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();

		// The data stays, its databases answer, and the app goes on in its process.
		assertArrayEquals(before, Files.readAllBytes(prefs.toPath()));
		// All the sample messages can still be counted, so the message database still answers
		// after the failed restore.
		assertEquals(app.getResources().getStringArray(R.array.sample_messages).length, SmsStorageHelper.Instance().getMsgCount(SampleVehicle.VEHICLE_ID_SAMPLE));
		// The failure is reported with a toast, not a dialog.
		assertEquals(app.getString(R.string.str_restore_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void withoutACardNothingIsWrittenAndWithoutABackupNothingIsRestored()
	{
		AppSettings settings = openSettings();
		// External storage is not set to mounted here, so each write action ends in the
		// not-available dialog.
		for (String key : new String[] { AppSettings.KEY_EXPORT_LOGS, AppSettings.KEY_EXPORT_SMS, AppSettings.KEY_BACKUP })
		{
			confirm(settings, key);
			assertEquals(app.getString(R.string.str_sd_card_not_available), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		}
		File folder = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
		// None of the three actions creates the package folder when the card is missing.
		assertFalse(folder.exists());

		// The exports' folder is no backup.
		new File(folder, "data").mkdirs();
		confirm(settings, AppSettings.KEY_RESTORE);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// With only the data folder present, the chooser shows a single placeholder item, and
		// choosing it restores nothing.
		assertEquals("No Backup Detected", chooser.getListView().getAdapter().getItem(0));
		shadowOf(chooser).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	@Config(qualifiers = "land")
	public void aTurnedPhoneStaysInLandscapeWhileTheCacheIsCleared()
	{
		AppSettings settings = openSettings();
		// The land qualifier and a 90-degree rotation set up a turned phone.
		shadowOf(settings.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		ArrayList<Runnable> background = new ArrayList<Runnable>();
		// Background work is queued instead of run inline, so the screen can be checked while the
		// clear is still pending.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		confirm(settings, AppSettings.KEY_CLEAR_CACHE);
		// While the task is pending, the orientation is locked to landscape and the preference is
		// disabled.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
		assertFalse(settings.findPreference(AppSettings.KEY_CLEAR_CACHE).isEnabled());
		// Runs the queued background step; idling then lets the task finish on the main thread and
		// release the lock.
		background.get(0).run();
		ShadowLooper.idleMainLooper();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, settings.getRequestedOrientation());
	}

	/** The vehicle list's application_settings menu item opens the settings. */
	private static AppSettings openSettings()
	{
		// Goes through the menu item so the settings screen gets the intent the vehicle list
		// builds.
		VehicleList list = Robolectric.buildActivity(VehicleList.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.application_settings);
		Intent intent = shadowOf(list).getNextStartedActivity();
		AppSettings settings = Robolectric.buildActivity(AppSettings.class, intent).setup().get();
		// Lets work posted while the settings screen starts finish before it is returned.
		ShadowLooper.idleMainLooper();
		return settings;
	}

	/** Taps the preference in the settings list as a user does. */
	private static void click(AppSettings settings, String key)
	{
		// The root adapter lists the preferences in screen order, and performItemClick at an
		// item's index is handled the same way as a tap.
		ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
		// Clicks each position whose item is this preference; if the key is not on screen, nothing
		// is clicked but the looper still idles.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) == settings.findPreference(key))
				settings.getListView().performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the preference, then Yes in its question. */
	private static void confirm(AppSettings settings, String key)
	{
		click(settings, key);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String read(File file) throws Exception
	{
		// Decodes the bytes with the platform's default charset.
		return new String(Files.readAllBytes(file.toPath()));
	}
}
