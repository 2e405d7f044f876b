package com.dalsalix.m1move;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class VehicleListTest
{
	@Test
	public void listShowsEachVehicleAndTheAddRow()
	{
		ActivityController<VehicleList> controller = Robolectric.buildActivity(VehicleList.class).setup();
		VehicleList list = controller.get();
		VehicleListAdapter adapter = (VehicleListAdapter) list.getListAdapter();
		for (Bitmap icon : adapter.mIcons)
			assertNotNull(icon);

		// The first start adds the sample car (type 2) with all its messages unread, highlighted.
		String[] samples = list.getResources().getStringArray(R.array.sample_messages);
		View row = adapter.getView(0, null, list.getListView());
		assertEquals(list.getString(R.string.sample_car_name) + " (" + samples.length + ")", text(row, R.id.text1));
		assertEquals(samples[0], text(row, R.id.text2));
		assertSame(adapter.mIcons[2], icon(row));
		assertEquals(list.getResources().getColor(R.color.bg_unread), ((ColorDrawable) row.getBackground()).getColor());

		View add = adapter.getView(1, null, list.getListView());
		assertEquals(list.getString(R.string.qtn_dalsalix_menu_addvehicle), text(add, R.id.text1));
		assertEquals("", text(add, R.id.text2));
		assertSame(adapter.mIcons[0], icon(add));
		controller.destroy();
	}

	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Bitmap icon(View row)
	{
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
	}
}
