package com.dalsalix.m1move;

import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.core.MapCacheHelper;
import com.dalsalix.util.LogLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppM1MoveTest
{
	@Test
	public void launcherStartsWithTheApplication()
	{
		VehicleList activity = Robolectric.buildActivity(VehicleList.class).setup().get();

		assertTrue(activity.getApplication() instanceof AppM1Move);
		assertNotNull(LogLib.Instance());
		assertNotNull(SmsStorageHelper.Instance());
		assertNotNull(MapCacheHelper.Instance());
	}
}
