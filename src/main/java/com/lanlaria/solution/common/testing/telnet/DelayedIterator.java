package com.lanlaria.solution.common.testing.telnet;

import java.util.Iterator;

/** An iterator that suspends a certain period of time before each next() call.
* This emulates a delay, for example for network communications, when sending
* packets one at a time. */

public class DelayedIterator<E> implements Iterator<E> {
	/**
	 * Wrapped iterator. hasNext and next are synchronized on this object, which checkFinished also
	 * locks.
	 */
	private Iterator<E> iterator;
	private long delay;

	public DelayedIterator(Iterator<E> iterator, long delay) {
		this.iterator = iterator;
		this.delay = delay;
	}

	public long getDelay() {
		return delay;
	}

	/**
	 * Not synchronized, so a change takes effect on the next call to next().
	 */
	public void setDelay(long delay) {
		this.delay = delay;
	}
	
	public synchronized boolean hasNext() {
		return iterator.hasNext();
	}

	public synchronized E next() {
		// The sleep happens before every element, including the first. An interrupt is logged and
		// the element is still returned.
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		return iterator.next();
	}

	/** Throws UnsupportedOperationException. */
	public void remove() {
		throw new UnsupportedOperationException("DelayedIterator does not support remove()");
	}
}
