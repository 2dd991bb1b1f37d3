/*
 * Builds an HTML birth-chart report string for one moment in time. The constructor runs init,
 * which loads an Ephemeris for the given time and feeds its date, place and time-zone fields to a
 * ChartBuilder with aspects, houses and cycles enabled. It then copies the names and place into
 * the resulting ChartData and calls buildReport. buildReport appends header, coordinates, time
 * zone, planet positions, house cusps, cycles and aspects to the public report field, using
 * describePosition, describeCycle, describeQuarter and formatAngle, all of which read the shared
 * chartData. describeCycle also writes the moon, Mercury and Venus phases back into chartData.
 */
package app.report;

import android.content.Context;
import android.util.DisplayMetrics;

import app.data.Ephemeris;

import java.util.Locale;

public class BirthChart {

    /**
     * Display names indexed by the body numbers used in the chartData arrays and aspect triples: 0
     * is the Sun, 1 the Moon, 2 to 9 Mercury through Pluto, and 10 to 14 the remaining points.
     * describeQuarter, relationType and the aspect text rely on this order.
     */
    private final String[] planetNames = {
            "Sun", "Moon", "Mercury",
            "Venus", "Mars", "Jupiter",
            "Saturn", "Uranus", "Neptune", "Pluto",
            "Lunar node", "Part of Fortune",
            "Black Moon", "Ascendant", "Midheaven"};

    /**
     * House labels indexed 0 to 11, so any house index looked up here must stay in that range.
     */
    private final String[] romanNumerals = {
            "I", "II", "III",
            "IV", "V", "VI",
            "VII", "VIII", "IX",
            "X", "XI", "XII"
    };

    /**
     * Signs indexed by longitude divided by 30, so a longitude must lie in [0, 360) to stay inside
     * the twelve entries.
     */
    private final String[] signNames = {
            "Aries", "Taurus", "Gemini",
            "Cancer", "Leo", "Virgo",
            "Libra", "Scorpio", "Sagittarius",
            "Capricorn", "Aquarius", "Pisces"
    };

    /**
     * Holds the finished HTML once the constructor returns; buildReport assigns it twice, first
     * with the header only and then with the whole report.
     */
    public String report;
    private ChartData chartData;
    /**
     * Set from buildReport's result at the end of init, and false until then.
     */
    private boolean ready;
    private final long birthTime;
    private final Context context;
    /**
     * Passed to buildReport, where the value 2 combined with a 00:00 birth time prints the time as
     * unknown.
     */
    private int houseSystem;

    public BirthChart(DisplayMetrics displayMetrics, Context context, long date) {
        this.context = context;
        birthTime = date;
        ready = false;
        init();
    }

    /**
     * Turns a decimal angle into two-digit degrees and minutes and drops the sign, so callers add
     * North/South or East/West themselves. The fraction is truncated, not rounded: 12.75 gives
     * "12°45’" and -3.5 gives "03°30’". Type 2 puts "H" in place of the degree sign (used for
     * sidereal time); 0, 1 and any other value use the degree format.
     */
    private String formatAngle(double angle, int type) {
        if (angle < 0) {
            angle = -angle;
        }
        int intPart = (int) angle;
        double decPart = angle;
        decPart = decPart - intPart;
        int secPart = (int) (60 * decPart);
        switch (type) {
            case 1:
            default:
                return String.format(Locale.ENGLISH, "%02d°%02d’", intPart, secPart);
            case 2:
                return String.format(Locale.ENGLISH, "%02dH%02d’", intPart, secPart);
        }
    }

    /**
     * Assembles the report in a fixed section order; every section reads chartData, so init must
     * have assigned it first. The result is always true.
     */
    private boolean buildReport(int houseSystem) {
        String[] months = {"January", "February",
                "March", "April", "May", "June", "July", "August", "September", "October", "November",
                "December"};
        String[] timeZones = {"GMT (UTC+0)", "CET (UTC+1)", "ETT (UTC+2)", "MSK (UTC+3)", "SAMT (UTC+4)",
                "YKT (UTC+5)", "OMST (UTC+6)", "KRAT (UTC+7)", "AWST (UTC+8)", "YAKT (UTC+9)",
                "AEST (UTC+10)", "SRET (UTC+11)", "PETT (UTC+12)", "UTC + 13", "UTC + 14"};
        // chartData.month is 1-based, so month 1 maps to months[0].
        String date = String.format(Locale.ENGLISH, "%s %d, %d", months[chartData.month - 1], chartData.day, chartData.year);
        String str1;
        // The time is hidden only when houseSystem is 2 and both hour and minute are zero; with
        // any other house system the time is printed, even at midnight.
        if (houseSystem != 2 || chartData.hour != 0 || chartData.minute != 0) {
            str1 = String.format(Locale.ENGLISH, "- %02d:%02d’", chartData.hour, chartData.minute);
        } else {
            str1 = "(unknow time)";
        }

        // Set here to the page header and then seeded into the builder; the final assignment at
        // the end replaces it with the full report.
        report = String.format(Locale.ENGLISH,
                "<h2 class='finpage'>%s born on %s</h2><h3>%s in %s (%s)</h3>", chartData.firstName, date, str1, chartData.birthPlace, chartData.country);
        StringBuilder builder = new StringBuilder();
        builder.append(report);
        // formatAngle drops the sign, so the hemisphere comes from the sign test here, e.g.
        // latitude -33.5 prints "33°30’ (South)".
        if (chartData.latitude < 0) {
            str1 = "<div>Latitude: " + formatAngle(chartData.latitude, 0) + " (South)";
        } else {
            str1 = "<div>Latitude: " + formatAngle(chartData.latitude, 0) + " (North)";
        }
        str1 += "<br/>Longitude: ";
        if (chartData.longitude < 0) {
            str1 = str1 + formatAngle(chartData.longitude, 0) + " (West)";
        } else {
            str1 = str1 + formatAngle(chartData.longitude, 0) + " (East)";
        }
        builder.append(str1).append("</div>");
        // temp is the whole-hour size of the offset. Negative offsets print as "UTC-" plus that
        // number, so -5 gives "UTC-5"; zero or positive ones index timeZones, so +3 gives "MSK
        // (UTC+3)", and the table covers 0 to 14.
        int temp = (int) (chartData.timeZone <= 0 ? -chartData.timeZone : chartData.timeZone);
        str1 = "<div>" + String.format(Locale.ENGLISH, "Time zone: %s", chartData.timeZone < 0 ? "UTC-" + temp : timeZones[temp]);
        // A zero summer-time value prints a dash; any other value is rounded to a whole number by
        // %.0f.
        if (chartData.summerTime != 0) {
            str1 = str1 + "<br/>" + String.format(Locale.ENGLISH, "Summer time: %.0f", chartData.summerTime);
        } else {
            str1 = str1 + "<br/>Summer time: -";
        }
        builder.append(str1).append("</div>");

        builder.append("<div>Sideral Time of Birth: " + formatAngle(chartData.siderealTime, 2) + "</div>");
        builder.append("<h3>Planetes positions</h3><ul>");
        // Indices 0 to 12 cover the Sun through the Black Moon, each giving one list item.
        for (int i = 0; i <= 12; i++) {
            str1 = describePosition(i);
            if (str1.length() > 0) {
                builder.append("<li>").append(str1).append("</li>");
            }
        }
        builder.append("</ul>");
        builder.append("<H3>Sectors positions</h3><ul>");
        for (int i = 0; i <= 11; i++) {
            // The int cast binds to posSector before the modulo, so a cusp of 135.5 gives snom 15,
            // sign 4 (Leo) and 30 minutes, printed as "House V at 15°30' in Leo".
            double posSector = chartData.houseCusps[i];
            int snom = (int) posSector % 30;
            int sign = (int) (posSector / 30);
            double decim = posSector - Math.floor(posSector);
            decim = 60 * decim;
            int secondes = (int) decim;
            // Adds the count of bodies in the house with singular or plural wording, or nothing
            // when the count is zero.
            if (chartData.houseCounts[i] > 0) {
                if (chartData.houseCounts[i] == 1) {
                    str1 = " (" + chartData.houseCounts[i] + " planet)";
                } else {
                    str1 = " (" + chartData.houseCounts[i] + " planets)";
                }
            } else {
                str1 = "";
            }
            str1 = String.format(Locale.ENGLISH, "House %s at %02d°%02d' in %s%s",
                    romanNumerals[i], snom, secondes, signNames[sign], str1);
            builder.append("<li>").append(str1).append("</li>");
        }
        builder.append("</ul><h3>Planetary cycles</h3><ul>");
        // Options 1 to 3 produce the moon, Mercury and Venus lines in that order; each call also
        // stores the phase number in chartData.
        str1 = describeCycle(1);
        builder.append("<li>").append(str1).append("</li>");
        str1 = describeCycle(2);
        builder.append("<li>").append(str1).append("</li>");
        str1 = describeCycle(3);
        builder.append("<li>").append(str1).append("</li>");

        // Indices 4 to 9 are Mars through Pluto, each measured against the Sun.
        for (int i = 4; i <= 9; i++) {
            str1 = describeQuarter(i);
            builder.append("<li>").append(str1).append("</li>");
        }
        builder.append("</ul><H3>Angular relationship between planets</h3><ul>");
        // Adding 1000 makes describePosition take its aspect branch for aspect index i; pairs it
        // skips return empty strings and are not listed.
        for (int i = 0; i < chartData.aspects.size(); i++) {
            str1 = describePosition(i + 1000);
            if (str1.length() > 0) {
                builder.append("<li>").append(str1).append("</li>");
            }
        }
        builder.append("</ul>");
        report = builder.toString();
        return true;
    }

    /**
     * Measures how far the Sun is ahead of the planet, wrapped into [0, 360), and names the
     * quarter in 90° steps with inclusive upper bounds. Example: Sun at 10° and Mars at 100° gives
     * -90, wrapped to 270, so "3rd"; exactly 90 still counts as "1er".
     */
    private String describeQuarter(int indexPlanet) {
        double distance = chartData.planetLongitudes[0] - chartData.planetLongitudes[indexPlanet];
        if (distance < 0) {
            distance = 360 + distance;
        }
        String sequence;
        if (distance <= 90) {
            sequence = "1er";
        } else if (distance <= 180) {
            sequence = "2nd";
        } else if (distance <= 270) {
            sequence = "3rd";
        } else {
            sequence = "4th";
        }

        return sequence + " quarter of the cycle Sun-" + planetNames[indexPlanet] + " (α=" + formatAngle(distance, 1) + ")";
    }

    /**
     * Classifies a planet as ahead of or behind the Sun and as retrograde or direct, returning the
     * codes 1 to 4 that describeCycle switches on. The difference is truncated to whole degrees,
     * so a gap under 1° becomes 0 and falls to the evening branch. The second test covers the wrap
     * at 0°: Sun at 5° and planet at 350° gives -345, which still counts as the morning case.
     */
    private int relationType(int planet) {
        double relation = (int) (chartData.planetLongitudes[0] - chartData.planetLongitudes[planet]);
        if ((relation > 0 && relation < 180) || (relation < 0 && chartData.planetLongitudes[0] < 45 && chartData.planetLongitudes[planet] > 325)) {
            if (chartData.retrograde[planet] != 0) {
                return 1;  //prometheus retrograde (morning star)
            } else {
                return 2;  //prometheus direct (morning star)
            }
        } else if (chartData.retrograde[planet] != 0) {
            return 4; //epimetheus retrograde (evening star)
        } else {
            return 3; //epimetheus direct (evening star)
        }
    }

    private String describeCycle(int option) {
        String str1;
        String[] phaseNames;
        if (option == 1) { // cycle du moon
            phaseNames = new String[]{"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full Moon",
                    "Waning Gibbous", "Last Quarter", "Dark moon"};
            // moonPhase must run before the string is built, because it also sets
            // daysSinceNewMoon, which the return line reads.
            chartData.moonPhase = moonPhase();
            return "Lune : " + phaseNames[chartData.moonPhase] + " - " + chartData.daysSinceNewMoon + " days(s) after the New Moon";

        } else if (option == 2) { //cycle de mercury
            str1 = "Mercury ";
            // Index 2 is Mercury in planetNames; the stored code picks the wording below, and a
            // code outside 1 to 4 leaves only "Mercury ".
            chartData.mercuryPhase = relationType(2);
            switch (chartData.mercuryPhase) {
                case 1:
                    str1 += "prometheus retrograde (morning star)";
                    break;
                case 2:
                    str1 += "prometheus direct (morning star)";
                    break;
                case 3:
                    str1 += "epimetheus direct (evening star)";
                    break;
                case 4:
                    str1 += "epimetheus retrograde (evening star)";
                    break;
                default:
                    break;
            }
            return str1;
        } else if (option == 3) { // cycle de venus
            // Index 3 is Venus; the same four relation codes map to the lucifer and vesperus
            // wording.
            chartData.venusPhase = relationType(3);
            str1 = "Venus ";
            switch (chartData.venusPhase) {
                case 1:
                    str1 += "retrograde lucifer (morning star)";
                    break;
                case 2:
                    str1 += "direct lucifer (morning star)";
                    break;
                case 3:
                    str1 += "direct vesperus (evening star)";
                    break;
                case 4:
                    str1 += "retrograde vesperus (evening star)";
                    break;
                default:
                    break;
            }
            return str1;
        }
        // Any option other than 1, 2 or 3 gives an empty string.
        return "";
    }

    /**
     * The order matters: buildReport reads chartData, which is only assigned after the builder has
     * run and the names and place have been copied over.
     */
    private boolean init() {
        Ephemeris ephemeris = Ephemeris.load(context, birthTime, 1);


        ChartBuilder chartBuilder = new ChartBuilder();
        // The three flags are set before compute is called; buildReport later reads aspects,
        // houseCusps, houseCounts and the cycle values from the result.
        chartBuilder.computeAspects = true;
        chartBuilder.computeHouses = true;
        chartBuilder.computeCycles = true;
        chartBuilder.compute(ephemeris.day, ephemeris.month, ephemeris.year,
                ephemeris.hour, ephemeris.minute, ephemeris.longitude,
                ephemeris.latitude, ephemeris.timeZone,ephemeris.summerTime,0);

        ChartData data =  chartBuilder.data;
        // The name, country and birthplace printed in the report header are copied from the
        // ephemeris onto the builder's data.
        data.lastName = ephemeris.lastName;
        data.firstName = ephemeris.firstName;
        data.country = ephemeris.countryName;
        data.birthPlace = ephemeris.birthPlace;

        chartData = data;

        ready = buildReport(houseSystem);
        return ready;
    }

    /**
     * Takes the Moon's distance ahead of the Sun in [0, 360) and splits it into eight 45° phases,
     * 0 for New Moon through 7. It also stores that angle divided by 12.5, truncated, as
     * daysSinceNewMoon: an angle of 100° gives 8 days and phase 2, First Quarter.
     */
    private int moonPhase() {
        double angle = chartData.planetLongitudes[1] - chartData.planetLongitudes[0];
        if (angle < 0) {
            angle += 360.0;
        }
        chartData.daysSinceNewMoon = (int) (angle / 12.5);
        if (angle < 45.0) {
            return 0;
        } else if (angle >= 45.0 && angle < 90.0) {
            return 1;
        } else if (angle >= 90.0 && angle < 135.0) {
            return 2;
        } else if (angle >= 135.0 && angle < 180.0) {
            return 3;
        } else if (angle >= 180.0 && angle < 225.0) {
            return 4;
        } else if (angle >= 225.0 && angle < 270.0) {
            return 5;
        } else if (angle >= 270.0 && angle < 315.0) {
            return 6;
        } else {
            return 7;
        }
    }


    /**
     * Formats one line of text: values from 1000 up describe the aspect at index i - 1000, and 0
     * to 12 describe a body's degree, minutes, sign and house. Any other value gives an empty
     * string.
     */
    private String describePosition(int i) {
        String str = "";
        if (i >= 1000) {
            String[] aspectNames = new String[]{"conjunction", "sextile",
                    "square", "square", "square",
                    "trigone", "quincunx", "opposition",
                    "Sesqui-quadrate", "quintil", "biquintil",
                    "semi-sextile", "semi-square", "parallele of declinaison"};
            // Each aspect entry is read as first body, second body and aspect type.
            int[] aspects = chartData.aspects.aspectAt(i - 1000);
            if (aspects == null) {
                return null;
            }
            int type;
            int p0 = aspects[0];
            int p1 = aspects[1];
            int aspectType = aspects[2];

            // Type 13 is printed with the parallel wording and no angle; it is dropped only when
            // the first body is 11 and the second is above 9.
            if (aspectType == 13) {
                if (p0 == 11 && p1 > 9) {
                    return "";
                }
                return String.format(Locale.ENGLISH, "%s %s %s", planetNames[p0], aspectNames[13], planetNames[p1]);
            }

            // Pairs whose second body lies beyond Pluto (index 9) are dropped with an empty
            // string.
            if (p1 > 9) {
                return "";
            }
            double distance;
            if (p1 == 13) {
                distance = chartData.planetLongitudes[p0] - chartData.houseCusps[0];
            } else if (p1 == 14) {
                distance = chartData.planetLongitudes[p0] - chartData.houseCusps[9];
            } else {
                distance = chartData.planetLongitudes[p0] - chartData.planetLongitudes[p1];
            }
            // Wraps the raw difference into [0, 360) before each aspect type folds it.
            if (distance < 0) {
                distance = 360.0 + distance;
            }
            // Per aspect type, a distance past the threshold is replaced by 360 minus it, so the
            // printed angle is measured the short way round. For a conjunction, Sun at 355° and
            // Moon at 3° gives 352, above 350, which becomes 8. Types not listed keep the wrapped
            // distance.
            switch (aspectType) {
                case 1:
                    if (distance > 350) {
                        distance = 360 - distance;
                    }
                    break;
                case 2:
                case 7:
                    if (distance > 290) {
                        distance = 360 - distance;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (distance > 260) {
                        distance = 360 - distance;
                    }
                    break;
                case 6:
                    if (distance > 200) {
                        distance = 360 - distance;
                    }
                    break;
                case 9:
                    if (distance > 300) {
                        distance = 360 - distance;
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    if (distance > 280) {
                        distance = 360 - distance;
                    }
                    break;
            }
            // A negative type prints two lines: the aspect named by its absolute value with the
            // angle, then a parallel line for the same pair.
            if (aspectType < 0) {
                int type2 = -aspectType;
                str = String.format(Locale.ENGLISH, "%s %s %s (α=%s)<br/>", planetNames[p0], aspectNames[type2 - 1], planetNames[p1], formatAngle(distance, 1));
                type = 13;
                return str + String.format(Locale.ENGLISH, "%s %s %s", planetNames[p0], aspectNames[type], planetNames[p1]);
            } else if (aspectType == 14) {
                // Type 14 also uses the parallel wording and prints no angle.
                str = planetNames[p0] + " " + aspectNames[13] + " " + planetNames[p1];
            } else {
                // Types 1 to 12 map to aspectNames[type - 1], so 3 gives "square" and 8 gives
                // "opposition".
                str = planetNames[p0] + " " + aspectNames[aspectType - 1] + " " + planetNames[p1] + " (α=" + formatAngle(distance, 1) + ")";
            }
            return str;
        }
        if (i <= 12) {
            // The sign and the position within it come from the longitude: 215.25 gives 5°15' in
            // Scorpio (sign index 7). planetHouses[i] indexes romanNumerals, so it has to be 0 to
            // 11.
            double longitude = chartData.planetLongitudes[i];
            int degree = (int) longitude % 30;
            int signIndex = (int) (longitude / 30.0d);
            double decimal = longitude - Math.floor(longitude);
            int minute = (int) (60.0d * decimal);
            // Retrograde is only reported for indices 2 to 9, Mercury through Pluto.
            if (i > 1 && i < 10 && chartData.retrograde[i] > 0) {
                str = " (retrograde)";
            }
            return String.format(Locale.ENGLISH, "%s %02d°%02d' %s%s in House %s", planetNames[i], degree, minute, signNames[signIndex], str, romanNumerals[chartData.planetHouses[i]]);
        }
        return "";
    }
}
