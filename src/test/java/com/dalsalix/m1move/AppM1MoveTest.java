/*
 * Checks with Robolectric that launching the vehicle list twice sets up the application object and
 * its singletons. The first launch shows the first-run dialogs and the sample vehicle, and the
 * second shows About and asks the launcher for a shortcut. The one test runs two activity
 * instances in turn against the same application. What the first launch stores decides what the
 * second launch shows. The static text helper reads a TextView from an adapter row and is shared
 * with other tests in the package.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.core.MapCacheHelper;
import com.dalsalix.util.LogLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppM1MoveTest
{
	/**
	 * The broadcast action for installing a launcher shortcut; hasShortcut matches broadcast
	 * intents against it.
	 */
	private static final String SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	@Test
	public void launcherStartsWithTheApplication()
	{
		// setup() runs create, start and resume, so the application and the first-run dialogs
		// exist before any assertion.
		ActivityController<VehicleList> first = Robolectric.buildActivity(VehicleList.class).setup();
		VehicleList activity = first.get();

		assertTrue(activity.getApplication() instanceof AppM1Move);
		assertNotNull(LogLib.Instance());
		assertNotNull(SmsStorageHelper.Instance());
		assertNotNull(MapCacheHelper.Instance());

		// First run: the splash, the sample vehicle and, on this Android version, the inbox notice.
		Application app = activity.getApplication();
		// Index 0 of the shown dialogs is the first dialog shown in this test, the splash; the
		// latest dialog, checked further down, is the inbox notice.
		Dialog splash = ShadowDialog.getShownDialogs().get(0);
		assertEquals(app.getString(R.string.qtn_dalsalix_version_info_title) + ": " + app.getString(R.string.version) + "\n\u00A9 Example Corp 2018",
				((TextView) splash.findViewById(R.id.text)).getText().toString());
		// Two rows: the sample vehicle at position 0 and the add-vehicle entry at position 1.
		assertEquals(2, activity.getListAdapter().getCount());
		// the sample car (type 2) has all its messages unread, highlighted
		VehicleListAdapter adapter = (VehicleListAdapter) activity.getListAdapter();
		String[] samples = app.getResources().getStringArray(R.array.sample_messages);
		View row = adapter.getView(0, null, activity.getListView());
		assertEquals(app.getString(R.string.sample_car_name) + " (" + samples.length + ")", text(row, R.id.text1));
		assertEquals(samples[0], text(row, R.id.text2));
		// assertSame checks that the row's icon bitmap is the very object held in the adapter's
		// icon array at index 2.
		assertSame(adapter.mIcons[2], ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap());
		assertEquals(app.getResources().getColor(R.color.bg_unread), ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(app.getString(R.string.qtn_dalsalix_menu_addvehicle), text(adapter.getView(1, null, activity.getListView()), R.id.text1));
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.str_dalsalix_kitkat_notif_title), shadowOf(notice).getTitle().toString());
		// The first launch broadcasts no shortcut request.
		assertFalse(hasShortcut(shadowOf(app).getBroadcastIntents()));
		// The notice is answered through VehicleMenuTest.ok before the first activity is torn
		// down.
		VehicleMenuTest.ok(notice);
		first.pause().stop().destroy();

		// The next start shows About in place of the splash and asks the launcher for a shortcut.
		activity = Robolectric.buildActivity(VehicleList.class).setup().get();
		// On the second launch the latest dialog is About.
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.gtn_dalsalix_app_navitxt), shadowOf(about).getTitle().toString());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The dialog shown just before About is no longer showing.
		assertFalse(shown.get(shown.size() - 2).isShowing());
		assertTrue(hasShortcut(shadowOf(app).getBroadcastIntents()));
		// The relaunch does not add the sample vehicle again, so there are still two rows.
		assertEquals(2, activity.getListAdapter().getCount());
	}

	/**
	 * Package-private so other tests here can read a row's text; it throws ClassCastException if
	 * the view with that id is not a TextView.
	 */
	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean hasShortcut(List<Intent> broadcasts)
	{
		// Stops at the first intent with the shortcut action and decides by that intent alone,
		// comparing the class of its wrapped EXTRA_SHORTCUT_INTENT target with VehicleList.
		for (Intent i : broadcasts)
			if (SHORTCUT.equals(i.getAction()))
				return VehicleList.class.getName().equals(((Intent) i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
		return false;
	}
}
