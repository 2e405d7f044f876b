/*
 * Feeds raw SMS_RECEIVED broadcasts into the app and checks what a vehicle reply becomes: a stored
 * message, a notification, an alert dialog and a message screen. It also checks which senders a
 * reply is matched to. receive builds the binary PDU by hand and sends it as an ordered broadcast.
 * vehicle registers a vehicle and makes it the only one listed, stored reads back what was kept,
 * and waitFor polls the main looper until a condition holds. receive and waitFor are public static
 * because the receiver and map tests import them.
 */
package com.dalsalix.m1move.sms;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;
import android.widget.TextView;

import com.dalsalix.m1move.AppSettings;
import com.dalsalix.m1move.MessageView;
import com.dalsalix.m1move.R;
import com.dalsalix.m1move.SmsAlert;
import com.dalsalix.m1move.VehicleList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerReplyTest
{
	@Test
	public void alarmIsStoredAndOpensTheAlertThenTheMessage() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		vehicle(app, "5", "+358401234567");
		// Two trailing spaces make the text an alarm, as the type table in the third test also
		// shows.
		String alarm = "Car5: ALARM Door opened at Main St 1, Helsinki, 60.16952 24.93545  ";

		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		receive(app, "+358401234567", 0, alarm);
		// The notification is the first visible effect, so the test waits for it before reading
		// storage.
		waitFor(() -> notes.size() == 1);
		ArrayList<DalsalixSmsMessage> stored = stored("5");
		assertEquals(1, stored.size());
		assertEquals(alarm, stored.get(0).content);
		assertEquals(DalsalixSmsMessage.TYPE_ALARM, stored.get(0).getType());

		// The receiver started the alert activity, and the test builds that activity itself from
		// the captured intent.
		Intent alert = shadowOf(app).getNextStartedActivity();
		SmsAlert alertActivity = Robolectric.buildActivity(SmsAlert.class, alert).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Car5", shadowOf(dialog).getTitle().toString());
		// Confirming the alert must clear the notification, finish the alert and start the message
		// screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, notes.size());
		assertTrue(alertActivity.isFinishing());

		Intent open = shadowOf(alertActivity).getNextStartedActivity();
		MessageView view = Robolectric.buildActivity(MessageView.class, open).setup().get();
		// The title shows the vehicle name and position 1 of 1 stored message.
		assertEquals("Car5 (1/1)", view.getTitle().toString());
		assertEquals(alarm, ((TextView) view.findViewById(R.id.message_text)).getText().toString());
	}

	/**
	 * A reply is the vehicle's in whichever form its number comes (0..., +358..., 00358...) and
	 * is kept from the inbox; other senders' SMS go on to it. With alerts off an alarm only notifies.
	 */
	@Test
	public void senderFormsInboxAndAlertSettings() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		vehicle(app, "6", "+358409876543");
		// With alerts off, an alarm must notify but start no activity.
		app.getSharedPreferences(AppSettings.PREF_NAME, 0).edit().putBoolean(AppSettings.KEY_ALERTS, false).commit();
		final ArrayList<String> inbox = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// At priority 0 this receiver acts as a plain inbox that the ordered broadcast reaches;
		// the assertion below expects only the foreign sender's text to arrive here.
		filter.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Decodes the first PDU back to its body text.
				inbox.add(SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]).getMessageBody());
			}
		}, filter);
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		// A national 0... form here and a 00358... form below are matched against the stored
		// +358... number of vehicle 6.
		receive(app, "0409876543", 0, "Car6: ALARM Power cut  ");
		receive(app, "+15551234567", 0, "Hello");
		receive(app, "00358409876543", 0, "Car6: Ignition on");
		// Both vehicle replies are stored, and there is one notification.
		waitFor(() -> stored("6").size() == 2 && notes.size() == 1);
		assertArrayEquals(new String[] { "Hello" }, inbox.toArray());
		// No alert activity was started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * The type a reply is stored with follows its ending, its coordinates and any link.
	 */
	@Test
	public void typeFollowsEndingCoordinatesAndLinks()
	{
		String at = "Car: Main St 1, Helsinki, 60.16952 24.93545";
		String trip = "Car: Trip start 08:15 at Main St, 60.16952 24.93545, end 09:02 at Airport Rd, 60.31720 24.96330";
		// Trailing spaces decide between find, alarm and plain coordinates: one space, two spaces,
		// none. A link makes the reply info even with coordinates. A distance part makes it
		// find-near, while an at part with coordinates and no distance stays find.
		Object[][] cases = {
			{ at + " ", DalsalixSmsMessage.TYPE_FIND }, { at + "  ", DalsalixSmsMessage.TYPE_ALARM },
			{ at, DalsalixSmsMessage.TYPE_WITH_COORDINATE }, { trip + "  ", DalsalixSmsMessage.TYPE_TRIP },
			{ "Car: http://x.y/?q= 60.16952 24.93545 ", DalsalixSmsMessage.TYPE_INFO },
			{ "Car: 3 nearest locations: 1.2 km N of Central Station ", DalsalixSmsMessage.TYPE_FIND_NEAR },
			{ "Car: nearest locations at Main St, 60.16952 24.93545 ", DalsalixSmsMessage.TYPE_FIND } };
		for (Object[] c : cases)
		{
			DalsalixSmsMessage sms = new DalsalixSmsMessage();
			sms.content = (String) c[0];
			// The content is the failure message, so a failing case names itself.
			assertEquals(sms.content, c[1], sms.getType());
		}
	}

	static ArrayList<DalsalixSmsMessage> stored(String id)
	{
		ArrayList<DalsalixSmsMessage> list = new ArrayList<DalsalixSmsMessage>();
		// Collects the messages stored under one vehicle id.
		SmsStorageHelper.Instance().selectAll(list, id, null);
		return list;
	}

	static void vehicle(Context app, String id, String number)
	{
		app.getSharedPreferences(VehicleList.VEHICLE_PREFS + id, 0).edit().putString("name", "Car" + id).putString("number", number).commit();
		// Overwrites the list key with this single id, so each call leaves only that vehicle
		// listed.
		app.getSharedPreferences(VehicleList.LIST_PREFS, 0).edit().putString(VehicleList.LIST_KEY, id).commit();
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Up to 400 rounds of idling the main looper and sleeping 25 ms, about ten seconds, while
		// work on other threads catches up; the final assert fails the test if the condition never
		// held.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Sends SMS_RECEIVED as the phone does: one GSM deliver PDU with the UCS-2 text, from an
	 * international (+) or national number, stamped 2024-01-01 12:minute.
	 */
	public static void receive(Context app, String from, int minute, String text) throws Exception
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The address length byte counts digits, not bytes, so the plus sign is dropped first.
		String digits = from.replace("+", "");
		// The last byte here is the type of address, chosen by whether the number starts with a
		// plus.
		pdu.write(new byte[] { 0, 4, (byte) digits.length(), (byte) (from.startsWith("+") ? 0x91 : 0x81) });
		// An odd digit count is padded with F to fill the last byte.
		digits += digits.length() % 2 == 0 ? "" : "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		// UTF-16BE bytes match the UCS-2 coding the PDU declares.
		byte[] body = text.getBytes("UTF-16BE");
		// The minute's digits are swapped the same way, so minute 12 becomes 0x21. The final byte
		// is the body length in bytes, so the text must stay within 255 bytes.
		pdu.write(new byte[] { 0, 8, 0x42, 0x10, 0x10, 0x21, (byte) (minute % 10 << 4 | minute / 10), 0, 0, (byte) body.length });
		pdu.write(body);
		// The broadcast is ordered, so a higher-priority receiver can stop it before
		// lower-priority ones see it.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"), null);
		// Runs what is queued on the main looper once; callers use waitFor for anything slower.
		ShadowLooper.idleMainLooper();
	}
}
