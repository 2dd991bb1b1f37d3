package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChartBuilderTest {
    /**
     * Mean obliquity at J2000.0; it matches ChartBuilder's constant term to four decimals.
     */
    private static final double OBLIQUITY = Math.toRadians(23.4393);

    private static ChartData chart(int hour, double longitude, double latitude, double timeZone) {
        ChartBuilder builder = new ChartBuilder();
        builder.computePlanets = true;
        builder.computeHouses = true;
        builder.computeAspects = true;
        builder.compute(1, 1, 2000, hour, 0, longitude, latitude, timeZone, 0, 0);
        return builder.data;
    }

    private static double angle(double radians) {
        // Folds atan2's (-180, 180] into [0, 360).
        return (Math.toDegrees(radians) + 360) % 360;
    }

    /** Checks the points at J2000.0 (1 Jan 2000, 12:00 UT) and the angles from the textbook formulas. */
    private static void assertChartAtJ2000(ChartData chart, double longitude, double latitude) {
        assertEquals(280.37, chart.planetLongitudes[0], 0.1);   // Sun
        assertEquals(223.32, chart.planetLongitudes[1], 0.1);   // Moon
        assertEquals(327.97, chart.planetLongitudes[4], 0.1);   // Mars
        assertEquals(251.46, chart.planetLongitudes[9], 0.1);   // Pluto

        double lst = 18.697374558 + longitude / 15;             // Greenwich mean sidereal time at J2000.0 plus the east longitude
        assertEquals((lst + 24) % 24, chart.siderealTime, 0.01);
        double ramc = Math.toRadians(lst * 15);
        // MC from the right ascension of the meridian (RAMC).
        double mc = angle(Math.atan2(Math.sin(ramc), Math.cos(ramc) * Math.cos(OBLIQUITY)));
        // Ascendant from RAMC, latitude and obliquity. These atan2 arguments pick the rising,
        // eastern point.
        double asc = angle(Math.atan2(Math.cos(ramc), -(Math.sin(ramc) * Math.cos(OBLIQUITY) + Math.tan(Math.toRadians(latitude)) * Math.sin(OBLIQUITY))));
        assertEquals(asc, chart.houseCusps[0], 0.1);
        assertEquals(mc, chart.houseCusps[9], 0.1);
    }

    @Test
    public void positionsAndAnglesEastAndWestOfGreenwich() {
        // 13:00 at UT+1 here and 07:00 at UT-5 below are both 12:00 UT, so the planets agree and
        // only the angles differ.
        assertChartAtJ2000(chart(13, 2.3522, 48.8566, 1), 2.3522, 48.8566);        // Paris, UT+1
        assertChartAtJ2000(chart(7, -74.006, 40.7128, -5), -74.006, 40.7128);       // New York, UT-5
        assertEquals(26.8, chart(13, 2.3522, 48.8566, 1).houseCusps[0], 0.1);

        ChartBuilder builder = new ChartBuilder();   // 15 June 1950, 12:00 UT: positions of date, not of J2000.0
        builder.computeHouses = true;
        // Aspects are off, so only positions are checked. The builder is reused because compute
        // replaces data on each call.
        builder.compute(15, 6, 1950, 12, 0, 0, 51.5, 0, 0, 0);
        assertEquals(83.81, builder.data.planetLongitudes[0], 0.05);    // Sun
        assertEquals(82.00, builder.data.planetLongitudes[1], 0.05);    // Moon
        assertEquals(181.37, builder.data.planetLongitudes[4], 0.05);   // Mars
        assertEquals(136.28, builder.data.planetLongitudes[9], 0.05);   // Pluto

        builder.compute(31, 12, 1991, 12, 0, 0, 51.5, 0, 0, 0);         // inside novaforjava's broken delta-T span (1990-1991)
        assertEquals(279.30, builder.data.planetLongitudes[0], 0.05);   // Sun
        assertEquals(229.96, builder.data.planetLongitudes[1], 0.05);   // Moon
        assertEquals(263.42, builder.data.planetLongitudes[4], 0.05);   // Mars
        assertEquals(232.07, builder.data.planetLongitudes[9], 0.05);   // Pluto
    }

    @Test
    public void aspectListFindsTheOppositionSymmetricallyAndCodesParallels() {
        AspectList aspects = chart(13, 2.3522, 48.8566, 1).aspects;
        assertEquals(8, aspects.aspectType(1, 6));   // Moon 223.3 opposite Saturn 40.4
        assertEquals(8, aspects.aspectType(6, 1));
        assertEquals(0, aspects.aspectType(0, 2));   // Sun 280.4 and Mercury 271.9: 8.5 degrees, outside the orb
        boolean parallelAlone = false, parallelWithAspect = false;
        for (int i = 0; i < aspects.size(); i++) {
            int[] a = aspects.aspectAt(i);
            // Every stored pair is found reversed with the same code.
            assertEquals(a[2], aspects.aspectType(a[1], a[0]));
            parallelAlone |= a[2] == 13;
            parallelWithAspect |= a[2] < 0;
        }
        // The chart must hold both a lone parallel (13) and a parallel with an aspect (negative).
        assertTrue(parallelAlone && parallelWithAspect);
        // One past the end gives null, not an exception.
        assertNull(aspects.aspectAt(aspects.size()));
    }
}
