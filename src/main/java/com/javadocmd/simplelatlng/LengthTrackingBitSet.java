/*
 * Every write override calls super first and then trackIndex, which can only raise highestIndex.
 * The clear methods are not overridden here, so clearing bits never lowers the reported size.
 */
package com.javadocmd.simplelatlng;

import java.util.BitSet;

/**
 * A BitSet that keeps track of the highest index written to, so its size
 * returns that index plus one.
 */
class LengthTrackingBitSet extends BitSet {

	private static final long serialVersionUID = 4630759467120792604L;

	private int highestIndex;

	public LengthTrackingBitSet() {
		super();
		// -1 means nothing written yet, so size() starts at 0.
		this.highestIndex = -1;
	}

	/**
	 * Keeps the maximum index seen; a write below the current high mark leaves it unchanged, so
	 * size() never shrinks.
	 */
	private void trackIndex(int index) {
		if(index > this.highestIndex) {
			this.highestIndex = index;
		}
	}

	@Override
	public void flip(int bitIndex) {
		super.flip(bitIndex);
		trackIndex(bitIndex);
	}

	@Override
	public void flip(int fromIndex, int toIndex) {
		super.flip(fromIndex, toIndex);
		trackIndex(toIndex);
	}

	@Override
	public void set(int bitIndex) {
		super.set(bitIndex);
		trackIndex(bitIndex);
	}

	@Override
	public void set(int fromIndex, int toIndex) {
		super.set(fromIndex, toIndex);
		trackIndex(toIndex);
	}

	@Override
	public void set(int fromIndex, int toIndex, boolean set) {
		super.set(fromIndex, toIndex, set);
		trackIndex(toIndex);
	}

	@Override
	public void set(int bitIndex, boolean set) {
		super.set(bitIndex, set);
		// A false write still counts: on an empty set, set(7, false) makes size() 8 while
		// BitSet.length() stays 0.
		trackIndex(bitIndex);
	}

	@Override
	public int size() {
		// Not the allocated capacity BitSet.size() normally reports: bits written as false via
		// set(i, false) count too, which Geohasher needs to keep trailing zero bits.
		return this.highestIndex + 1;
	}
}
