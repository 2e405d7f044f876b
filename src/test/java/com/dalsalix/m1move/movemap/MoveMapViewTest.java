/*
 * Takes a stored nearest-locations reply from the message screen onto its map view. For each of
 * five themes picked from the options menu, it checks where the theme placed every point. Expected
 * pixels come from the view size alone: the farthest distance sets the scale, and each point lies
 * its distance times that scale from the centre, in the direction opposite to its compass word.
 * Each pass also draws the view into a bitmap.
 */
package com.dalsalix.m1move.movemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import com.dalsalix.m1move.MessageView;
import com.dalsalix.m1move.R;
import com.dalsalix.m1move.VehicleListData;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.m1move.sms.SmsStorageHelper;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoveMapViewTest {

	/**
	 * Allows one pixel either way on each axis, enough for the integer centre cx, cy used in the
	 * expectations.
	 */
	private static void assertAt(Point p, double x, double y) {
		assertEquals(x, p.getX(), 1);
		assertEquals(y, p.getY(), 1);
	}

	@Test
	public void findNearReplyDrawsPointsByDistanceAndDirectionInEveryTheme() {
		Application app = RuntimeEnvironment.getApplication();
		// Registers vehicle 7 under its settings file, so the message stored below belongs to a
		// named vehicle.
		app.getSharedPreferences("vehicle_settings_7", Context.MODE_PRIVATE).edit()
				.putString("name", "Car").putString("number", "+1234567890").commit();
		DalsalixSmsMessage sms = new DalsalixSmsMessage();
		sms.date = new Date();
		// One at part and two distance parts, 1.2 km and 10 km; the 10 km part is the farthest and
		// sets the scale.
		sms.content = "Car: nearest locations at Main Street 5, 1.2 km N of Park Hotel, 10 km SE of Airport ";
		SmsStorageHelper.Instance().insert(sms, "7");
		// Opens the first stored message of vehicle 7.
		Intent intent = new VehicleListData(app, null, "7").createIntent(app, MessageView.class)
				.putExtra("message_index", 0);
		MessageView activity = Robolectric.buildActivity(MessageView.class, intent).setup().get();
		// The map button adds the map view as the last child of the text container, which is where
		// it is fetched below.
		activity.findViewById(R.id.button_map).performClick();

		ViewGroup box = activity.findViewById(R.id.message_text_container);
		MoveMapView view = (MoveMapView)box.getChildAt(box.getChildCount() - 1);
		// Menu item ids and expected theme classes are parallel arrays, so their order must match.
		int[] items = {R.id.move_map_theme1, R.id.move_map_theme2, R.id.move_map_theme3,
				R.id.move_map_theme4, R.id.move_map_theme5};
		Class<?>[] themes = {ThemeGeneral.class, ThemeNight.class, ThemeLove.class, ThemeRadar.class, ThemePaper.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			// Lets the work posted by the menu click run before the theme is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Theme theme = view.theme;
			assertEquals(themes[i], theme.getClass());
			// the farthest point, 10 km, lies at 45 % of the smaller side from the centre
			double km = Math.min(view.getWidth(), view.getHeight()) * 0.045;
			// If the smaller side were 480 px, km would be 21.6 px and the 10 km point would lie
			// 216 px from the centre, 45 % of 480.
			assertEquals(km, theme.scale, 1e-6);
			int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
			// SE is 45 degrees off both axes, so each axis gets 10 km times the square root of one
			// half, about 7.07 km.
			double diagonal = 10 * km * Math.sqrt(0.5);
			assertAt(theme.points.get(0), cx, cy); // at Main Street 5
			assertAt(theme.points.get(1), cx, cy + 1.2 * km); // the car is N of Park Hotel: it is below
			// The label is checked only in themes that show distance text, with 1.2 printed to two
			// decimals.
			if (theme.showDistanceText)
				assertTrue(theme.points.get(1).toString().startsWith(" Park Hotel (1.20 km) "));
			assertAt(theme.points.get(2), cx - diagonal, cy - diagonal); // SE of Airport: up left
			// Drawing into an off-screen bitmap runs each theme's paint code once, so a throw
			// there fails the test.
			view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}
}
