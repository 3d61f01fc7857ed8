package com.welsaza.actreceiver.comm;

/**
 * Simple iterator over integer arrays.
 *
 */
final class ArrayIterator {

	private int[] array;
	private int curPos;

	/** 
	 * Constructor that returns a "null iterator" with no array set.
	 * The array needs to be set before calling the iterator methods
	 * to avoid NullPointerExceptions!
	 */
	ArrayIterator() {
		;
	}

	ArrayIterator(int[] array) {
		setArray(array);
	}

	void setArray(int[] array) {
		this.array = array;
		curPos = 0;
	}

	boolean hasNext() {
		return hasNext(1);
	}

	int next() {
		if (curPos >= array.length) throw new IllegalStateException("There is no next element!");
		return array[curPos++];
	}

	/**
	 * True if at least count elements remain. hasNext(0) is true even at the end.
	 */
	boolean hasNext(int count) {
		return (curPos + count <= array.length);
	}

	/**
	 * There is no bounds check here; reading past the end throws ArrayIndexOutOfBoundsException.
	 * Check hasNext(count) first.
	 */
	int[] next(int count) {
		int[] next = copyOfRange(array, curPos, curPos + count);
		curPos += count;
		return next;
	}

	/**
	 * Copies the range [from, to) of the source array into a new array.
	 */
	private int[] copyOfRange(int[] source, int from, int to) {
		int[] dest = new int[to - from];
		for (int i=0; i<dest.length; i++) {
			dest[i] = source[i + from];
		}
		return dest;
	}

	void skipNext() {
		skipNext(1);
	}

	/**
	 * May move past the end; after that hasNext() is false and next() throws.
	 */
	void skipNext(int count) {
		curPos += count;
	}


}
