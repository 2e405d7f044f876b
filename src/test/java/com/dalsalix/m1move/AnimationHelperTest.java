package com.dalsalix.m1move;

import com.dalsalix.map.type.GPoint;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AnimationHelperTest
{
	@Test
	public void moveTakesThePointToTheTargetAndStops() throws Exception
	{
		AnimationHelper helper = AnimationHelper.Instance();
		helper.Start();
		GPoint point = new GPoint(10, 40);
		helper.Move(point, 4, 20);
		assertEquals(4, point.getX());
		assertEquals(20, point.getY());

		// The timer's run after 200 ms finds the task stopped: the point stays.
		Thread.sleep(300);
		assertEquals(4, point.getX());
		assertEquals(20, point.getY());
		helper.Cancel();
	}
}
