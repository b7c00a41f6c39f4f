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
	private static final char[] d = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'b', 'c', 'd', 'e',
		'f', 'g', 'h', 'j', 'k', 'm', 'n', 'p', 'q', 'r', 's', 't', 'u', 'v',
		'w', 'x', 'y', 'z'};

	/**
	 * The maximum possible latitude: 90 degrees north and south.
	 */
	private static final double b = 90.0;

	/**
	 * The maximum possible longitude: 180 degrees east and west.
	 */
	private static final double c = 180.0;

	/**
	 * We need 30 bits for each axis (30 is half of 60).
	 */
	private static final int a = 30;

	/**
	 * The error values for each bit of latitude. Each bit, in order, is half
	 * the previous value.
	 */
	private static final double[] f = new double[a];

	/**
	 * The error values for each bit of longitude. Each bit, in order, is half
	 * the previous value.
	 */
	private static final double[] g = new double[a];

	/**
	 * A map of characters to their binary "meaning", since each Base32
	 * character represents 5 bits.
	 */
	private static final Map<Character, Integer> e;

	/**
	 * Load the constants at class load time.
	 */
	static {
		// Each entry is half the cell width left after that many bits: f[0]=45, f[1]=22.5;
		// g[0]=90, g[1]=45.
		double latError = b;
		double lonError = c;
		for(int i = 0; i < a; i++) {
			latError /= 2;
			lonError /= 2;

			f[i] = latError;
			g[i] = lonError;
		}

		e = new HashMap<>(d.length);
		for(int i = 0; i < d.length; i++) {
			e.put(d[i], i);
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
	private static double a(BitSet bs, double[] errors) {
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
	private static BitSet a(double coordinate, double range) {
		b bs = new b();
		double currLo = -range;
		double currHi = range;
		for(int i = 0; i < a; i++) {
			double currCenter = (currHi + currLo) / 2;
			// Binary search over [-range, range]; a value exactly on a midpoint goes to the upper
			// half. The first, coarsest bit lands at index 29.
			if(coordinate >= currCenter) {
				bs.set(a - i - 1);
				currLo = currCenter;
			} else {
				bs.set(a - i - 1, false);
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
	private static BitSet a(String hash) {
		try {
			BitSet bs = new b();
			// For each character in the hash, convert it to 5 bits. Set them from
			// last to first, 5 at a time.
			char[] chars = hash.toLowerCase().toCharArray();
			// The first character fills the highest five bits; bit j of its value goes to index
			// i+j, so '5' (101) sets i and i+2.
			for(int i = (chars.length - 1) * 5; i >= 0; i -= 5) {
				int charVal = e.get(chars[chars.length - 1 - i / 5]);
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
	private static BitSet a(BitSet a, BitSet b) {
		BitSet ret = new b();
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
	private static BitSet[] a(BitSet ind) {
		BitSet[] ret = new BitSet[] {
			new b(),
			new b()};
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
	private static String b(BitSet bs) {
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
			buf.insert(0, d[val]);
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
		BitSet[] long_lat = a(a(hash));
		// Counted from the highest bit, the first, third, ... bits are longitude and the others
		// latitude, for any hash length.
		double lat = a(long_lat[1], f);
		double lon = a(long_lat[0], g);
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
		BitSet lon = a(latLng.getLongitude(), c);
		BitSet lat = a(latLng.getLatitude(), b);
		// Latitude takes the even indices, so bit 59, the top bit of the first character, is
		// longitude's first bit.
		BitSet ind = a(lat, lon);
		return b(ind);
	}

}
