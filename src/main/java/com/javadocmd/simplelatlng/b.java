package com.javadocmd.simplelatlng;

import java.util.BitSet;

/**
 * A BitSet that keeps track of the highest index written to, so its size
 * returns that index plus one.
 */
class b extends BitSet {

	private static final long a = 4630759467120792604L;

	private int b;

	public b() {
		super();
		// -1 means nothing written yet, so size() starts at 0.
		this.b = -1;
	}

	private void a(int index) {
		if(index > this.b) {
			this.b = index;
		}
	}

	@Override
	public void flip(int bitIndex) {
		super.flip(bitIndex);
		a(bitIndex);
	}

	@Override
	public void flip(int fromIndex, int toIndex) {
		super.flip(fromIndex, toIndex);
		a(toIndex);
	}

	@Override
	public void set(int bitIndex) {
		super.set(bitIndex);
		a(bitIndex);
	}

	@Override
	public void set(int fromIndex, int toIndex) {
		super.set(fromIndex, toIndex);
		a(toIndex);
	}

	@Override
	public void set(int fromIndex, int toIndex, boolean set) {
		super.set(fromIndex, toIndex, set);
		a(toIndex);
	}

	@Override
	public void set(int bitIndex, boolean set) {
		super.set(bitIndex, set);
		a(bitIndex);
	}

	@Override
	public int size() {
		// Not the allocated capacity BitSet.size() normally reports: bits written as false via
		// set(i, false) count too, which Geohasher needs to keep trailing zero bits.
		return this.b + 1;
	}
}
