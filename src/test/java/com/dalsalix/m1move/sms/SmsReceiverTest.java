/*
 * Checks the two ways an incoming vehicle reply reaches the user. With no vehicle list on screen,
 * it becomes a status bar notification that opens the list. With the list open, the row updates in
 * place, the notification is cleared, and the notification sound plays and is then released.
 * Replies are injected through TrackerReplyTest.receive and awaited with its waitFor.
 */
package com.dalsalix.m1move.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.m1move.R;
import com.dalsalix.m1move.VehicleList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static com.dalsalix.m1move.sms.TrackerReplyTest.receive;
import static com.dalsalix.m1move.sms.TrackerReplyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest
{
	@Test
	public void trackerSmsNotifiesOrUpdatesTheOpenList() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Vehicle 3 with the sender number used below; the list preference makes it the only
		// listed vehicle.
		app.getSharedPreferences(VehicleList.VEHICLE_PREFS + "3", 0).edit().putString("name", "Car3").putString("number", "+358401234567").commit();
		app.getSharedPreferences(VehicleList.LIST_PREFS, 0).edit().putString(VehicleList.LIST_KEY, "3").commit();
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		// No vehicle list open: the status bar shows the message.
		receive(app, "+358401234567", 1, "Car3: Battery low");
		// receive idles the main looper only once, so the test polls until the notification shows
		// up.
		waitFor(() -> notes.size() == 1);
		// The notification is looked up by id 1.
		Notification n = notes.getNotification(1);
		assertEquals(R.drawable.icon, n.icon);
		assertEquals("Car3", n.tickerText.toString());
		assertEquals("Car3", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Car3: Battery low", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(VehicleList.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Masks out every other flag, so only auto-cancel is compared.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_ALL, n.defaults);

		// With the list open (it clears the notification), its row takes the new count and status,
		// and the notification sound plays and is released when it ends.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// The default notification sound was given media info above so the player shadow can
		// prepare it; this one-slot array lets the create listener, a lambda, hand that shadow
		// back to the test.
		ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);
		// The list opens after the first reply and is taken to the resumed state by setup.
		ActivityController<VehicleList> controller = Robolectric.buildActivity(VehicleList.class).setup();
		ListView list = controller.get().getListView();
		receive(app, "+358401234567", 2, "Car3: Battery ok");
		// The row title carries the message count, which is now 2.
		waitFor(() -> text(list, R.id.text1).equals("Car3 (2)"));
		assertEquals("Car3: Battery ok", text(list, R.id.text2));
		assertEquals(0, notes.size());
		waitFor(() -> sound[0] != null && sound[0].getState() == ShadowMediaPlayer.State.STARTED);
		// Advancing the main looper by one second lets playback run to its end, after which the
		// player must be in the END state.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.END, sound[0].getState());
		// Ends the list activity's life cycle.
		controller.destroy();
	}

	/**
	 * Builds row 0 afresh from the adapter, with no recycled view, and reads one of its text
	 * views.
	 */
	private static String text(ListView list, int id)
	{
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}
}
