/*
 * Checks swap on six list types of the map engine through one reflective helper. The helper
 * enqueues three elements, swaps positions 0 and 2, and reads the order back. For the task list,
 * the download count is also checked after the swap.
 */
package com.dalsalix.map.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.ImageByte;
import com.dalsalix.map.type.LoadTileInfo;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Each list of the map engine: three elements enqueued, then the first and the last swapped.
 */
public class ListSwapTest
{
	/**
	 * Calls enqueue, swap and get by reflection, looking up enqueue with the element class passed
	 * in, so one helper serves every list.
	 */
	private static void assertSwapsFirstAndLast(Object list, Class<?> type, Object... e) throws Exception
	{
		for (Object element : e)
			list.getClass().getMethod("enqueue", type).invoke(list, element);
		assertEquals(true, list.getClass().getMethod("swap", int.class, int.class).invoke(list, 0, 2));
		Method get = list.getClass().getMethod("get", int.class);
		// Expects the same elements back in reverse order, with the middle one unmoved.
		assertArrayEquals(new Object[] { e[2], e[1], e[0] },
				new Object[] { get.invoke(list, 0), get.invoke(list, 1), get.invoke(list, 2) });
	}

	@Test
	public void swapOfFirstAndLastExchangesThemInEachList() throws Exception
	{
		assertSwapsFirstAndLast(new GPointList(), GPoint.class, new GPoint(1, 1), new GPoint(2, 2), new GPoint(3, 3));
		assertSwapsFirstAndLast(new PixelList(3), PixelTable.class, new PixelTable(1), new PixelTable(1), new PixelTable(1));
		assertSwapsFirstAndLast(new TileTableList(), TileTable.class, new TileTable(1), new TileTable(1), new TileTable(1));
		// Anonymous subclasses give three distinct ImageByte objects.
		assertSwapsFirstAndLast(new ImageByteList(), ImageByte.class, new ImageByte() {}, new ImageByte() {}, new ImageByte() {});
		assertSwapsFirstAndLast(new LatLangList(), LatLangTable.class, new LatLangTable(1), new LatLangTable(1), new LatLangTable(1));
		LoadTaskList tasks = new LoadTaskList();
		assertSwapsFirstAndLast(tasks, LoadTileInfo.class, new LoadTileInfo(new GPoint(1, 1), 5, false, true),
				new LoadTileInfo(new GPoint(2, 2), 5, false, true), new LoadTileInfo(new GPoint(3, 3), 5, false, false));
		// Two of the three tasks were built with true as their last argument, and the count after
		// the swap is 2.
		assertEquals(2, tasks.getNumberToDownload());
	}
}
