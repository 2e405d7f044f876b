/*
 * Checks ThreadList.swap and MemoryStream's read, skip and append behaviour through small worked
 * byte counts.
 */
package com.dalsalix;

import com.dalsalix.collection.ThreadList;
import com.dalsalix.io.MemoryStream;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The shared library's thread list and memory stream, which no job reaches on its own.
 */
public class SharedLibraryTest
{
	@Test
	public void swapExchangesTheFirstAndLastThreads()
	{
		Thread a = new Thread(), b = new Thread(), c = new Thread();
		ThreadList list = new ThreadList();
		list.add(a);
		list.add(b);
		list.add(c);
		assertTrue(list.swap(0, 2));
		assertSame(c, list.get(0));
		assertSame(b, list.get(1));
		assertSame(a, list.get(2));
	}

	@Test
	public void skipGoesOnFromTheBytesAlreadyRead() throws IOException
	{
		MemoryStream stream = new MemoryStream();
		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		stream.write(data);
		stream.read(new byte[10]);
		// After 10 of the 600 bytes are read, skipping 250 lands on index 260, so the next read
		// returns 260 & 0xff.
		assertEquals(250, stream.skip(250));
		assertEquals(260 & 0xff, stream.read());
		// A skip past the end is capped at the 339 bytes that remain (600 - 261), and the read
		// after it returns -1.
		assertEquals(600 - 261, stream.skip(1000));
		assertEquals(-1, stream.read());
	}

	@Test
	public void aStreamReadToItsEndGoesOnWithWhatIsWrittenLater() throws IOException
	{
		MemoryStream stream = new MemoryStream();
		stream.write(new byte[10]);
		// Only the 10 written bytes are returned, although the buffer holds 20.
		assertEquals(10, stream.read(new byte[20]));
		assertEquals(-1, stream.read());
		byte[] more = new byte[300];
		Arrays.fill(more, (byte) 7);
		stream.write(more);
		byte[] got = new byte[400];
		assertEquals(300, stream.read(got));
		assertArrayEquals(more, Arrays.copyOf(got, 300));
	}
}
