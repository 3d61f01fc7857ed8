package com.welsaza.actreceiver.comm;

/**
 * This utility class collects useful bit level operations.
 * 
 */
public final class BitOps {

	/** Use this constant for high nibble operations*/
	public static final int HIGH_NIBBLE = 0;
	/** Use this constant for low nibble operations*/
	public static final int LOW_NIBBLE = 1;

	private BitOps() {
		// prevent instantiation
	}

	/**
	 * Returns an integer value of two bytes, where
	 * the first (left) byte is the <b>high byte</b>,
	 * and the second (right) byte is the <b>low byte</b>.
	 * 
	 * @param high most significant byte for the resulting int
	 * @param low  least significant byte for the resulting int
	 * @return 16 bit integer value
	 * 
	 * @throws IllegalArgumentException if at least one of the
	 * 		parameters is out of allowed range (0 .. 255)
	 */
	public static int to16Bit(int high, int low) {
		// Example: to16Bit(0x12, 0x34) = 0x1234 = 4660.
		return (check8BitRange(high) << 8) + check8BitRange(low);
	}

	/**
	 * Returns an integer value of three bytes, where
	 * the first byte is the <b>high byte</b>,
	 * the second byte is the <b>middle byte</b> and
	 * the third byte is the <b>low byte</b>.
	 * 
	 * @param high most significant byte for the resulting int
	 * @param middle byte to be inserted into the resulting int
	 * @param low  least significant byte for the resulting int
	 * @return 24 bit integer value
	 * 
	 * @throws IllegalArgumentException if at least one of the
	 * 		parameters is out of allowed range (0 .. 255)
	 */
	public static int to24Bit(int high, int middle, int low) {
		// Example: to24Bit(1, 2, 3) = 0x010203 = 66051. The result never exceeds 0xFFFFFF, so it
		// is always non-negative.
		return (check8BitRange(high) << 16) + (check8BitRange(middle) << 8) + check8BitRange(low);
	}

	/**
	 * Returns an integer value of two 16 bit values, where
	 * the first (left) value is the <b>high part</b>,
	 * and the second (right) value is the <b>low part</b>.
	 * 
	 * @param high most significant two bytes for the resulting int
	 * @param low  least significant two bytes for the resulting int
	 * @return 32 bit integer value
	 * 
	 * @throws IllegalArgumentException if at least one of the
	 * 		parameters is out of allowed range (0 .. 65535)
	 */
	public static int to32Bit(int high, int low) {
		// A high part of 32768..65535 sets the sign bit, so the result is negative:
		// to32Bit(0xFFFF, 0) = -65536.
		return (check16BitRange(high) << 16) + check16BitRange(low);
	}

    /**
     * Returns a 64bit long value made of two 32bit values.
     * @param high most significant four bytes for the resulting 64bit value
     * @param low  least significant four bytes for the resulting 64bit value
     * @return 64 bit integer value
     *
     */
    public static long to64Bit(int high, int low) {
        // There is no range check. low is taken as its unsigned 32 bits, so a negative low, such as
        // to32Bit gives for a high half of 32768 or more, fills the lower half: to64Bit(1, -1) =
        // 0x1FFFFFFFF.
        return ((long)high << 32) + (low & 0xFFFFFFFFL);
    }

    /**
	 * Returns an array filled with two byte values, where
	 * the first value is the high byte value of the 16bit value,
	 * and the second value is the low byte value of the
	 * 16bit value. 
	 * @param number16Bit the integer to split into two bytes
	 * @return two byte array containing the values of the integer
	 * 		passed in. The high byte value is in array position 0,
	 * 		the low byte value is in array position 1.
	 */
	public static int[] toBytesFrom16Bit(int number16Bit) {
		// Bits above 16 are dropped: 0x12345 gives {0x23, 0x45}, and -1 gives {255, 255}.
		return new int[] {
				(number16Bit >> 8) & 0xFF,
				(number16Bit) & 0xFF
		};
	}

	private static int check8BitRange(int byteValue) {
		if (byteValue > 255 || byteValue < 0) {
			throw new IllegalArgumentException("Not a byte value: " + byteValue);
		}
		return byteValue;
	}

	private static int check16BitRange(int byteValue) {
		if (byteValue > 65535 || byteValue < 0) {
			throw new IllegalArgumentException("Not a byte value: " + byteValue);
		}
		return byteValue;
	}

	/**
	 * Extracts the bit for the given position.
	 * @param byteValue an integer in the range 0..255
	 * @param position bit position to extract, in
	 *        the range 0 .. 7
	 * @return value of the bit at the given position
	 */
	public static boolean getBit(int byteValue, int position) {
		// Only byteValue is range checked. For a valid byte, position 8..31 always yields false,
		// and Java masks the shift to 5 bits, so position 32 tests bit 0.
		return (check8BitRange(byteValue) & (1 << position)) != 0;
	}

	/**
	 * Extract high and low nibble from the given byte value.
	 * 
	 * @param byteValue byte value in range 0..255
	 * @return high and low nibble of the byte value passed in.
	 *        The high nibble value is at index 0,
	 *        the low nibble value is at index 1.
	 */
	public static int[] extractNibbles(int byteValue) {
		check8BitRange(byteValue);
		// Example: 0xAB gives {10, 11}. The range check guarantees a non-negative value, so / and
		// % act like shift and mask.
		return new int[] {byteValue / 16, byteValue % 16};
	}
}
