/*
 * Builds the vehicle list as a device would start it and lets six seconds of main-looper time
 * pass. It then prints the title, each list row's two lines, and the latest dialog with its
 * message and visible buttons. Last, it draws the window into a 480 by 800 PNG, with native
 * graphics mode so the drawing has real pixels.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as a phone does it: Robolectric is the host. Not a test (the test command does not
 * run it): README's start command runs it, it prints what the screen shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppM1Move.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		VehicleList activity = Robolectric.buildActivity(VehicleList.class).setup().get();
		// Runs what the start posts to the main looper within the next six seconds, before
		// anything is read.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

		System.out.println("Window title: " + activity.getTitle());
		ListView list = activity.getListView();
		View root = activity.getWindow().getDecorView();
		// The window is measured and laid out at exactly 480 by 800 so that it has a size to draw
		// at.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Each row is built fresh from the adapter with no recycled view, so every item
			// prints, not just the ones that fit on screen.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.text1)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.text2)).getText());
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog still showing is printed; getLatestDialog gives null when none was
		// created.
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			TextView text = (TextView) dialog.findViewById(R.id.text);
			if (text != null)
				System.out.println("  " + text.getText());
			if (dialog instanceof AlertDialog)
			{
				CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
				if (message != null)
					System.out.println("  " + message);
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE })
				{
					Button b = ((AlertDialog) dialog).getButton(which);
					// A button is printed only if the dialog has it and it is visible.
					if (b != null && b.getVisibility() == View.VISIBLE)
						System.out.println("  [" + b.getText() + "]");
				}
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// try-with-resources closes the stream. The target folder must exist relative to the
		// working directory, or the open throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
