/*
 * Keeps the last capacity items in a LinkedList guarded by the instance lock. add trims from the
 * front, and readers take either the newest entries or a snapshot copy.
 */
package com.dorbenex.zen.utlis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A fixed-capacity history: adding to a full buffer drops the oldest item. Iteration runs from the
 * oldest item to the newest, over a copy, so the buffer may change meanwhile.
 */
public class HistoryBuffer<T> implements Iterable<T> {

	final int capacity;
	private final LinkedList<T> items = new LinkedList<T>();

	public HistoryBuffer(int capacity) {
		this.capacity = capacity;
	}

	public synchronized void add(T item) {
		items.addLast(item);
		// One add removes at most one item, so the size stays at capacity: with capacity 3 holding
		// a, b, c, adding d leaves b, c, d. With capacity 0, every add is dropped at once.
		if (items.size() > capacity) {
			items.removeFirst();
		}
	}

	/** Null when the buffer is empty. */
	public synchronized T getNewestItem() {
		return items.isEmpty() ? null : items.getLast();
	}

	/** Null when the buffer holds fewer than two items. */
	public synchronized T getSecondNewestItem() {
		return items.size() < 2 ? null : items.get(items.size() - 2);
	}

	@Override
	public synchronized Iterator<T> iterator() {
		return new ArrayList<T>(items).iterator();
	}
}
