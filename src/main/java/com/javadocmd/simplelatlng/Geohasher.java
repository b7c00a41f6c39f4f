package com.javadocmd.simplelatlng;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Geohash-encodes and decodes latitude and longitude coordinates.
 */
public class Geohasher {

	/**
	 * The number of characters in the geohash representation we output.
	 */
	public static final int PRECISION = 12;

	/**
	 * The Base32 character set used in geohashing.
	 */
	private static final char[] BASE32_CHARS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'b', 'c', 'd', 'e',
		'f', 'g', 'h', 'j', 'k', 'm', 'n', 'p', 'q', 'r', 's', 't', 'u', 'v',
		'w', 'x', 'y', 'z'};

	/**
	 * The maximum possible latitude: 90 degrees north and south.
	 */
	private static final double MAX_LAT = 90.0;

	/**
	 * The maximum possible longitude: 180 degrees east and west.
	 */
	private static final double MAX_LON = 180.0;

	/**
	 * We need 30 bits for each axis (30 is half of 60).
	 */
	private static final int BITS_PER_AXIS = 30;

	/**
	 * The error values for each bit of latitude. Each bit, in order, is half
	 * the previous value.
	 */
	private static final double[] LAT_ERRORS = new double[BITS_PER_AXIS];

	/**
	 * The error values for each bit of longitude. Each bit, in order, is half
	 * the previous value.
	 */
	private static final double[] LON_ERRORS = new double[BITS_PER_AXIS];

	/**
	 * A map of characters to their binary "meaning", since each Base32
	 * character represents 5 bits.
	 */
	private static final Map<Character, Integer> CHAR_MAP;

	/**
	 * Load the constants at class load time.
	 */
	static {
		// Each entry is half the cell width left after that many bits: LAT_ERRORS[0]=45,
		// LAT_ERRORS[1]=22.5; LON_ERRORS[0]=90, LON_ERRORS[1]=45.
		double latError = MAX_LAT;
		double lonError = MAX_LON;
		for(int i = 0; i < BITS_PER_AXIS; i++) {
			latError /= 2;
			lonError /= 2;

			LAT_ERRORS[i] = latError;
			LON_ERRORS[i] = lonError;
		}

		CHAR_MAP = new HashMap<>(BASE32_CHARS.length);
		for(int i = 0; i < BASE32_CHARS.length; i++) {
			CHAR_MAP.put(BASE32_CHARS[i], i);
		}
	}

	/**
	 * Decode one axis of a coordinate.
	 *
	 * @param bs
	 *        The BitSet holding the bits for one axis of the coordinate.
	 * @param errors
	 *        The error-amount array to use.
	 * @return The angle in degrees.
	 */
	private static double decodeAxis(BitSet bs, double[] errors) {
		// Starts at the axis center and moves by each bit's half-width, most significant bit at
		// the highest index, ending at the cell's center. bs.size() may not exceed 30, which is 12
		// characters.
		int end = bs.size();
		double ret = 0;
		for(int i = 0; i < end; i++) {
			if(bs.get(end - i - 1)) {
				ret += errors[i];
			} else {
				ret -= errors[i];
			}
		}
		return ret;
	}

	/**
	 * Encodes a value to a BitSet, given a range.
	 *
	 * @param coordinate
	 *        The coordinate of interest in degrees.
	 * @param range
	 *        Eg. for latitude, 90 degrees.
	 * @return The bit representation.
	 */
	private static BitSet encodeAxis(double coordinate, double range) {
		LengthTrackingBitSet bs = new LengthTrackingBitSet();
		double currLo = -range;
		double currHi = range;
		for(int i = 0; i < BITS_PER_AXIS; i++) {
			double currCenter = (currHi + currLo) / 2;
			// Binary search over [-range, range]; a value exactly on a midpoint goes to the upper
			// half. The first, coarsest bit lands at index 29.
			if(coordinate >= currCenter) {
				bs.set(BITS_PER_AXIS - i - 1);
				currLo = currCenter;
			} else {
				bs.set(BITS_PER_AXIS - i - 1, false);
				currHi = currCenter;
			}
		}
		return bs;
	}

	/**
	 * Convert a geohash to its bit representation.
	 *
	 * @param hash
	 *        The geohash string to convert.
	 * @return The BitSet representation of the hash.
	 * @throws IllegalArgumentException
	 *         If any part of the hash is not in the Base32 charset.
	 */
	private static BitSet hashToBits(String hash) {
		try {
			BitSet bs = new LengthTrackingBitSet();
			// For each character in the hash, convert it to 5 bits. Set them from
			// last to first, 5 at a time.
			char[] chars = hash.toLowerCase().toCharArray();
			// The first character fills the highest five bits; bit j of its value goes to index
			// i+j, so '5' (101) sets i and i+2.
			for(int i = (chars.length - 1) * 5; i >= 0; i -= 5) {
				int charVal = CHAR_MAP.get(chars[chars.length - 1 - i / 5]);
				for(int j = 0; j <  5; j++) {
					bs.set(i + j, (charVal & 1) == 1);
					charVal >>= 1;
				}
			}
			return bs;
		} catch(NullPointerException e) {
			// Since we don't null-check the character lookup, this is the exception
			// only thrown if an invalid character is used.
			throw new IllegalArgumentException("Geohash string contains invalid characters.");
		}
	}

	/**
	 * Interleave two BitSets
	 *
	 * @param a
	 *        The BitSet holding the first set of bits.
	 * @param b
	 *        The BitSet holding the second set of bits.
	 * @return The BitSet holding the bits from 'a' and 'b', interleaved.
	 */
	private static BitSet interleave(BitSet a, BitSet b) {
		BitSet ret = new LengthTrackingBitSet();
		boolean isA = true;
		// Even indices take the first set and odd ones the second; hash() passes latitude first, so
		// the highest (first) bit of an even-length set is longitude, as in a standard geohash.
		for(int ia = 0; ia < a.size() + b.size(); ia++) {
			if(isA) {
				ret.set(ia, a.get(ia / 2));
			} else {
				ret.set(ia, b.get(ia / 2));
			}
			isA = !isA;
		}
		return ret;
	}

	/**
	 * Split a BitSet into two, alternating from one to the other. (De-interleave)
	 *
	 * @param ind
	 *        The BitSet holding the bits to split up.
	 * @return An array of two BitSets, holding the input bits dealt onto each.
	 */
	private static BitSet[] deinterleave(BitSet ind) {
		BitSet[] ret = new BitSet[] {
			new LengthTrackingBitSet(),
			new LengthTrackingBitSet()};
		int end = ind.size();
		for(int i = 0; i < end; i++) {
			ret[(end - 1 - i) % 2].set(i / 2, ind.get(i));
		}
		return ret;
	}

	/**
	 * Take the 60-bit interleaved BitSet, and convert it to a Base32 string.
	 *
	 * @param bs
	 *        The interleaved BitSet.
	 * @return The String equivalent representation.
	 */
	private static String bitsToHash(BitSet bs) {
		StringBuilder buf = new StringBuilder();
		// Expects a size that is a multiple of five; 60 bits give PRECISION characters, and the
		// highest group of bits becomes the first character.
		for(int i = 0; i < bs.size(); i += 5) {
			int val = 0;
			for(int j = 0; j < 5; j++) {
				boolean bit = bs.get(i + j);
				if(bit) {
					val |= 1 << j;
				}
			}
			buf.insert(0, BASE32_CHARS[val]);
		}
		return buf.toString();
	}

	/**
	 * Decode a geohash back into a latitude/longitude coordinate.
	 *
	 * @param hash
	 *        The geohash string to decode.
	 * @return The latitude and longitude represented.
	 * @throws IllegalArgumentException
	 *         If any part of the hash is invalid.
	 */
	public static LatLng decode(String hash) {
		BitSet[] long_lat = deinterleave(hashToBits(hash));
		// Counted from the highest bit, the first, third, ... bits are longitude and the others
		// latitude, for any hash length.
		double lat = decodeAxis(long_lat[1], LAT_ERRORS);
		double lon = decodeAxis(long_lat[0], LON_ERRORS);
		return new LatLng(lat, lon);
	}

	/**
	 * Encode a coordinate into a geohash string of PRECISION Base32 characters.
	 *
	 * @param latLng
	 *        The latitude and longitude to encode.
	 * @return The Base32 geohash representation.
	 */
	public static String hash(LatLng latLng) {
		BitSet lon = encodeAxis(latLng.getLongitude(), MAX_LON);
		BitSet lat = encodeAxis(latLng.getLatitude(), MAX_LAT);
		// Latitude takes the even indices, so bit 59, the top bit of the first character, is
		// longitude's first bit.
		BitSet ind = interleave(lat, lon);
		return bitsToHash(ind);
	}

}
