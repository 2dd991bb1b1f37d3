package app.report;

/**
 * A computed natal chart: the native's birth data and the positions that the report,
 * chapter and drawing code read. Points 0-12 are Sun ... Pluto, lunar node, Part of Fortune
 * and Black Moon; signs and houses count from 0 (Aries, house I).
 */
public class ChartData {
    public int day, month, year, hour, minute;
    public double latitude, longitude;           // degrees, negative = South / West
    public double timeZone, summerTime;          // hours east of UT
    public double siderealTime;                  // local sidereal time, hours
    public String firstName, lastName, gender, birthPlace, country;

    /**
     * Ecliptic longitudes of date in degrees, in [0, 360), for points 0-12.
     */
    public double[] planetLongitudes = new double[13];
    /**
     * 1 when the point's longitude decreases over the next day, else 0.
     */
    public int[] retrograde = new int[13];
    public int[] planetSigns = new int[13];
    /**
     * House 0-11 of each point, taken from the cusp arcs.
     */
    public int[] planetHouses = new int[13];
    public double[] houseCusps = new double[12]; // 0 = Ascendant, 9 = Midheaven
    /**
     * Sign 0-11 of each cusp.
     */
    public int[] houseSigns = new int[12];
    public int[] signCounts = new int[12];       // planets 0-9 in each sign
    public int[] houseCounts = new int[12];      // planets 0-9 in each house
    public int[] dominantPlanets = new int[10];  // planets 0-9, the most dominant first
    public AspectList aspects = new AspectList();

    // Sun-planet cycles, written by the report code
    public int moonPhase, daysSinceNewMoon, mercuryPhase, venusPhase;

    // ChartDrawer's layout: house sector of each point and points in each sector
    public int[] planetSector = new int[13];
    public int[] planetsPerSector = new int[12];
}
