/*
 * Fixed-size object ring buffer indexed by a bit mask: getHead takes the oldest entry, or null
 * when empty, and enqueue drops its item when full.
 */
package com.dalsalix.collection;

/**
 * A more memory and cpu friendly queue, supports deque and enqueue operations.
 */
public class CircularList {

	private int head, tail;
	private Object list[];
	private int mask;

	public CircularList(int size) {

		int tmpSize = 1;
		while (tmpSize < size) {
			// Capacity is the first power of four not below size, so 5 gives 16; one slot always
			// stays empty, so capacity 1 holds nothing.
			tmpSize = tmpSize << 2;
		}
		list = new Object[tmpSize];
		mask = tmpSize - 1;

	}

	public int getCapacity() {

		return list.length;
	}

	public synchronized int getHeadValue() {
		return head;
	}

	public synchronized int getTailValue() {
		return tail;
	}

	public synchronized Object getHead() {

		Object v = null;

		if (head != tail) {
			v = list[head];
			head = (head + 1) & mask;
		}

		return v;

	}

	public synchronized void enqueue(Object o) {

		int newTail = (tail + 1) & mask;

		if (head != newTail) {
			list[tail] = o;
			tail = newTail;
		}

	}

}
