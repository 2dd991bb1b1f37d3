package app.report;

import net.sourceforge.novaforjava.JulianDay;
import net.sourceforge.novaforjava.Precession;
import net.sourceforge.novaforjava.SiderealTime;
import net.sourceforge.novaforjava.api.LnDate;
import net.sourceforge.novaforjava.api.LnEquPosn;
import net.sourceforge.novaforjava.api.LnHelioPosn;
import net.sourceforge.novaforjava.api.LnLnlatPosn;
import net.sourceforge.novaforjava.solarsystem.Jupiter;
import net.sourceforge.novaforjava.solarsystem.Lunar;
import net.sourceforge.novaforjava.solarsystem.Mars;
import net.sourceforge.novaforjava.solarsystem.Mercury;
import net.sourceforge.novaforjava.solarsystem.Neptune;
import net.sourceforge.novaforjava.solarsystem.Pluto;
import net.sourceforge.novaforjava.solarsystem.Saturn;
import net.sourceforge.novaforjava.solarsystem.Solar;
import net.sourceforge.novaforjava.solarsystem.Uranus;
import net.sourceforge.novaforjava.solarsystem.Venus;

import java.util.Arrays;

/**
 * Computes a natal chart: geocentric positions of the 13 points, house cusps and aspects.
 * Longitudes are East-positive and time offsets in hours east of UT (UT = local time - timeZone - summerTime).
 */
public class ChartBuilder {
    public boolean computePlanets;
    public boolean computeHouses;
    public boolean computeAspects;
    public boolean computeCycles;
    public ChartData data;

    // {angle, orb, type} of each aspect
    private static final double[][] ASPECTS = {{0, 8, 1}, {180, 8, 8}, {90, 7, 5}, {120, 7, 6}, {60, 5, 2},
            {150, 2, 7}, {135, 2, 9}, {30, 2, 12}, {72, 1.5, 10}, {144, 1.5, 11}};
    private static final double PARALLEL_ORB = 1.0;
    // Dominance: ChartDescriber's base weight of each planet, +4 for the Ascendant's ruler,
    // +1 for each aspect of the planet, +1 in an angular house; ties go to the lower index.
    private static final int[] WEIGHTS = {10, 8, 4, 4, 4, 2, 2, 1, 1, 1};
    /**
     * Indexed by sign 0-11, Aries first; each entry is the index 0-9 of that sign's ruling planet.
     */
    private static final int[] RULERS = {4, 3, 2, 1, 0, 2, 3, 9, 5, 6, 7, 8};

    /**
     * Fills a new ChartData and assigns it to data only at the end, so data keeps the previous
     * chart until then. Always returns true.
     */
    public boolean compute(int day, int month, int year, int hour, int minute, double longitude, double latitude,
                           double timeZone, double summerTime, int houseSystem) {
        ChartData chart = new ChartData();
        chart.day = day;
        chart.month = month;
        chart.year = year;
        chart.hour = hour;
        chart.minute = minute;
        chart.longitude = longitude;
        chart.latitude = latitude;
        chart.timeZone = timeZone;
        chart.summerTime = summerTime;

        LnDate date = new LnDate();
        date.years = year;
        date.months = month;
        date.days = day;
        // This is the Julian day of the date at 0h UT plus the UT time of day. For 1 Jan 2000 at
        // 13:00, UT+1: 2451544.5 + (13 - 1) / 24 = 2451545.0, which is J2000.0.
        double jd = JulianDay.ln_get_julian_day(date) + (hour + minute / 60.0 - timeZone - summerTime) / 24.0;
        // Local mean sidereal time in hours, in [0, 24). Each 15° of east longitude adds 1 h, so
        // Paris at 2.3522° adds 0.157 h.
        chart.siderealTime = normalize(SiderealTime.ln_get_mean_sidereal_time(jd) + longitude / 15.0, 24.0);

        double[] declinations = new double[13];
        for (int p = 0; p <= 12; p++) {
            if (p == 11) continue;   // the Part of Fortune comes from the Ascendant below
            LnEquPosn equ = equatorial(p, jd);
            chart.planetLongitudes[p] = eclipticLongitude(equ, jd);
            declinations[p] = equ.dec;
            // retrograde where the longitude decreases over a day
            double nextDay = eclipticLongitude(equatorial(p, jd + 1), jd + 1);
            // The forward change is folded into [0, 360), so a step across 0° counts correctly:
            // 359.9° to 0.1° gives 0.2, direct. A decrease gives more than 180.
            chart.retrograde[p] = normalize(nextDay - chart.planetLongitudes[p], 360) > 180 ? 1 : 0;
        }

        if (computeHouses) {
            // HouseCalculator counts offsets added to local time and longitudes West-positive
            HouseCalculator houses = new HouseCalculator();
            houses.calculate(day, month, year, hour, minute, latitude, -longitude, -timeZone, -summerTime, houseSystem, chart.siderealTime);
            chart.houseCusps = houses.cusps;
        }
        // Part of Fortune = Ascendant + Moon - Sun, so it needs the cusps above. Without
        // computeHouses the cusps stay 0 and it is just Moon - Sun.
        chart.planetLongitudes[11] = normalize(chart.houseCusps[0] + chart.planetLongitudes[1] - chart.planetLongitudes[0], 360);
        // The Part lies on the ecliptic at latitude 0, so its declination follows from its
        // longitude alone.
        declinations[11] = equatorial(chart.planetLongitudes[11], 0, jd).dec;

        // Longitudes and cusps are in [0, 360), so signs fall in 0-11. For example, 280.37° / 30
        // gives 9, Capricorn.
        for (int k = 0; k < 12; k++) chart.houseSigns[k] = (int) (chart.houseCusps[k] / 30);
        for (int p = 0; p <= 12; p++) {
            chart.planetSigns[p] = (int) (chart.planetLongitudes[p] / 30);
            chart.planetHouses[p] = house(chart.planetLongitudes[p], chart.houseCusps);
            // The node, the Part and the Black Moon get a sign and a house but stay out of the
            // counts.
            if (p <= 9) {
                chart.signCounts[chart.planetSigns[p]]++;
                chart.houseCounts[chart.planetHouses[p]]++;
            }
        }

        if (computeAspects) {
            // Each pair is tested once with p < q, over all 13 points. AspectList answers for
            // either order.
            for (int p = 0; p < 12; p++) {
                for (int q = p + 1; q <= 12; q++) {
                    int type = aspectType(chart.planetLongitudes[p], chart.planetLongitudes[q]);
                    // Declinations within 1° make a parallel. A parallel alone is coded 13, and a
                    // parallel with an aspect is the negated type, e.g. -8 with an opposition.
                    if (Math.abs(declinations[p] - declinations[q]) <= PARALLEL_ORB) type = type == 0 ? 13 : -type;
                    if (type != 0) chart.aspects.add(p, q, type);
                }
            }
        }

        int[] score = new int[10];
        Integer[] ranking = new Integer[10];
        for (int p = 0; p <= 9; p++) {
            // The Ascendant's ruler is looked up by the sign of cusp 0. Angular houses are 0, 3, 6
            // and 9 (I, IV, VII, X).
            score[p] = WEIGHTS[p] + (RULERS[chart.houseSigns[0]] == p ? 4 : 0) + (chart.planetHouses[p] % 3 == 0 ? 1 : 0);
            // Negative and 13 codes count like any aspect, and the node, the Part and the Black
            // Moon count as partners.
            for (int q = 0; q <= 12; q++) if (q != p && chart.aspects.aspectType(p, q) != 0) score[p]++;
            ranking[p] = p;
        }
        // Sorting objects is stable, so equal scores keep index order and ties go to the lower
        // planet.
        Arrays.sort(ranking, (a, b) -> score[b] - score[a]);
        for (int i = 0; i <= 9; i++) chart.dominantPlanets[i] = ranking[i];

        data = chart;
        return true;
    }

    /**
     * Folds the angular distance into 0-180 and returns the first table entry within its orb, or
     * 0. Example: Moon 223.3° and Saturn 40.4° are 177.1° apart, an opposition (8). No two orbs
     * overlap.
     */
    private static int aspectType(double a, double b) {
        double gap = normalize(a - b, 360);
        if (gap > 180) gap = 360 - gap;
        for (double[] aspect : ASPECTS) {
            if (Math.abs(gap - aspect[0]) <= aspect[1]) return (int) aspect[2];
        }
        return 0;
    }

    /**
     * Returns the index of the cusp arc holding the longitude. Arcs are measured forward, so a
     * house from 350° to 20° still matches. Returns 0 if no arc does.
     */
    private static int house(double longitude, double[] cusps) {
        for (int k = 0; k < 12; k++) {
            if (normalize(longitude - cusps[k], 360) < normalize(cusps[(k + 1) % 12] - cusps[k], 360)) return k;
        }
        return 0;
    }

    /** Equatorial position of date of point p: planets from novaforjava, the node and the Black Moon from their mean motions.
     *  The Sun and the Moon come from their ecliptic positions, as novaforjava's nutation fails for 1990-1991. */
    private static LnEquPosn equatorial(int p, double jd) {
        LnEquPosn equ = new LnEquPosn();
        LnHelioPosn sun = new LnHelioPosn();
        LnLnlatPosn moon = new LnLnlatPosn();
        // Julian centuries since J2000.0, used by the mean-motion polynomials below.
        double t = (jd - 2451545.0) / 36525.0;
        switch (p) {
            // The aberration of 20.4898″ is divided by the distance R.
            case 0: Solar.ln_get_solar_geom_coords(jd, sun); equ = equatorial(sun.L - 20.4898 / 3600 / sun.R, sun.B, jd); break;   // with the aberration
            case 1: Lunar.ln_get_lunar_ecl_coords(jd, moon, 0); equ = equatorial(moon.lng, moon.lat, jd); break;
            case 2: Mercury.ln_get_mercury_equ_coords(jd, equ); break;
            case 3: Venus.ln_get_venus_equ_coords(jd, equ); break;
            case 4: Mars.ln_get_mars_equ_coords(jd, equ); break;
            case 5: Jupiter.ln_get_jupiter_equ_coords(jd, equ); break;
            case 6: Saturn.ln_get_saturn_equ_coords(jd, equ); break;
            case 7: Uranus.ln_get_uranus_equ_coords(jd, equ); break;
            case 8: Neptune.ln_get_neptune_equ_coords(jd, equ); break;
            case 9: Pluto.ln_get_pluto_equ_coords(jd, equ); break;
            // The node and the Black Moon are mean ecliptic longitudes of date with latitude 0, so
            // they return before the precession below.
            case 10: return equatorial(125.04452 - 1934.136261 * t + 0.0020708 * t * t + t * t * t / 450000, 0, jd);
            case 12: return equatorial(263.3532465 + 4069.0137287 * t - 0.01032 * t * t - t * t * t / 80053 + t * t * t * t / 18999000, 0, jd);
            default: break;
        }
        Precession.ln_get_equ_prec(equ, jd, equ);   // novaforjava's planets are on the J2000.0 equinox: carry them to the date
        return equ;
    }

    /** Equatorial position of a point of the ecliptic, with the mean obliquity of the date. */
    private static LnEquPosn equatorial(double eclipticLongitude, double eclipticLatitude, double jd) {
        double lng = Math.toRadians(eclipticLongitude), lat = Math.toRadians(eclipticLatitude), e = obliquity(jd);
        LnEquPosn equ = new LnEquPosn();
        // atan2 keeps the quadrant, and the result is folded into [0, 360).
        equ.ra = normalize(Math.toDegrees(Math.atan2(Math.sin(lng) * Math.cos(e) - Math.tan(lat) * Math.sin(e), Math.cos(lng))), 360);
        equ.dec = Math.toDegrees(Math.asin(Math.sin(lat) * Math.cos(e) + Math.cos(lat) * Math.sin(e) * Math.sin(lng)));
        return equ;
    }

    private static double eclipticLongitude(LnEquPosn equ, double jd) {
        double ra = Math.toRadians(equ.ra), e = obliquity(jd);
        // This inverts the formula above with the same obliquity, so a point on the ecliptic gets
        // its own longitude back.
        return normalize(Math.toDegrees(Math.atan2(Math.sin(ra) * Math.cos(e) + Math.tan(Math.toRadians(equ.dec)) * Math.sin(e), Math.cos(ra))), 360);
    }

    /** Mean obliquity of the ecliptic of the date, in radians. */
    private static double obliquity(double jd) {
        // 23.4392911° at J2000.0, falling by about 46.8″ per century.
        return Math.toRadians(23.4392911 - 0.0130042 * (jd - 2451545.0) / 36525.0);
    }

    private static double normalize(double value, double range) {
        // Java's % keeps the sign of the value, hence the second pass. For -10 with range 360:
        // -10, then 350. Results fall in [0, range).
        return ((value % range) + range) % range;
    }
}
