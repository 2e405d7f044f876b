package com.dalsalix.m1move;

import android.compat.Compatibility;

import com.dalsalix.m1move.sms.SmsReceiver;
import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.core.MapCacheHelper;
import com.dalsalix.thread.JobUtil;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The manifest's AppM1Move for tests. A phone starts every run in a new process; Robolectric
 * keeps static fields from one test to the next, with the databases closed. So this stops the
 * job queues left running (SMS still waiting to go out) and clears the app's singletons and the
 * list of open screens first, then starts AppM1Move as it is.
 * A cleared preferences file tells its listeners (with a null key) only under the compatibility
 * change CALLBACK_ON_CLEAR_CHANGE, which a phone turns on from target SDK 30; the manifest targets
 * 22, so that change is off here too, where Robolectric would have it on.
 */
public class TestAppM1Move extends AppM1Move
{
	static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

	@Override
	public void onCreate()
	{
		Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate()
		{
			@Override
			public boolean isChangeEnabled(long changeId)
			{
				return changeId != CALLBACK_ON_CLEAR_CHANGE;
			}
		});
		JobUtil.StopAllInstance();
		try
		{
			for (Class<?> c : new Class<?>[] { SmsStorageHelper.class, MapCacheHelper.class })
			{
				Field f = c.getDeclaredField("_singleInstance");
				f.setAccessible(true);
				f.set(null, null);
			}
			Field f = SmsReceiver.class.getDeclaredField("popupContexts");
			f.setAccessible(true);
			((List<?>) f.get(null)).clear();
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
		super.onCreate();
	}
}
