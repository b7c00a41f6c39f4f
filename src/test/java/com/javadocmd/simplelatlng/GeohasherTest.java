package com.javadocmd.simplelatlng;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeohasherTest {

	@Test
	public void hashesAndDecodesStandardGeohashes() {
		assertEquals("u4pruydqqvj8", Geohasher.hash(new LatLng(57.64911, 10.40744)));
		assertDecodes("u4pruydqqvj8", 57.649, 10.407);
		assertDecodes("u4pruydqqvj", 57.649, 10.407);
		assertDecodes("ezs42", 42.605, -5.603);
		LatLng back = Geohasher.decode(Geohasher.hash(new LatLng(-33.8688, 151.2093)));
		assertEquals(-33.8688, back.getLatitude(), 1e-5);
		assertEquals(151.2093, back.getLongitude(), 1e-5);
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsCharacterOutsideTheBase32Set() {
		Geohasher.decode("u4pa");
	}

	private static void assertDecodes(String hash, double lat, double lon) {
		LatLng p = Geohasher.decode(hash);
		assertEquals(lat, p.getLatitude(), 0.001);
		assertEquals(lon, p.getLongitude(), 0.001);
	}
}
