package com.peldenor.util.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocationFinderTest {

    @Test
    public void distanceAndItsText() {
        // One degree of latitude on a 6371 km sphere.
        assertEquals(111195, LocationFinder.getDistance(37, 127, 38, 127), 1);
        // Seoul City Hall to Gangnam station, about 8.8 km.
        assertEquals(8794, LocationFinder.getDistance(37.566534, 126.977971, 37.497942, 127.027621), 1);
        assertEquals(0, LocationFinder.getDistance(37.5, 127.0, 37.5, 127.0), 0);

        assertEquals("350m", LocationFinder.getRelativeDistance(350.7));
        assertEquals("999m", LocationFinder.getRelativeDistance(999.9));
        assertEquals("1.2km", LocationFinder.getRelativeDistance(1234));
        assertEquals("8.7km", LocationFinder.getRelativeDistance(8700));
    }
}
