package com.dalsalix.m1move.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest
{
	@Test
	public void trackerSmsNotifiesOrUpdatesTheOpenList() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(VehicleList.VEHICLE_PREFS + "3", 0).edit().putString("name", "Car3").putString("number", "+358401234567").commit();
		app.getSharedPreferences(VehicleList.LIST_PREFS, 0).edit().putString(VehicleList.LIST_KEY, "3").commit();
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		// No vehicle list open: the status bar shows the message.
		receive(app, 1, "Car3: Battery low");
		waitFor(() -> notes.size() == 1);
		Notification n = notes.getNotification(1);
		assertEquals(R.drawable.icon, n.icon);
		assertEquals("Car3", n.tickerText.toString());
		assertEquals("Car3", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Car3: Battery low", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(VehicleList.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_ALL, n.defaults);

		// With the list open (it clears the notification), its row takes the new count and status.
		ActivityController<VehicleList> controller = Robolectric.buildActivity(VehicleList.class).setup();
		ListView list = controller.get().getListView();
		receive(app, 2, "Car3: Battery ok");
		waitFor(() -> text(list, R.id.text1).equals("Car3 (2)"));
		assertEquals("Car3: Battery ok", text(list, R.id.text2));
		assertEquals(0, notes.size());
		controller.destroy();
	}

	/**
	 * Sends SMS_RECEIVED as the phone does, with one GSM deliver PDU (UCS-2 text) from the car's
	 * number, stamped 2024-01-01 12:minute.
	 */
	private static void receive(Context app, int minute, String text) throws Exception
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0, 4, 12, (byte) 0x91, 0x53, 0x48, 0x10, 0x32, 0x54, 0x76 });
		byte[] body = text.getBytes("UTF-16BE");
		pdu.write(new byte[] { 0, 8, 0x42, 0x10, 0x10, 0x21, (byte) (minute % 10 << 4 | minute / 10), 0, 0, (byte) body.length });
		pdu.write(body);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
		app.sendOrderedBroadcast(sms, null);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(ListView list, int id)
	{
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}
}
