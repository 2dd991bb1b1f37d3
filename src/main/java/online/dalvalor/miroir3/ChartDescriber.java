package online.dalvalor.miroir3;

import java.util.Locale;

import app.report.ChartData;

/**
 * Generates an HTML-formatted text description of a natal chart.
 * Also derives the classification keys of each interpretation section.
 */
class ChartDescriber {

    /** Number of reference signs found for the motivation axes (section 3, group 5). */
    public int ruledCount;

    /**
     * Shared write cursor for whichever section is being built. Section 0, section 1, page 1 of
     * section 2, group 1 of section 3, and sections 5, 6 and 7 reset it. Every other builder
     * appends from where the previous call stopped, so the calls must keep their order.
     */
    private int fillIndex;           // current write position in the active section array
    private int activeCount;         // number of domains found by collectActiveFlags()
    private int[] tallyCounts;       // planet counts, indexed like pointNames (0-22)
    private int[] tallyWeights;      // same indices, weighted per planet
    private int[] leftScores;        // "G" score of each item (0-16)
    private int[] rightScores;       // "D" score of each item (0-16)
    private ChartData chart;

    /**
     * Ruling planet of each zodiac sign, indexed by sign + 1 (index 0 is unused).
     */
    private final int[] signOrder = { -1, 4, 3, 2, 1, 0, 2, 3, 9, 5, 6, 7, 8 };

    /**
     * Names of the tallied categories (indices 0-22).
     */
    private final String[] pointNames = { "FEU", "TERRE", "AIR", "EAU", "CARDINAL", "FIXE", "MUTABLE", "NORD", "SUD", "EST", "OUEST",
            "QUARTE1", "QUARTE2", "QUARTE3", "QUARTE4", "HEMI1", "HEMI2", "HEMI3", "HEMI4", "XII_I", "III_IV", "VI_VII", "IX_X" };

    private final String[] planetCodes = { "SO", "LU", "ME", "VE", "MA", "JU", "SA", "UR", "NE", "PL", "NO" };

    private final String[] romanNumerals = { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII" };

    private final String[] signNames = { "Bélier", "Taureau", "Gémeaux", "Cancer", "Lion", "Vierge", "Balance", "Scorpion", "Sagittaire",
            "Capricorne", "Verseau", "Poissons" };

    private final String[] planetNames = { "Soleil", "Lune", "Mercure", "Vénus", "Mars", "Jupiter", "Saturne", "Uranus", "Neptune", "Pluton",
            "Noeud lunaire", "Part de Fortune", "Lune noire", "Ascendant", "Milieu du Ciel" };

    private final String signature = "MIROR";

    /**
     * Lookup keys of each of the eight sections.
     */
    public final String[][] sections = new String[8][];

    /** Actual number of valid keys written to each section slot. */
    private final int[] sectionSizes = new int[8];

    /** Flags of the domains found by collectActiveFlags(). */
    private final int[] aspectFlags = new int[10];

    /** Domain codes (1-7) found by collectActiveFlags(). */
    private final int[] aspectCodes = new int[10];

    /**
     * Set by tallyElements, cleared at the start of computeAllKeys.
     */
    private boolean tallied = false;

    /**
     * @param planetIndex index of a planet (0-9); above 9 the ascendant's sign is used
     * @return true if the planet sits in a cardinal sign
     */
    private boolean isCardinal(int planetIndex) {
        // Indices above 9 stand for extra points and use the ascendant's sign.
        int sign = planetIndex > 9 ? chart.houseSigns[0] : chart.planetSigns[planetIndex];
        return sign == 0 || sign == 3 || sign == 6 || sign == 9;
    }

    /**
     * 0-based signs 3, 7, 11: Cancer, Scorpion, Poissons in signNames.
     */
    private boolean isWater(int planetIndex) {
        int sign = planetIndex > 9 ? chart.houseSigns[0] : chart.planetSigns[planetIndex];
        return sign == 3 || sign == 7 || sign == 11;
    }

    /**
     * Writes the keys of section 0: dominant hemispheres, quadrant, angles, elements and modality.
     *
     * @return number of keys written
     */
    private int buildElementKeys() {
        int[] picked = new int[6];
        String sfx = "." + chart.gender;

        fillIndex = 0;
        sections[0][fillIndex++] = "ELEMENT" + sfx;

        // Strongest sign hemisphere, kept when it holds more than five planets
        int best = 0;
        int max = 0;
        for (int i = 15; i <= 18; i++) {
            if (tallyCounts[i] > max) {
                max = tallyCounts[i];
                best = i;
            }
        }
        // More than five means six or more of the ten planets. Ties keep the lower index, since
        // only a strictly larger count replaces best.
        if (tallyCounts[best] > 5) {
            sections[0][fillIndex++] = "HEMI" + (best - 15 + 1) + sfx;
        }

        // Strongest house hemisphere (NORD, SUD, EST, OUEST)
        max = 0;
        // best carries over from the loop above, but it is always replaced here: NORD and SUD
        // counts sum to ten, so at least one of indices 7-10 is positive.
        for (int i = 7; i <= 10; i++) {
            if (tallyCounts[i] > max) {
                max = tallyCounts[i];
                best = i;
            }
        }
        sections[0][fillIndex++] = pointNames[best] + sfx;

        // Strongest quadrant, kept from four planets on
        max = 0;
        // Quadrant counts also sum to ten, so best is always replaced. Ties keep the lower
        // quadrant.
        for (int i = 11; i <= 14; i++) {
            if (tallyCounts[i] > max) {
                max = tallyCounts[i];
                best = i;
            }
        }
        if (tallyCounts[best] >= 4) {
            sections[0][fillIndex++] = pointNames[best] + sfx;
        }

        // First angle zone holding four planets or more
        for (int i = 19; i <= 22; i++) {
            // Only the first qualifying zone is written, checked in the order XII_I, III_IV,
            // VI_VII, IX_X.
            if (tallyCounts[i] >= 4) {
                sections[0][fillIndex++] = pointNames[i] + sfx;
                break;
            }
        }

        // Elements with a weight above 18
        int count = 0;
        // At most two elements can pass 18, since the element weights total 48 and three such
        // weights would need at least 57. That is why only counts 1 and 2 are handled.
        for (int i = 0; i <= 3; i++) {
            if (tallyWeights[i] > 18) {
                picked[count] = i;
                count++;
            }
        }
        if (count == 2) {
            // First three letters of each name, e.g. FEU and TERRE give "FEU_TER".
            String first = pointNames[picked[0]].substring(0, 3);
            String second = pointNames[picked[1]].substring(0, 3);
            sections[0][fillIndex++] = first + "_" + second + sfx;
        } else if (count == 1) {
            sections[0][fillIndex++] = pointNames[picked[0]] + sfx;
        }

        // Weak elements: weight of at most 4 and at most one planet
        count = 0;
        for (int i = 0; i <= 3; i++) {
            if (tallyWeights[i] <= 4 && tallyCounts[i] <= 1) {
                picked[count] = i;
                count++;
            }
        }
        if (count == 2) {
            sections[0][fillIndex++] = "_" + pointNames[picked[0]] + sfx;
            sections[0][fillIndex++] = "_" + pointNames[picked[1]] + sfx;
        } else if (count == 1) {
            sections[0][fillIndex++] = "_" + pointNames[picked[0]] + sfx;
        } else {
            // Reached with no weak element and also with three or more weak ones.
            sections[0][fillIndex++] = "ELE_EQUI" + sfx;
        }

        // Strongest modality by weight; cardinal wins ties
        int modality = 4;
        // Strict comparison: cardinal wins every tie, and fixed beats mutable on a tie.
        for (int i = 5; i <= 6; i++) {
            if (tallyWeights[i] > tallyWeights[modality]) {
                modality = i;
            }
        }
        sections[0][fillIndex++] = pointNames[modality] + sfx;
        return fillIndex;
    }

    /**
     * 0-based signs 0, 4, 8: Bélier, Lion, Sagittaire.
     */
    private boolean isFire(int planetIndex) {
        int sign = planetIndex > 9 ? chart.houseSigns[0] : chart.planetSigns[planetIndex];
        return sign == 0 || sign == 4 || sign == 8;
    }

    /**
     * 0-based signs 1, 4, 7, 10.
     */
    private boolean isFixed(int planetIndex) {
        int sign = planetIndex > 9 ? chart.houseSigns[0] : chart.planetSigns[planetIndex];
        return sign == 1 || sign == 4 || sign == 7 || sign == 10;
    }

    /**
     * 0-based signs 2, 5, 8, 11.
     */
    private boolean isMutable(int planetIndex) {
        int sign = planetIndex > 9 ? chart.houseSigns[0] : chart.planetSigns[planetIndex];
        return sign == 2 || sign == 5 || sign == 8 || sign == 11;
    }

    /**
     * 0-based signs 1, 5, 9: Taureau, Vierge, Capricorne.
     */
    private boolean isEarth(int planetIndex) {
        int sign = planetIndex > 9 ? chart.houseSigns[0] : chart.planetSigns[planetIndex];
        return sign == 1 || sign == 5 || sign == 9;
    }

    /**
     * Sums a score over the aspects of a planet with the planets 0-9.
     *
     * @param planetIdx planet index; below 6 the score is 0
     * @return positive for mostly easy aspects, negative for mostly hard ones
     */
    private int computeAspectScore(int planetIdx) {
        // Only called for planets found behind the Sun from index 6 on. Lower indices score 0 by
        // rule.
        if (planetIdx < 6) {
            return 0;
        }
        int score = 0;
        for (int p = 0; p <= 9; p++) {
            if (p == planetIdx) {
                continue;
            }
            // Types 1 and 6 add 3; 2, 10 and 11 add 2; 12 adds 1; 7, 9 and 13 subtract 1; 5
            // subtracts 3; 8 subtracts 4. Negative types (with a parallel) and 3/4 score nothing
            // here. E.g. one type-6 and one type-8 aspect give -1.
            switch (chart.aspects.aspectType(planetIdx, p)) {
                case 1:
                case 6:
                    score += 3;
                    break;
                case 2:
                case 10:
                case 11:
                    score += 2;
                    break;
                case 5:
                    score -= 3;
                    break;
                case 7:
                case 9:
                case 13:
                    score--;
                    break;
                case 8:
                    score -= 4;
                    break;
                case 12:
                    score++;
                    break;
                default:
                    break;
            }
        }
        return score;
    }

    private String formatDecimal(double value) {
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    /**
     * Describes a planet position (index 0-12) or, from index 1000 on, the aspect number index - 1000.
     *
     * @param index planet index, or 1000 + aspect number
     * @return HTML line, "" for a planet index above 12, or null for an unknown aspect
     */
    private String describePosition(int index) {
        if (index >= 1000) {
            String[] aspectNames = { "conjonction", "sextile", "carré", "carré", "carré", "trigone", "quinconce", "opposition",
                    "sesquicarré", "quintile", "biquintile", "demi-sextile", "demi-carré", "parallele de déclinaison" };
            // Each aspect entry is {first point, second point, type}. The type picks
            // aspectNames[type - 1], so types 3, 4 and 5 all print as "carré".
            int[] entry = chart.aspects.aspectAt(index - 1000);
            if (entry == null) {
                return null;
            }
            int first = entry[0];
            int second = entry[1];
            int type = entry[2];
            // Type 13 is printed as a bare declination parallel, with no arc.
            if (type == 13) {
                return String.format(Locale.ENGLISH, "%s en %s avec %s<br/>", planetNames[first], aspectNames[13], planetNames[second]);
            }

            // Arc between both points; 13 = ascendant (first cusp), 14 = midheaven (tenth cusp)
            double gap;
            if (second == 13) {
                gap = chart.planetLongitudes[first] - chart.houseCusps[0];
            } else if (second != 14) {
                gap = chart.planetLongitudes[first] - chart.planetLongitudes[second];
            } else {
                gap = chart.planetLongitudes[first] - chart.houseCusps[9];
            }
            // Arc from the second point to the first, brought into [0, 360).
            if (gap < 0.0) {
                gap += 360.0;
            }
            switch (type) {
                case 1:
                    // Arcs past the threshold are taken the short way round, e.g. a conjunction at
                    // 355° shows as 5°.
                    if (gap > 350.0) {
                        gap = 360.0 - gap;
                    }
                    break;
                case 2:
                case 7:
                    if (gap > 290.0) {
                        gap = 360.0 - gap;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (gap > 260.0) {
                        gap = 360.0 - gap;
                    }
                    break;
                case 6:
                    if (gap > 200.0) {
                        gap = 360.0 - gap;
                    }
                    break;
                case 9:
                    if (gap > 300.0) {
                        gap = 360.0 - gap;
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    if (gap > 280.0) {
                        gap = 360.0 - gap;
                    }
                    break;
                default:
                    break;
            }

            // A negative type is an aspect that is also a declination parallel
            if (type < 0) {
                String line = String.format(Locale.ENGLISH, "%s %s %s (α = %s)<br/>", planetNames[first], aspectNames[-type - 1],
                        planetNames[second], formatDegrees(gap, 1));
                return line + String.format(Locale.ENGLISH, "%s en %s avec %s<br/>", planetNames[first], aspectNames[13],
                        planetNames[second]);
            }
            type--;
            return planetNames[first] + " " + aspectNames[type] + " " + planetNames[second] + " (α = " + formatDegrees(gap, 1) + ")  ";
        }

        // Only points 0-12 have positions; higher indices return an empty line.
        if (index > 12) {
            return "";
        }
        double lon = chart.planetLongitudes[index];
        // The cast binds before %, so the whole degrees are reduced within the sign. E.g. 123.75°
        // gives 3°45' in sign 4 (Lion).
        int deg = (int) lon % 30;
        int sign = (int) (lon / 30.0);
        int min = (int) ((lon - Math.floor(lon)) * 60.0);
        // Retrograde is shown only for indices 2-9, so never for the Sun, the Moon or the extra
        // points.
        String retro = index > 1 && index < 10 && chart.retrograde[index] > 0 ? " (rétrograde)" : "";
        return String.format(Locale.ENGLISH, "%s %02d°%02d'%s%s en Maison %s<br/>", planetNames[index], deg, min, signNames[sign], retro,
                romanNumerals[chart.planetHouses[index]]);
    }

    /**
     * Accumulates element/modality/hemisphere/quadrant counts from the
     * planets' signs and houses and from the ascendant's sign.
     */
    private void tallyElements() {
        // Base weight of each planet (Sun ... Pluto)
        int[] dignityBase = { 10, 8, 4, 4, 4, 2, 2, 1, 1, 1 };
        tallyWeights = new int[23];
        tallyCounts = new int[23];

        // Clear all counters before re-tallying.
        for (int i = 0; i <= 22; i++) {
            tallyWeights[i] = 0;
            tallyCounts[i] = 0;
        }

        // --- Planets (0-9) ---
        for (int p = 0; p <= 9; p++) {
            int weight = dignityBase[p];
            // Bonus: planet rules the ascendant's sign (see signOrder[]).
            if (p == signOrder[chart.houseSigns[0] + 1]) {
                // Exactly one of the ten planets gets this bonus, because signOrder maps every
                // sign (index 1-12) to a planet 0-9.
                weight += 4;
            }

            // 1-based sign. From here each planet is counted exactly once in HEMI1/HEMI2, once in
            // HEMI3/HEMI4, once per element, modality and quadrant group, once in NORD/SUD and
            // once in EST/OUEST, and at most once in the angle zones. The counts of each paired
            // group therefore sum to ten.
            int sign = chart.planetSigns[p] + 1; // 1-based zodiac sign

            // Sign hemispheres (HEMI1-HEMI4)
            if (sign >= 1 && sign <= 6) {
                tallyCounts[15]++;
                tallyWeights[15] += weight;
            }
            if (sign >= 7 && sign <= 12) {
                tallyCounts[16]++;
                tallyWeights[16] += weight;
            }
            if (sign >= 4 && sign <= 9) {
                tallyCounts[17]++;
                tallyWeights[17] += weight;
            }
            if (sign >= 10 || sign <= 3) {
                tallyCounts[18]++;
                tallyWeights[18] += weight;
            }

            // Element (1=fire, 2=earth, 3=air, 4=water)
            if (sign == 1 || sign == 5 || sign == 9) {
                tallyCounts[0]++;
                tallyWeights[0] += weight;
            }
            if (sign == 2 || sign == 6 || sign == 10) {
                tallyCounts[1]++;
                tallyWeights[1] += weight;
            }
            if (sign == 3 || sign == 7 || sign == 11) {
                tallyCounts[2]++;
                tallyWeights[2] += weight;
            }
            if (sign == 4 || sign == 8 || sign == 12) {
                tallyCounts[3]++;
                tallyWeights[3] += weight;
            }

            // Modality (1=cardinal, 2=fixed, 3=mutable)
            if (sign == 1 || sign == 4 || sign == 7 || sign == 10) {
                tallyCounts[4]++;
                tallyWeights[4] += weight;
            }
            if (sign == 2 || sign == 5 || sign == 8 || sign == 11) {
                tallyCounts[5]++;
                tallyWeights[5] += weight;
            }
            if (sign == 3 || sign == 6 || sign == 9 || sign == 12) {
                tallyCounts[6]++;
                tallyWeights[6] += weight;
            }

            // Quadrants (QUARTE1-QUARTE4) by house number (0-11)
            int house = chart.planetHouses[p];
            if (house < 3) {
                tallyCounts[11]++;
                tallyWeights[11] += weight;
            }
            if (house > 2 && house < 6) {
                tallyCounts[12]++;
                tallyWeights[12] += weight;
            }
            if (house > 5 && house < 9) {
                tallyCounts[13]++;
                tallyWeights[13] += weight;
            }
            if (house > 8) {
                tallyCounts[14]++;
                tallyWeights[14] += weight;
            }

            // Houses 0-5 count as SUD, houses 6-11 as NORD
            if (house < 6) {
                tallyCounts[8]++;
                tallyWeights[8] += weight;
            } else {
                tallyCounts[7]++;
                tallyWeights[7] += weight;
            }

            // Houses 3-8 count as EST, the others as OUEST
            if (house >= 3 && house <= 8) {
                tallyCounts[10]++;
                tallyWeights[10] += weight;
            } else {
                tallyCounts[9]++;
                tallyWeights[9] += weight;
            }

            // Planets around the angles (XII_I, III_IV, VI_VII, IX_X)
            if (house == 11 || house == 0) {
                tallyCounts[19]++;
                tallyWeights[19] += weight;
            }
            if (house == 2 || house == 3) {
                tallyCounts[20]++;
                tallyWeights[20] += weight;
            }
            if (house == 5 || house == 6) {
                tallyCounts[21]++;
                tallyWeights[21] += weight;
            }
            if (house == 8 || house == 9) {
                tallyCounts[22]++;
                tallyWeights[22] += weight;
            }
        }

        // --- Ascendant ---
        // The ascendant's sign counts once with a weight of 7.
        int sign = chart.houseSigns[0] + 1;

        // The ascendant adds only to elements and modalities. The planets' weights sum to 41: base
        // 37, plus 4 for the single ascendant ruler, since every signOrder entry from index 1 to
        // 12 lies in 0-9. So the element and modality weights each total 48, while hemispheres,
        // quadrants, NORD/SUD and EST/OUEST each total 41.
        if (sign == 1 || sign == 5 || sign == 9) {
            // FEU
            tallyCounts[0]++;
            tallyWeights[0] += 7;
        }
        if (sign == 2 || sign == 6 || sign == 10) {
            // TERRE
            tallyCounts[1]++;
            tallyWeights[1] += 7;
        }
        if (sign == 3 || sign == 7 || sign == 11) {
            // AIR
            tallyCounts[2]++;
            tallyWeights[2] += 7;
        }
        if (sign == 4 || sign == 8 || sign == 12) {
            // EAU
            tallyCounts[3]++;
            tallyWeights[3] += 7;
        }
        if (sign == 1 || sign == 4 || sign == 7 || sign == 10) {
            // CARDINAL
            tallyCounts[4]++;
            tallyWeights[4] += 7;
        }
        if (sign == 2 || sign == 5 || sign == 8 || sign == 11) {
            // FIXE
            tallyCounts[5]++;
            tallyWeights[5] += 7;
        }
        if (sign == 3 || sign == 6 || sign == 9 || sign == 12) {
            // MUTABLE
            tallyCounts[6]++;
            tallyWeights[6] += 7;
        }

        tallied = true;
    }

    /**
     * Returns the planet (1-9) whose longitude lies closest behind the Sun's,
     * counting backwards from the Sun around the circle.
     *
     * @return index of that planet, in [1, 9]
     */
    private int findNearestPlanet() {
        // The Moon is the fallback when no planet 2-9 lies closer behind the Sun. Callers treat a
        // result of 1 as "none": group 3 writes a key only for 2-9.
        int best = 1;  // Moon is the initial candidate

        // Scan 2–9 and pick the planet with the smallest backward distance from the Sun.
        for (int p = 2; p <= 9; p++) {
            // curr = backward distance from the Sun to the current best (mod 360)
            double curr = chart.planetLongitudes[0] - chart.planetLongitudes[best];
            if (curr < 0.0) {
                curr += 360.0;
            }

            // cand = backward distance from the Sun to planet p
            double cand = chart.planetLongitudes[0] - chart.planetLongitudes[p];
            // A zero difference matches neither test, so a planet at exactly the Sun's longitude
            // is never picked. On equal distances the earlier index stays.
            if (cand > 0.0 && cand < curr) {
                best = p;  // planet p is a closer candidate
            }
            // Wrap-around: e.g. Sun 10° and planet 350° give -340, i.e. 20° behind.
            if (cand < 0.0 && cand + 360.0 < curr) {
                best = p;
            }
        }

        return best;
    }

    /**
     * Returns the dominant modality index (1=cardinal, 2=fixed, 3=mutable)
     * based on tallyWeights[4-6].
     *
     * @return 1, 2, or 3
     */
    private int dominantModality() {
        // Ties go to cardinal, then fixed. The final return is reached only if the weights are not
        // mutually comparable.
        if (tallyWeights[4] >= tallyWeights[5] && tallyWeights[4] >= tallyWeights[6]) {
            return 1;
        }
        if (tallyWeights[5] >= tallyWeights[4] && tallyWeights[5] >= tallyWeights[6]) {
            return 2;
        }
        if (tallyWeights[6] >= tallyWeights[4] && tallyWeights[6] >= tallyWeights[5]) {
            return 3;
        }
        // Default (should not occur with valid data)
        return 0;
    }

    /**
     * Writes the keys of section 1: Sun sign, ascendant sign and Moon phase.
     * @return total number of keys written
     */
    private int buildSunAscKeys() {
        String sfx = "." + chart.gender;

        fillIndex = 0;

        // Sun in sign
        sections[1][fillIndex++] = "SO" + (chart.planetSigns[0] + 1) + sfx;
        // Ascendant in sign
        sections[1][fillIndex++] = "AS" + (chart.houseSigns[0] + 1) + sfx;
        // Sun square point 12
        if (chart.aspects.aspectType(0, 12) == 5) {
            sections[1][fillIndex++] = "AS#SO" + sfx;
        }
        // Combined Sun + Ascendant entry (always written)
        sections[1][fillIndex++] = "AS" + (chart.houseSigns[0] + 1) + "SO" + (chart.planetSigns[0] + 1) + sfx;

        // Moon phase (0-7)
        int phase = computeMoonPhase();
        sections[1][fillIndex++] = "LUNE_P" + phase + sfx;

        return fillIndex;
    }

    /**
     * Finds the apex of a T-square: the planet that squares both ends of an opposition.
     * Aspect types 3 and 4 count as squares (5).
     *
     * @param a planet index A
     * @param b planet index B
     * @param c planet index C
     * @return index of the apex planet, or -1 if none
     */
    private int findPivotPlanet(int a, int b, int c) {
        // Absolute values so that aspects carrying a declination parallel still count.
        int aspAB = Math.abs(chart.aspects.aspectType(a, b));
        int aspBC = Math.abs(chart.aspects.aspectType(b, c));
        int aspAC = Math.abs(chart.aspects.aspectType(a, c));

        if (aspAB == 3 || aspAB == 4) {
            aspAB = 5;
        }
        if (aspBC == 3 || aspBC == 4) {
            aspBC = 5;
        }
        if (aspAC == 3 || aspAC == 4) {
            aspAC = 5;
        }

        // AB and BC are squares (5), AC is an opposition (8) → b is the apex
        if (aspAB == 5 && aspBC == 5 && aspAC == 8) {
            return b;
        }
        // AB and AC are squares, BC is an opposition → a is the apex
        if (aspAB == 5 && aspBC == 8 && aspAC == 5) {
            return a;
        }
        // BC and AC are squares, AB is an opposition → c is the apex
        if (aspAB == 8 && aspBC == 5 && aspAC == 5) {
            return c;
        }
        return -1; // no T-square
    }

    /**
     * Formats a decimal value as either {@code DD°MM'SS"} (sexagesimal)
     * or {@code DDHMM'SS"} (time format), depending on the mode flag.
     *
     * @param value value in decimal degrees or hours; the sign is dropped
     * @param mode  2 = time (hours); any other value = degrees
     * @return formatted string
     */
    private String formatDegrees(double value, int mode) {
        if (value < 0) {
            value = -value;
        }

        // Parts are truncated, not rounded. E.g. 12.5075 gives 12, then 30 minutes, then 0.0075 ×
        // 3600 = 27 seconds, so 12°30'27".
        int degPart = (int) value;
        double frac = value - (double) degPart;
        int minPart = (int) (60.0 * frac);
        frac -= (double) minPart / 60.0;
        int secPart = (int) (3600.0 * frac);

        if (mode == 2) {
            return String.format(Locale.ENGLISH, "%02dH%02d'%02d\"", degPart, minPart, secPart);
        }
        return String.format(Locale.ENGLISH, "%02d°%02d'%02d\"", degPart, minPart, secPart);
    }

    /**
     * Writes one group (1-6) of the keys of section 3.
     *
     * @param section group number (1-6)
     * @return 1
     */
    private int buildSectionKeys(int section) {
        String sfx = "." + chart.gender;
        String[] axisNames = { "MOTIV", "FONCT", "ACTIO", "OBJET" };

        // Reference signs of the motivation axes (group 5)
        int[] refSigns = new int[5];

        // Only group 1 resets fillIndex; groups 2-6 append after it. computeAllKeys calls them in
        // order 1 to 6, and all six share the 70 slots of section 3.
        if (section == 1) {
            // Group 1: opening marker
            fillIndex = 0;
            sections[3][fillIndex++] = "MESSAGE" + sfx;
        } else if (section == 2) {
            // --- Group 2: sixth house and its ruler ---
            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "VI-%d%s", chart.houseSigns[5] + 1, sfx);
            // signOrder turns the sixth house's sign into its ruling planet. The key holds that
            // ruler's 1-based sign, and the next one its house in Roman numerals.
            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "MVI-%d%s", chart.planetSigns[signOrder[chart.houseSigns[5] + 1]] + 1, sfx);
            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "MVI-%s%s", romanNumerals[chart.planetHouses[signOrder[chart.houseSigns[5] + 1]]], sfx);

            // Planets in house VI
            for (int p = 0; p <= 9; p++) {
                if (chart.planetHouses[p] == 5) {
                    sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%s6PRO%s", planetCodes[p], sfx);
                }
            }
        } else if (section == 3) {
            // --- Group 3: tenth house, its ruler, Jupiter and the planet behind the Sun ---
            sections[3][fillIndex++] = "DIAG2" + sfx;
            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "X-%d%s", chart.houseSigns[9] + 1, sfx);
            // These two keys carry the ruler's 0-based house number, not a Roman numeral as in
            // group 2.
            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "M_X-%d%s", chart.planetHouses[signOrder[chart.houseSigns[9] + 1]], sfx);
            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "MT10-%d%s", chart.planetHouses[signOrder[chart.houseSigns[9] + 1]], sfx);

            // Planets in house X; retrograde Jupiter gets its own key
            for (int p = 0; p <= 9; p++) {
                if (chart.planetHouses[p] == 9) {
                    // Only Jupiter has a retrograde variant among the planets in house X.
                    if (p == 5 && chart.retrograde[5] != 0) {
                        sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%sMS10R%s", planetCodes[p], sfx);
                    } else {
                        sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%sMS10%s", planetCodes[p], sfx);
                    }
                }
            }

            // Jupiter's sign and retrograde state
            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "JU%d%s", chart.planetSigns[5] + 1, sfx);
            if (chart.retrograde[5] != 0) {
                sections[3][fillIndex++] = "JURET" + sfx;
                sections[3][fillIndex++] = String.format(Locale.ENGLISH, "JURET%d%s", chart.planetHouses[5], sfx);
            }

            // Planet closest behind the Sun
            int nearPlanet = findNearestPlanet();
            if (nearPlanet >= 2 && nearPlanet <= 9) {
                sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%sAVSO%s", planetCodes[nearPlanet], sfx);
            }

            // From Saturn on, add the tone of that planet's aspects
            if (nearPlanet >= 6) {
                int score = computeAspectScore(nearPlanet);
                if (score < 0) {
                    sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%sAVSO-%s", planetCodes[nearPlanet], sfx);
                } else if (score > 0) {
                    sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%sAVSO+%s", planetCodes[nearPlanet], sfx);
                }
            }

            // Aspect between the rulers of houses VI and X
            if (Math.abs(chart.aspects.aspectType(signOrder[chart.houseSigns[5] + 1], signOrder[chart.houseSigns[9] + 1])) != 0) {
                sections[3][fillIndex++] = "MTXMTVI" + sfx;
            }
        } else if (section == 4) {
            // --- Group 4: motivation profiles ---
            sections[3][fillIndex++] = "DIAG3" + sfx;
            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "PRO%d%s", chart.planetSigns[0] + 1, sfx);

            // Profile 1: Jupiter, Saturn and Uranus lead, or matching sign/house occupation
            if (chart.dominantPlanets[0] == 5 && chart.dominantPlanets[1] == 6 && chart.dominantPlanets[2] == 7
                    || chart.dominantPlanets[0] == 6 && chart.dominantPlanets[1] == 5 && chart.dominantPlanets[2] == 7
                    || chart.dominantPlanets[0] == 5 && chart.dominantPlanets[1] == 7 && chart.dominantPlanets[2] == 6
                    || chart.signCounts[9] > 2 || chart.signCounts[0] > 2
                    || chart.signCounts[7] > 3 || chart.signCounts[4] > 3 || chart.signCounts[9] > 1 && chart.signCounts[4] > 1
                    || chart.signCounts[7] > 1 && chart.signCounts[0] > 1
                    || chart.signCounts[9] > 1 && chart.signCounts[0] > 1
                    || chart.signCounts[4] > 1 && chart.signCounts[0] > 1 || chart.houseCounts[1] > 3
                    || chart.houseCounts[10] > 2) {
                sections[3][fillIndex++] = "MOTIVAT1" + sfx;
            }

            // Profile 2: Jupiter, Moon and Saturn lead, or matching sign/house occupation
            if (chart.dominantPlanets[0] == 5 && chart.dominantPlanets[1] == 1 && chart.dominantPlanets[2] == 6
                    || chart.dominantPlanets[0] == 1 && chart.dominantPlanets[1] == 5 && chart.dominantPlanets[2] == 6
                    || chart.dominantPlanets[0] == 6 && chart.dominantPlanets[1] == 5 && chart.dominantPlanets[2] == 1
                    || chart.signCounts[1] > 2 || chart.signCounts[7] > 2 || chart.houseCounts[2] > 2
                    || chart.houseCounts[8] > 2) {
                sections[3][fillIndex++] = "MOTIVAT2" + sfx;
            }

            // Profile 3: Sun, Jupiter and Moon lead, or matching sign/house occupation
            if (chart.dominantPlanets[0] == 0 && chart.dominantPlanets[1] == 5 && chart.dominantPlanets[2] == 1
                    || chart.dominantPlanets[0] == 1 && chart.dominantPlanets[1] == 5 && chart.dominantPlanets[2] == 0
                    || chart.dominantPlanets[0] == 5 && chart.dominantPlanets[1] == 0 && chart.dominantPlanets[2] == 1
                    || chart.signCounts[4] > 2 || chart.signCounts[8] > 2 || chart.houseCounts[1] > 3) {
                sections[3][fillIndex++] = "MOTIVAT3" + sfx;
            }

            // Profile 4: Mercury and Venus lead, with air or house occupation
            if ((chart.dominantPlanets[0] == 2 && chart.dominantPlanets[1] == 3
                    || chart.dominantPlanets[0] == 3 && chart.dominantPlanets[1] == 2) && (tallyCounts[2] > 3
                    || chart.houseCounts[3] > 2 || chart.houseCounts[7] > 2 || chart.houseCounts[11] > 2)) {
                sections[3][fillIndex++] = "MOTIVAT4" + sfx;
            }

            // Profile 5: Moon and Neptune lead, unless sign/house occupation stays low
            if (chart.dominantPlanets[0] == 1 && chart.dominantPlanets[1] == 8
                    || chart.dominantPlanets[0] == 8 && chart.dominantPlanets[1] == 1) {
                // When occupation stays this low the method returns at once and MOTIVAT5 is not
                // written. This skips nothing else, because profile 5 is the last step of group 4.
                if (chart.signCounts[3] <= 3 && chart.signCounts[5] <= 3 && chart.houseCounts[11] <= 3
                        && (chart.signCounts[11] <= 2 || chart.signCounts[5] <= 2) && chart.houseCounts[6] <= 3
                        && chart.houseCounts[11] <= 3 && (chart.houseCounts[6] <= 1 || chart.houseCounts[11] <= 1)) {
                    return 1;
                }
                sections[3][fillIndex++] = "MOTIVAT5" + sfx;
            }
        } else if (section == 5) {
            // --- Group 5: motivation axes for the reference signs ---
            sections[3][fillIndex++] = "DIAG4" + sfx;

            // Reference signs: Sun's sign, Moon's sign, ascendant's sign (without repeats),
            // then the first further sign holding at least 3 points.
            refSigns[0] = chart.planetSigns[0];
            // refSigns is zero-terminated after the last entry. With up to four references the
            // terminator reaches index 4, which is why the array holds five.
            refSigns[1] = 0;
            int numRefs = 1;
            if (chart.planetSigns[0] != chart.planetSigns[1]) {
                refSigns[1] = chart.planetSigns[1];
                refSigns[2] = 0;
                numRefs = 2;
            }
            // The ascendant's sign is added only if it differs from both the Sun's and the Moon's.
            if (chart.houseSigns[0] != chart.planetSigns[0] && chart.houseSigns[0] != chart.planetSigns[1]) {
                refSigns[numRefs] = chart.houseSigns[0];
                refSigns[numRefs + 1] = 0;
                numRefs++;
            }
            // Only the first further sign with three points or more is taken, scanning from sign
            // 0.
            for (int sign = 0; sign <= 11; sign++) {
                if (chart.signCounts[sign] >= 3 && sign != chart.planetSigns[0] && sign != chart.planetSigns[1]
                        && sign != chart.houseSigns[0]) {
                    refSigns[numRefs] = sign;
                    refSigns[numRefs + 1] = 0;
                    numRefs++;
                    break;
                }
            }
            // Between 1 and 4.
            ruledCount = numRefs;

            // Positions of the written keys
            int[] keyPositions = new int[20];
            int ri = 0;

            // For each axis (MOTIV, FONCT, ACTIO, OBJET): a header key, then one key per reference sign
            for (int axis = 0; axis < 4; axis++) {
                sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%s-%s", axisNames[axis], sfx);
                keyPositions[ri++] = fillIndex - 1;

                for (int i = 0; i < numRefs; i++) {
                    sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%s%d%s", axisNames[axis], refSigns[i] + 1, sfx);
                    keyPositions[ri++] = fillIndex - 1;
                }
            }
            return 1;
        } else if (section == 6) {
            // --- Group 6: aspects of Jupiter and Saturn with the slower planets ---
            sections[3][fillIndex++] = "DIAG5" + sfx;
            boolean[] saPresent = { false };

            // Pairs Jupiter-Saturn to Pluto and Saturn-Uranus to Pluto.
            for (int i = 5; i <= 6; i++) {
                for (int j = i + 1; j <= 9; j++) {
                    int asp = chart.aspects.aspectType(i, j);
                    if (Math.abs(asp) > 0) {
                        // Only a Jupiter-Saturn square (5) or opposition (8) uses "#"; types 3/4
                        // and the signed parallel variants fall through to "-".
                        if (i == 5 && j == 6 && (asp == 5 || asp == 8)) {
                            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%s#%s%s", planetCodes[i], planetCodes[j], sfx);
                        } else {
                            sections[3][fillIndex++] = String.format(Locale.ENGLISH, "%s-%s%s", planetCodes[i], planetCodes[j], sfx);
                        }
                        saPresent[0] = true;
                    }
                }
            }

            // No such aspect at all
            if (!saPresent[0]) {
                // The same text the loop writes for a non-hard Jupiter-Saturn aspect.
                sections[3][fillIndex++] = "JU-SA" + sfx;
            }
        }

        return 1;
    }

    /**
     * Writes the keys of one life domain: the planets placed in the houses of the domain.
     *
     * @param domainStart 1-based number of the domain in section 4
     * @param keyType     domain code (1-7) from collectActiveFlags()
     * @return 1
     */
    private int buildDomainKeys(int domainStart, int keyType) {
        // Houses (0-based) of each domain code; -1 = no second house
        int[][] domainHouses = { { 6, 0 }, { 1, 7 }, { 4, -1 }, { 2, 8 }, { 3, -1 }, { 10, -1 }, { 11, -1 } };
        String sfx = "." + chart.gender;
        sections[4][fillIndex++] = String.format(Locale.ENGLISH, "DOMAINE%d%s", domainStart, sfx);

        for (int el = 0; el < 2; el++) {
            // Domain code c reads domainHouses[c - 1]. A -1 house matches no planet, so that pass
            // writes nothing.
            int house = domainHouses[keyType - 1][el];

            for (int p = 0; p <= 9; p++) {
                if (chart.planetHouses[p] == house) {
                    sections[4][fillIndex++] = String.format(Locale.ENGLISH, "%s_%s%s", planetCodes[p], romanNumerals[house], sfx);

                    // Saturn and Neptune together in house VI or VIII
                    if ((house == 5 || house == 7) && p == 8) {
                        if (chart.planetHouses[6] == chart.planetHouses[8]) {
                            sections[4][fillIndex++] = String.format(Locale.ENGLISH, "%s%s_%s%s", planetCodes[6], planetCodes[8],
                                    romanNumerals[house], sfx);
                        }
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Writes the keys of section 6: the two dominant planets and the dominant houses.
     *
     * @return number of keys written
     */
    private int buildDominantKeys() {
        String sfx = "." + chart.gender;

        fillIndex = 0;
        sections[6][fillIndex++] = "DOMINANTPL" + sfx;
        // First dominant planet
        sections[6][fillIndex++] = "DOM" + planetCodes[chart.dominantPlanets[0]] + "1." + chart.gender;
        sections[6][fillIndex++] = "DOM" + planetCodes[chart.dominantPlanets[0]] + sfx;
        // Second dominant planet
        sections[6][fillIndex++] = "DOM" + planetCodes[chart.dominantPlanets[1]] + "2." + chart.gender;
        sections[6][fillIndex++] = "DOM" + planetCodes[chart.dominantPlanets[1]] + sfx;
        // Dominant houses
        sections[6][fillIndex++] = "DOMINANTMS" + sfx;

        // Count houses holding more than two planets
        int sentinel = 11;
        int count = 0;
        for (int i = sentinel; i >= 0; i--) {
            if (chart.houseCounts[i] > 2) {
                count++;
            }
        }
        // Lower the threshold when no house holds more than two planets
        int maxDom = 2;
        // With no house above two planets, the bar drops so that houses with two planets qualify.
        if (count == 0) {
            maxDom = 1;
        }

        // At most two houses, from XII down; the house of the ascendant's ruler also counts with two planets
        int sigCount = 0;
        // Stops after two houses. The ascendant ruler's house also qualifies with exactly two
        // planets.
        for (int i = sentinel; i >= 0 && sigCount <= 1; i--) {
            if (chart.houseCounts[i] > maxDom) {
                sigCount++;
                sections[6][fillIndex++] = String.format(Locale.ENGLISH, "MS_%s%s", romanNumerals[i], sfx);
            } else if (chart.houseCounts[i] > 1 && chart.planetHouses[signOrder[chart.houseSigns[0] + 1]] == i) {
                sigCount++;
                sections[6][fillIndex++] = String.format(Locale.ENGLISH, "MS_%s%s", romanNumerals[i], sfx);
            }
        }
        return fillIndex;
    }

    /**
     * Adds {@code 10 - score} to {@code rightScores[item]}.
     *
     * @param item   item index (0-16)
     * @param score  rank; lower ranks add more
     */
    private void addRightScore(int item, int score) {
        // E.g. rank 0 adds 10, rank 9 adds 1, rank 10 adds nothing.
        rightScores[item] += 10 - score;
    }

    /**
     * Adds {@code 10 - score} to {@code leftScores[item]}.
     *
     * @param item   item index (0-16)
     * @param score  rank; lower ranks add more
     */
    private void addLeftScore(int item, int score) {
        leftScores[item] += 10 - score;
    }

    /**
     * Checks whether four points form a grand cross: four squares around the cycle
     * and two oppositions across it. Aspect types 3 and 4 count as squares.
     *
     * @return true if the four sides are squares and both diagonals are oppositions
     */
    private boolean isQuadrangle(int p1, int p2, int p3, int p4) {
        int aspAB = Math.abs(chart.aspects.aspectType(p1, p2));
        int aspBC = Math.abs(chart.aspects.aspectType(p2, p3));
        int aspCD = Math.abs(chart.aspects.aspectType(p3, p4));
        int aspDA = Math.abs(chart.aspects.aspectType(p4, p1));
        int aspAC = Math.abs(chart.aspects.aspectType(p1, p3)); // main diagonal
        int aspBD = Math.abs(chart.aspects.aspectType(p2, p4)); // cross diagonal

        return (aspAB == 5 || aspAB == 3 || aspAB == 4) && (aspBC == 5 || aspBC == 3 || aspBC == 4) && (aspCD == 5 || aspCD == 3 || aspCD == 4)
                && (aspDA == 5 || aspDA == 3 || aspDA == 4) && aspAC == 8 && aspBD == 8; // both diagonals are oppositions
    }

    /**
     * Detects a Yod (Finger of God): p2 is quincunx to both p1 and p3, which are sextile.
     *
     * @param p1 first planet index
     * @param p2 second planet index
     * @param p3 third planet index
     * @return p2 as the apex, or -1 if not a Yod
     */
    private int findSesquiApex(int p1, int p2, int p3) {
        if (Math.abs(chart.aspects.aspectType(p1, p2)) == 7 && Math.abs(chart.aspects.aspectType(p2, p3)) == 7
                && Math.abs(chart.aspects.aspectType(p1, p3)) == 2) {
            return p2;
        }
        return -1;
    }

    /**
     * Returns a French label for which quarter of the Sun-planet cycle
     * the given planet is in, plus its arc distance.
     *
     * @param planetIdx index of a planet
     * @return human-readable quarter label
     */
    private String describeQuarter(int planetIdx) {
        // E.g. Sun 100° and Mars 250° give 210°, so the "3ème" quarter.
        double gap = chart.planetLongitudes[0] - chart.planetLongitudes[planetIdx];
        if (gap < 0.0) {
            gap += 360.0;
        }

        String label;
        if (gap <= 90.0) {
            label = "1er";
        } else if (gap <= 180.0) {
            label = "2nd";
        } else if (gap <= 270.0) {
            label = "3ème";
        } else {
            label = "4ème";
        }

        return label + " quart du cycle Soleil-" + planetNames[planetIdx] + " (α = " + formatDegrees(gap, 1) + ")";
    }

    /**
     * Classifies the phase of an inner planet relative to the Sun.
     *
     * @param planetIdx planet index (Mercury or Venus)
     * @return 1/2 = morning star (retrograde/direct), 3/4 = evening star (direct/retrograde)
     */
    private int classifyPlanetPhase(int planetIdx) {
        double angle = chart.planetLongitudes[0] - chart.planetLongitudes[planetIdx];
        int a = (int) angle;

        // a is truncated, so an angle under 1° gives 0 and counts as evening. The second test
        // catches the 0° wrap, e.g. Sun 10° and Mercury 340° give -330 yet count as morning.
        if (a > 0 && a < 180 || a < 0 && chart.planetLongitudes[0] < 45.0 && chart.planetLongitudes[planetIdx] > 325.0) {
            // Morning star (retrograde or direct)
            return chart.retrograde[planetIdx] != 0 ? 1 : 2;
        } else {
            // Evening star (retrograde or direct)
            return chart.retrograde[planetIdx] != 0 ? 4 : 3;
        }
    }

    /**
     * Returns a French description of the Moon (1), Mercury (2) or Venus (3) phase.
     *
     * @param phaseIdx 1 = Moon, 2 = Mercury, 3 = Venus
     * @return French sentence describing the phase, or "" for another value
     */
    private String describePhase(int phaseIdx) {
        if (phaseIdx == 1) {
            String[] lunarPhases = { "Nouvelle Lune", "Lune croissante", "Premier quartier", "Lune gibbeuse", "Pleine Lune",
                    "Lune diffuseuse", "Dernier quartier", "Lune Balsamique" };

            // Side effects: this stores the phase on the chart and, through computeMoonPhase,
            // refreshes daysSinceNewMoon before the sentence reads it.
            chart.moonPhase = computeMoonPhase();
            return "Phase lunaire : " + lunarPhases[chart.moonPhase] + " - " + chart.daysSinceNewMoon + " jour(s) après la Nouvelle Lune";

        }

        if (phaseIdx == 2) {
            String s = "Phase de Mercure : ";
            chart.mercuryPhase = classifyPlanetPhase(2);
            switch (chart.mercuryPhase) {
                case 1:
                    s = "Phase de Mercure : prom&eacute;th&eacute;e r&eacute;trograde (&eacute;toile du matin)";
                    break;
                case 2:
                    s = "Phase de Mercure : prom&eacute;th&eacute;e directe (&eacute;toile du matin)";
                    break;
                case 3:
                    s = "Phase de Mercure : &eacute;pim&eacute;th&eacute;e directe (&eacute;toile du soir)";
                    break;
                case 4:
                    s = "Phase de Mercure : &eacute;pim&eacute;th&eacute;e r&eacute;trograde (&eacute;toile du soir)";
                    break;
            }
            return s;
        }

        if (phaseIdx == 3) {
            chart.venusPhase = classifyPlanetPhase(3);
            String s = "Phase de Vénus : ";
            switch (chart.venusPhase) {
                case 1:
                    s = "Phase de Vénus : lucifer r&eacute;trograde (&eacute;toile du matin)";
                    break;
                case 2:
                    s = "Phase de Vénus : lucifer directe (&eacute;toile du matin)";
                    break;
                case 3:
                    s = "Phase de Vénus : vesperus directe (&eacute;toile du soir)";
                    break;
                case 4:
                    s = "Phase de Vénus : vesperus r&eacute;trograde (&eacute;toile du soir)";
                    break;
            }
            return s;
        }

        return "";
    }

    /**
     * Scores the 17 items from the dominant planets, the prominent signs, the element
     * and modality counts and some Saturn/Uranus aspects, then writes one
     * "G", "D" or "GD" key per item into section 7.
     *
     * @return 17
     */
    private int computeScores() {
        // Pool of prominent signs: Sun, Moon and ascendant first, then every further sign holding
        // three points or more.
        int[] temp = new int[9];
        fillIndex = 0;

        // ---- Pass 1: dominant planets, by rank ----
        for (int i = 0; i < 10; i++) {
            // i is the rank of the planet among the ten dominant planets, so rank 0 adds 10 and
            // rank 9 adds 1 to each item touched.
            switch (chart.dominantPlanets[i]) {
                // Sun
                case 0:
                    addLeftScore(2, i);
                    // Touches items 6, 7, 8, 9 and 13.
                    for (int j = 6; j < 14; j++) {
                        if (j == 10 || j == 11 || j == 12) {
                            continue;
                        }
                        addLeftScore(j, i);
                    }
                    break;

                // Moon
                case 1:
                    addRightScore(0, i);
                    addLeftScore(1, i);
                    addRightScore(4, i);
                    addRightScore(5, i);
                    addRightScore(7, i);
                    addRightScore(8, i);
                    addRightScore(15, i);
                    addRightScore(16, i);
                    break;

                // Mercury
                case 2: {
                    addRightScore(3, i);
                    addRightScore(6, i);
                    addRightScore(14, i);
                    addLeftScore(13, i);
                    addRightScore(16, i);

                    addRightScore(10, i);
                    // Mercury adds to item 10 once unconditionally, again for houses II, III or X,
                    // and again for signs 1, 5 or 9. At rank 0 that can add up to 30.
                    if ((chart.planetHouses[2] == 1) || (chart.planetHouses[2] == 2)
                            || (chart.planetHouses[2] == 9)) {
                        addRightScore(10, i);
                    }
                    if ((chart.planetSigns[2] == 1) || (chart.planetSigns[2] == 5)
                            || (chart.planetSigns[2] == 9)) {
                        addRightScore(10, i);
                    }
                    break;
                }

                // Venus
                case 3:
                    addRightScore(5, i);
                    addRightScore(6, i);
                    addRightScore(7, i);
                    addRightScore(8, i);
                    addRightScore(12, i);
                    addRightScore(13, i);
                    addRightScore(15, i);
                    break;

                // Mars
                case 4:
                    addLeftScore(0, i);
                    addLeftScore(2, i);
                    addLeftScore(3, i);
                    addLeftScore(7, i);
                    addRightScore(11, i);
                    addRightScore(10, i);
                    break;

                // Jupiter
                case 5:
                    addLeftScore(2, i);
                    addRightScore(4, i);
                    addLeftScore(8, i);
                    addLeftScore(9, i);
                    addLeftScore(11, i);
                    addLeftScore(12, i);
                    break;

                // Saturn
                case 6:
                    // Items 1, 3, 7, 8 and 9 go right; items 4 and 6-16 go left; items 2 and 5 are
                    // untouched. Item 10 is then raised on the right once more.
                    for (int j = 1; j < 17; j++) {
                        if (j == 1 || j == 3 || j == 7 || j == 8 || j == 9) {
                            addRightScore(j, i);

                        } else if (j == 4 || j > 5) {
                            addLeftScore(j, i);
                        }
                    }
                    addRightScore(10, i);
                    break;

                // Uranus
                case 7:
                    for (int j = 0; j < 17; j++) {
                        if (j == 1 || j == 11 || j == 12 || j == 15 || j == 16) {
                            addRightScore(j, i);

                        } else if (j == 9 || j == 10 || j == 13 || j == 14) {
                            // neutral
                        } else {
                            addLeftScore(j, i);
                        }
                    }
                    break;

                // Neptune
                case 8:
                    for (int j = 0; j < 17; j++) {
                        if (j == 0 || j == 2 || (j >= 4 && j < 10)) {
                            addRightScore(j, i);
                        } else if (j == 10 || j == 11) {
                            // neutral
                        } else {
                            addLeftScore(j, i);
                        }
                    }
                    break;

                // Pluto
                case 9:
                    addRightScore(2, i);
                    addRightScore(3, i);
                    addRightScore(10, i);
                    addLeftScore(6, i);
                    addLeftScore(13, i);
                    addLeftScore(16, i);
                    break;
            }
        }

        // ---- Pass 2: prominent signs ----

        // Sun's, Moon's and ascendant's signs, then every other sign holding at least 3 points
        temp[0] = chart.planetSigns[0];
        temp[1] = chart.planetSigns[1];
        temp[2] = chart.houseSigns[0];
        // The pool position k is used as the rank, so the Sun's sign adds 10, the Moon's 9 and the
        // ascendant's 8. Later entries add less, and positions past 10 subtract.
        int poolSize = 3;
        for (int i = 0; i < 12; i++) {
            if (chart.signCounts[i] >= 3
                    && i != temp[0]
                    && i != temp[1]
                    && i != temp[2]) {
                temp[poolSize++] = i;
            }
        }

        // Score each pooled sign, by its position in the pool
        for (int k = 0; k < poolSize; k++) {
            switch (temp[k]) {
                case 0: // Aries
                    for (int i = 0; i < 12; i++) {
                        if (i != 1 && i != 4 && i != 5 && i != 9 && i != 10) {
                            addLeftScore(i, k);
                        }
                    }
                    break;

                case 1: // Taurus
                    addRightScore(0, k);
                    addRightScore(3, k);
                    addLeftScore(4, k);
                    addLeftScore(10, k);
                    addLeftScore(16, k);
                    break;

                case 2: // Gemini
                    addLeftScore(2, k);
                    addRightScore(4, k);
                    addRightScore(6, k);
                    addRightScore(15, k);
                    addRightScore(16, k);
                    break;

                case 3: // Cancer
                    addLeftScore(0, k);
                    addLeftScore(1, k);
                    addRightScore(2, k);
                    addRightScore(7, k);
                    addRightScore(12, k);
                    addRightScore(15, k);
                    addRightScore(16, k);
                    break;

                case 4: // Leo
                    for (int i = 2; i < 10; i++) {
                        if (i != 2 && i != 3) {
                            addLeftScore(i, k);
                        }
                    }
                    break;

                case 5: // Virgo
                    for (int i = 4; i < 16; i++) {
                        if (i == 8) {
                            addRightScore(i, k);
                        } else if (i != 5 && i != 7 && i != 9 && i != 10) {
                            addLeftScore(i, k);
                        }
                    }
                    break;

                case 6: // Libra
                    addLeftScore(6, k);
                    addRightScore(7, k);
                    break;

                case 7: // Scorpio
                    addLeftScore(1, k);
                    addLeftScore(6, k);
                    addLeftScore(7, k);
                    addLeftScore(16, k);
                    addRightScore(2, k);
                    addRightScore(14, k);
                    break;

                case 8: // Sagittarius
                    for (int i = 0; i < 17; i++) {
                        if (i == 4 || i == 12 || i == 13 || i == 16) {
                            addRightScore(i, k);
                        } else if (i != 1 && i != 5 && i != 10 && i != 11 && i != 15) {
                            addLeftScore(i, k);
                        }
                    }
                    break;

                case 9: // Capricorn
                    for (int i = 1; i < 16; i++) {
                        if (i < 4 || i == 8 || i == 9) {
                            addRightScore(i, k);
                        } else if (i == 4 || i > 9) {
                            addLeftScore(i, k);
                        }
                    }
                    break;

                case 10: // Aquarius
                    addRightScore(1, k);
                    addRightScore(5, k);
                    addRightScore(6, k);
                    addRightScore(12, k);
                    addRightScore(15, k);
                    addRightScore(16, k);
                    addLeftScore(10, k);
                    break;

                case 11: // Pisces
                    for (int i = 0; i < 17; i++) {
                        if (i == 1) {
                            addLeftScore(i, k);
                        } else if (i == 0 || i > 3 && i < 9 || i == 12 || i == 13 || i == 16) {
                            addRightScore(i, k);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // ---- Pass 3: element-linked scoring ----

        if (tallyCounts[0] >= 5) {
            // Fire dominant
            for (int i = 0; i < 10; i++) {
                if (i == 1 || i == 2 || i == 4) {
                    continue;
                }
                // addLeftScore(i, 5) adds 5 to each item; addRightScore(x, 2) further down adds 8.
                addLeftScore(i, 5);
            }
        } else if (tallyCounts[0] < 2) {
            // Fire nearly absent
            addRightScore(0, 2);
            addRightScore(1, 5);
            addRightScore(2, 5);
            addRightScore(7, 5);
            addRightScore(8, 5);
            addRightScore(9, 2);
        }

        if (tallyCounts[1] >= 5) {
            // Earth dominant
            addRightScore(1, 5);
            addRightScore(3, 5);
            addLeftScore(4, 5);
            addRightScore(10, 5);
            addLeftScore(11, 5);
            addLeftScore(12, 5);
        }

        if (tallyCounts[2] >= 5) {
            // Air dominant
            addRightScore(5, 5);
            addRightScore(6, 5);
            addRightScore(7, 5);
            addRightScore(12, 5);
        }

        if (tallyCounts[3] >= 5) {
            // Water dominant
            addRightScore(0, 5);
            addRightScore(2, 5);
            addLeftScore(1, 5);
        }

        // ---- Pass 4: modality-linked scoring ----

        if (tallyCounts[4] >= 5) {
            // Cardinal dominant
            addLeftScore(0, 5);
        }
        if (tallyCounts[5] >= 5) {
            // Fixed dominant
            addRightScore(16, 5);
        }
        if (tallyCounts[6] >= 5) {
            // Mutable dominant
            addLeftScore(16, 5);
        }

        // ---- Pass 5: aspect-linked scoring ----

        int dign;

        // Sun aspects Saturn
        dign = chart.aspects.aspectType(0, 6);
        // The sign is dropped because a negative aspect type also carries a declination parallel.
        if (dign < 0) {
            dign = -dign;
        }
        if (dign == 1 || dign == 5 || dign == 7 || dign == 8) {
            addRightScore(0, 2);
            addRightScore(1, 2);
            addRightScore(2, 2);
            addRightScore(3, 2);
            addRightScore(8, 2);
            addRightScore(9, 2);
            addLeftScore(14, 5);
            addLeftScore(15, 5);
        }

        // Moon aspects Saturn
        dign = chart.aspects.aspectType(1, 6);
        if (dign < 0) {
            dign = -dign;
        }
        if (dign == 1 || dign == 3 || dign == 4 || dign == 7 || dign == 8) {
            addRightScore(0, 2);
            addRightScore(1, 5);
            addRightScore(2, 2);
            addRightScore(3, 5);
            addRightScore(8, 2);
            addRightScore(9, 2);
            addLeftScore(14, 5);
            addLeftScore(15, 5);
        }

        // Sun aspects Uranus
        dign = chart.aspects.aspectType(0, 7);
        if (dign < 0) {
            dign = -dign;
        }
        if (dign == 1 || dign == 5 || dign == 7 || dign == 8) {
            addRightScore(16, 2);
            addRightScore(15, 5);
            addRightScore(14, 2);
            addRightScore(11, 2);
            addLeftScore(6, 5);
            addLeftScore(7, 5);
        }

        // Moon aspects Uranus
        dign = chart.aspects.aspectType(1, 7);
        if (dign < 0) {
            dign = -dign;
        }
        if (dign == 1 || dign == 5 || dign == 7 || dign == 8) {
            addRightScore(16, 2);
            addRightScore(15, 5);
            addRightScore(14, 2);
            addRightScore(11, 2);
            addLeftScore(6, 5);
            addLeftScore(7, 5);
        }

        String sfx = "." + chart.gender;
        // Each item is decided by comparing its two sums: G when left is larger, D when right is
        // larger, GD on a tie. Slot li holds item li + 1.
        for (int li = 0; li < 17; li++) {
            if (leftScores[li] > rightScores[li]) {
                sections[7][li] = "G" + (li + 1) + sfx;
            } else if (leftScores[li] < rightScores[li]) {
                sections[7][li] = "D" + (li + 1) + sfx;
            } else {
                sections[7][li] = "GD" + (li + 1) + sfx;
            }
        }
        // Section 7 always holds exactly 17 keys, one per item.
        fillIndex = 17;
        return fillIndex;
    }

    /**
     * Writes one page (1-5) of the keys of section 2.
     *
     * @param page 1 = Sun, 2 = Moon, 3 = Venus, 4 = Mercury, 5 = Mars
     * @return 1, or -1 on an unknown page
     */
    private int buildPlanetKeys(int page) {
        // Indexed by aspect type: 1 "&", 2 "-", 5 "#", 6 "-", 7 "%". An opposition (8) also uses
        // sep[7], so types 7 and 8 give the same separator. E.g. a Sun-Jupiter conjunction gives
        // "SO&JU".
        final String[] sep = { " ", "&", "-", "{", "}", "#", "-", "%", "#" };

        String sfx = "." + chart.gender;
        switch (page) {
            // Only page 1 resets fillIndex; pages 2-5 append after it. computeAllKeys therefore
            // calls the pages in order 1 to 5, and all five share the 40 slots of section 2.
            case 1:
                // Sun: Saturn retrograde state and Sun aspects
                fillIndex = 0;
                sections[2][fillIndex++] = "PSY1" + sfx;

                // Page 1 also owns Saturn's retrograde key.
                if (chart.retrograde[6] != 0) {
                    sections[2][fillIndex++] = "SARET" + sfx;
                }
                // Sun + each other planet (Mercury skipped)
                for (int p = 1; p <= 9; p++) {
                    if (p == 2) {
                        continue;
                    }
                    int asp = Math.abs(chart.aspects.aspectType(0, p));
                    if (asp == 1 || asp == 2 || asp == 5 || asp == 6 || asp == 7) {
                        sections[2][fillIndex++] = String.format(Locale.ENGLISH, "SO%s%s%s", sep[asp], planetCodes[p], sfx);
                    } else if (asp == 8) {
                        // Opposition
                        sections[2][fillIndex++] = "SO" + sep[7] + planetCodes[p] + sfx;
                    }

                    // Saturn and Uranus always, Neptune when in aspect
                    if (p == 6 || p == 7 || (p == 8 && asp > 0)) {
                        // Saturn and Uranus give SOSA and SOUR even with no aspect to the Sun.
                        sections[2][fillIndex++] = "SO" + planetCodes[p] + sfx;
                    }
                }
                // Sun, Jupiter and Saturn all in mutual aspect
                if (chart.aspects.aspectType(0, 5) != 0 && chart.aspects.aspectType(0, 6) != 0 && chart.aspects.aspectType(5, 6) != 0) {
                    sections[2][fillIndex++] = "SO&JU&SA" + sfx;
                }
                break;

            case 2:
                // Moon: sign and aspects to the other planets
                sections[2][fillIndex++] = "PSY2" + sfx;
                sections[2][fillIndex++] = String.format(Locale.ENGLISH, "LU%d%s", chart.planetSigns[1] + 1, sfx);

                for (int p = 2; p <= 9; p++) {
                    int asp = Math.abs(chart.aspects.aspectType(1, p));
                    if (asp == 0) {
                        continue;
                    }
                    // For Saturn, types 3/4 keep their own separator ("{" or "}") and are not
                    // turned into 5, so the check below writes no second key.
                    if (p == 6 && (asp == 3 || asp == 4)) {
                        // Moon square Saturn
                        sections[2][fillIndex++] = String.format(Locale.ENGLISH, "LU%sSA%s", sep[asp], sfx);
                    } else {
                        // Other planets: aspect types 3/4 count as squares (5)
                        if (asp == 3 || asp == 4) {
                            asp = 5;
                        }
                    }
                    if (asp == 1 || asp == 2 || asp == 5 || asp == 6 || asp == 7) {
                        sections[2][fillIndex++] = String.format(Locale.ENGLISH, "LU%s%s%s", sep[asp], planetCodes[p], sfx);
                    } else if (asp == 8) {
                        // Opposition
                        sections[2][fillIndex++] = "LU%" + planetCodes[p] + sfx;
                    }
                }
                break;

            case 3:
                // Venus: sign, retrograde state, Sun/Moon signs, Venus-Mars signs and aspects
                sections[2][fillIndex++] = "PSY3" + sfx;
                sections[2][fillIndex++] = String.format(Locale.ENGLISH, "VE%d%s", chart.planetSigns[3] + 1, sfx);

                // Venus retrograde indicator
                if (chart.retrograde[3] != 0) {
                    sections[2][fillIndex++] = "VERET" + sfx;
                }
                // Sun and Moon signs
                sections[2][fillIndex++] = String.format(Locale.ENGLISH, "SO%dLU%d%s", chart.planetSigns[0] + 1,
                        chart.planetSigns[1] + 1, sfx);
                // Venus and Mars signs (order depends on the gender)
                if (chart.gender.equals("F")) {
                    sections[2][fillIndex++] = String.format(Locale.ENGLISH, "VE%dMA%d%s", chart.planetSigns[3] + 1,
                            chart.planetSigns[4] + 1, sfx);
                } else {
                    sections[2][fillIndex++] = String.format(Locale.ENGLISH, "MA%dVE%d%s", chart.planetSigns[4] + 1,
                            chart.planetSigns[3] + 1, sfx);
                }
                // Venus + each slower planet
                for (int p = 4; p <= 9; p++) {
                    int asp = Math.abs(chart.aspects.aspectType(3, p));
                    if (asp == 1 || asp == 2 || asp == 5 || asp == 6 || asp == 7) {
                        sections[2][fillIndex++] = String.format(Locale.ENGLISH, "VE%s%s%s", sep[asp], planetCodes[p], sfx);
                    } else if (asp == 8) {
                        sections[2][fillIndex++] = String.format(Locale.ENGLISH, "VE%s%s%s", sep[7], planetCodes[p], sfx);
                    }
                }
                break;

            case 4:
                // Mercury: sign, retrograde state and aspects
                sections[2][fillIndex++] = "PSY4" + sfx;
                sections[2][fillIndex++] = String.format(Locale.ENGLISH, "ME%d%s", chart.planetSigns[2] + 1, sfx);
                // Mercury retrograde indicator
                if (chart.retrograde[2] != 0) {
                    sections[2][fillIndex++] = "MERET" + sfx;
                }
                // Mercury + each slower planet
                for (int p = 3; p <= 9; p++) {
                    int asp = Math.abs(chart.aspects.aspectType(2, p));
                    if (asp == 1 || asp == 2 || asp == 5 || asp == 6 || asp == 7) {
                        sections[2][fillIndex++] = String.format(Locale.ENGLISH, "ME%s%s%s", sep[asp], planetCodes[p], sfx);
                    } else if (asp == 8) {
                        sections[2][fillIndex++] = String.format(Locale.ENGLISH, "ME%s%s%s", sep[7], planetCodes[p], sfx);
                    }
                }
                break;

            case 5:
                // Mars: sign, retrograde state and aspects
                sections[2][fillIndex++] = "PSY5" + sfx;
                sections[2][fillIndex++] = String.format(Locale.ENGLISH, "MA%d%s", chart.planetSigns[4] + 1, sfx);

                // Mars retrograde indicator
                if (chart.retrograde[4] != 0) {
                    sections[2][fillIndex++] = "MARET" + sfx;
                }
                // Mars + Jupiter to Pluto
                for (int p = 5; p <= 9; p++) {
                    int asp = Math.abs(chart.aspects.aspectType(4, p));
                    if (asp == 1 || asp == 2 || asp == 5 || asp == 6 || asp == 7) {
                        sections[2][fillIndex++] = String.format(Locale.ENGLISH, "MA%s%s%s", sep[asp], planetCodes[p], sfx);
                    } else if (asp == 8) {
                        sections[2][fillIndex++] = String.format(Locale.ENGLISH, "MA%s%s%s", sep[8 - 1], planetCodes[p], sfx);
                    }
                }
                break;

            default:
                return -1;
        }
        return 1;
    }

    /**
     * Collects the life domains whose houses hold planets, in a fixed order,
     * into aspectFlags[] and aspectCodes[], and stores their number in activeCount.
     *
     * @return 3
     */
    private int collectActiveFlags() {
        int count = 0;

        // Houses I or VII occupied → domain 1
        if (chart.houseCounts[0] > 0 || chart.houseCounts[6] > 0) {
            // Domains are stored in a fixed order. Up to seven of the ten slots are used; entries
            // past activeCount are left as they were and must not be read.
            aspectFlags[0] = 1;
            aspectCodes[0] = 1;
            count = 1;
        }
        // Houses II or VIII occupied → domain 2
        if (chart.houseCounts[1] > 0 || chart.houseCounts[7] > 0) {
            aspectFlags[count] = 1;
            aspectCodes[count] = 2;
            count++;
        }
        // House V occupied → domain 3
        if (chart.houseCounts[4] > 0) {
            aspectFlags[count] = 1;
            aspectCodes[count] = 3;
            count++;
        }
        // Houses III or IX occupied → domain 4
        if (chart.houseCounts[2] > 0 || chart.houseCounts[8] > 0) {
            aspectFlags[count] = 1;
            aspectCodes[count] = 4;
            count++;
        }
        // House IV occupied → domain 5
        if (chart.houseCounts[3] > 0) {
            aspectFlags[count] = 1;
            aspectCodes[count] = 5;
            count++;
        }
        // House XI occupied → domain 6
        if (chart.houseCounts[10] > 0) {
            aspectFlags[count] = 1;
            aspectCodes[count] = 6;
            count++;
        }
        // House XII occupied → domain 7
        if (chart.houseCounts[11] > 0) {
            aspectFlags[count] = 1;
            aspectCodes[count] = 7;
            count++;
        }

        activeCount = count;
        // The return value is constant; the result is activeCount.
        return 3;
    }

    /**
     * The moon's phase 0–7
     *
     * @return phase index 0–7
     */
    private int computeMoonPhase() {
        // Moon-to-Sun elongation, brought into [0, 360).
        double moonPhase = chart.planetLongitudes[1] - chart.planetLongitudes[0];
        if (moonPhase < 0.0) {
            moonPhase += 360.0;
        }

        // Days since the New Moon; 12.5° per day
        chart.daysSinceNewMoon = (int) (moonPhase / 12.5);

        // Classify into one of 8 octants
        if (moonPhase < 45.0) {
            return 0;  // New Moon
        } else if (moonPhase >= 45.0 && moonPhase < 90.0) {
            return 1;  // Crescent Moon
        } else if (moonPhase >= 90.0 && moonPhase < 135.0) {
            return 2;  // First Quarter
        } else if (moonPhase >= 135.0 && moonPhase < 180.0) {
            return 3;  // Gibbous Moon
        } else if (moonPhase >= 180.0 && moonPhase < 225.0) {
            return 4;  // Full Moon
        } else if (moonPhase >= 225.0 && moonPhase < 270.0) {
            return 5;  // Disseminating Moon
        } else if (moonPhase >= 270.0 && moonPhase < 315.0) {
            return 6;  // Last Quarter
        } else {
            return 7;  // Balsamic Moon
        }
    }

    /**
     * Builds the synthesis keys of section 5.
     * @return 1
     */
    private int buildSynthesisKeys() {
        String sfx = "." + chart.gender;
        String[] quadFill = { "", "C_CAR", "C_FIX", "C_MUT" };

        fillIndex = 0;
        sections[5][fillIndex++] = "SYNTHESE" + sfx;

        // Sun's sign
        sections[5][fillIndex++] = "COSG" + (chart.planetSigns[0] + 1) + sfx;

        boolean op1To7Emitted = false;
        boolean op4To10Emitted = false;

        // Oppositions across the houses I/VII and IV/X
        for (int p1 = 0; p1 < 8; p1++) {
            for (int p2 = p1 + 1; p2 <= 9; p2++) {
                // Opposition across houses I and VII (key OP1-7)
                if (!op1To7Emitted && Math.abs(chart.aspects.aspectType(p1, p2)) == 8) {
                    if ((chart.planetHouses[p1] == 6 && chart.planetHouses[p2] == 0) || (chart.planetHouses[p1] == 0
                            && chart.planetHouses[p2] == 6)) {
                        sections[5][fillIndex++] = "OP1-7" + sfx;
                        op1To7Emitted = true;
                    }
                }
                // Opposition across houses IV and X (key OP4-10)
                if (!op4To10Emitted && Math.abs(chart.aspects.aspectType(p1, p2)) == 8) {
                    if ((chart.planetHouses[p1] == 3 && chart.planetHouses[p2] == 9) || (chart.planetHouses[p1] == 9
                            && chart.planetHouses[p2] == 3)) {
                        sections[5][fillIndex++] = "OP4-10" + sfx;
                        op4To10Emitted = true;
                    }
                }
            }
        }

        // Grand crosses, keyed by the dominant modality
        for (int p1 = 0; p1 <= 7; p1++) {
            for (int p2 = p1 + 1; p2 <= 8; p2++) {
                for (int p3 = p2 + 1; p3 <= 9; p3++) {
                    // Index 10 is skipped. Indices 11 and 12 take the ascendant's sign in the
                    // element and modality tests.
                    for (int p4 = p3 + 1; p4 <= 12; p4++) {
                        if (p4 == 10) {
                            continue;
                        }
                        if (isQuadrangle(p1, p2, p3, p4)) {
                            // Always 1-3, since at least one of the three weights is the largest.
                            // Every grand cross found writes the key again; duplicates go below.
                            int type = dominantModality();
                            if (type < 4) {
                                sections[5][fillIndex++] = quadFill[type] + sfx;
                            }
                        }
                    }
                }
            }
        }

        // T-squares, keyed by the modality of the apex's sign
        for (int p1 = 0; p1 <= 8; p1++) {
            for (int p2 = p1 + 1; p2 <= 12; p2++) {
                // p3 stops at 9 even when p2 runs higher.
                for (int p3 = p2 + 1; p3 <= 9; p3++) {
                    int pivot = findPivotPlanet(p1, p2, p3);
                    if (pivot == 12 || pivot == 11) {
                        pivot = 0;
                    }
                    if (pivot == 10) {
                        pivot = 1;
                    }
                    if (pivot != -1) {
                        // No key is written when the apex's sign matches none of the three
                        // modalities.
                        if (isCardinal(pivot)) {
                            sections[5][fillIndex++] = String.format(Locale.ENGLISH, "CAR_%s%s", planetCodes[pivot], sfx);
                        } else if (isFixed(pivot)) {
                            sections[5][fillIndex++] = "FIX_" + planetCodes[pivot] + sfx;
                        } else if (isMutable(pivot)) {
                            sections[5][fillIndex++] = "MUT_" + planetCodes[pivot] + sfx;
                        }
                    }
                }
            }
        }

        // Grand trines, keyed by the element shared by two of the three planets;
        // only the first grand trine per (p1, p2) pair is examined
        for (int p1 = 0; p1 <= 8; p1++) {
            for (int p2 = p1 + 1; p2 <= 9; p2++) {
                for (int p3 = p2 + 1; p3 <= 9; p3++) {
                    int aspAB = Math.abs(chart.aspects.aspectType(p1, p2));
                    int aspBC = Math.abs(chart.aspects.aspectType(p2, p3));
                    int aspAC = Math.abs(chart.aspects.aspectType(p1, p3));
                    if (aspAB != 6 || aspBC != 6 || aspAC != 6) {
                        continue;
                    }
                    if (isFire(p1) && isFire(p2) || isFire(p1) && isFire(p3) || isFire(p2) && isFire(p3)) {
                        sections[5][fillIndex++] = "T_FEU" + sfx;
                    } else if (isEarth(p1) && isEarth(p2) || isEarth(p1) && isEarth(p3) || isEarth(p2) && isEarth(p3)) {
                        sections[5][fillIndex++] = "T_TERRE" + sfx;
                    } else if (isAir(p1) && isAir(p2) || isAir(p1) && isAir(p3) || isAir(p2) && isAir(p3)) {
                        sections[5][fillIndex++] = "T_AIR" + sfx;
                    } else if (isWater(p1) && isWater(p2) || isWater(p1) && isWater(p3) || isWater(p2) && isWater(p3)) {
                        sections[5][fillIndex++] = "T_EAU" + sfx;
                    }
                    // Stops after the first grand trine for each (p1, p2) pair, whether or not an
                    // element matched.
                    break;
                }
            }
        }

        // Yods (Fingers of God)
        for (int p1 = 0; p1 <= 8; p1++) {
            for (int p2 = p1 + 1; p2 <= 9; p2++) {
                for (int p3 = p2 + 1; p3 <= 12; p3++) {
                    if (p3 == 10) {
                        continue;
                    }
                    // Each of the three points is tried as apex in turn.
                    int apex = findSesquiApex(p1, p2, p3);
                    if (apex == -1) apex = findSesquiApex(p2, p1, p3);
                    if (apex == -1) apex = findSesquiApex(p1, p3, p2);
                    // Only the Moon, Venus, Jupiter or Saturn (1, 3, 5, 6) can be the reported
                    // apex.
                    if (apex != -1 && apex != 0 && apex != 2 && apex != 4 && apex < 7) {
                        sections[5][fillIndex++] = "YOD_" + planetCodes[apex] + sfx;
                    }
                }
            }
        }

        // North Node key: NO_[RomanNumeral of North Node's house]
        sections[5][fillIndex++] = String.format(Locale.ENGLISH, "NO_%s%s", romanNumerals[chart.planetHouses[10]], sfx);

        // Sun, Moon, ascendant ruler or ascendant in sign 4, with a Saturn aspect to the Sun or Moon
        if (chart.planetSigns[0] == 4 || chart.planetSigns[1] == 4 || chart.planetSigns[signOrder[chart.houseSigns[0] + 1]] == 4
                || chart.houseSigns[0] == 4) {
            if (Math.abs(chart.aspects.aspectType(0, 6)) != 0 || Math.abs(chart.aspects.aspectType(1, 6)) != 0) {
                sections[5][fillIndex++] = "VIERGE" + sfx;
            }
        }

        // Remove duplicate keys in place
        for (int i = 0; i < fillIndex - 1; i++) {
            // Keys are appended freely above and duplicates removed only here, so the 20 slots
            // must hold every key written before this step. The first occurrence keeps its place
            // and later copies are shifted out.
            for (int j = i + 1; j < fillIndex; j++) {
                if (sections[5][i].compareTo(sections[5][j]) == 0) {
                    System.arraycopy(sections[5], j + 1, sections[5], j, fillIndex - 1 - j);
                    fillIndex--;
                    // Re-checks slot j, which now holds the next key.
                    j--;
                }
            }
        }

        return 1;
    }

    /**
     * Checks whether a planet is in an air sign.
     */
    private boolean isAir(int planetIndex) {
        // 0-based signs 2, 6, 10: Gémeaux, Balance, Verseau.
        int sign = planetIndex > 9 ? chart.houseSigns[0] : chart.planetSigns[planetIndex];
        return sign == 2 || sign == 6 || sign == 10;
    }

    /**
     * Builds the HTML description of a chart: birth data, coordinates, time zone,
     * sidereal time, planet positions, house cusps, Sun-planet cycles and aspects.
     *
     * @param chart the chart to describe
     * @return HTML-formatted string
     */
    public String buildHtmlReport(ChartData chart) {
        String[] timeZones = { "GMT (UTC+0)", "CET (UTC+1)", "ETT (UTC+2)", "MSK (UTC+3)", "SAMT (UTC+4)", "YKT (UTC+5)", "OMST (UTC+6)", "KRAT (UTC+7)",
                "AWST (UTC+8)", "YAKT (UTC+9)", "AEST (UTC+10)", "SRET (UTC+11)", "PETT (UTC+12)", "UTC + 13", "UTC + 14" };
        this.chart = chart;

        // Birth date
        String date = String.format(Locale.ENGLISH, "%02d/%02d/%d", this.chart.day, this.chart.month, this.chart.year);

        // Missing gender defaults to "H"
        if (this.chart.gender == null) {
            // Only this method fills in the default; computeAllKeys uses chart.gender as given,
            // and a null there ends every key in ".null".
            this.chart.gender = "H";
        }

        // Birth line, masculine or feminine wording
        StringBuilder s;
        if (this.chart.gender.compareTo("H") == 0) {
            // User-entered text is HTML-escaped before it is placed in the heading.
            s = new StringBuilder(String.format(Locale.ENGLISH, "<h4>%s né le %s à %02dH%02d' à %s (%s)</h4>", escapeHtml(this.chart.firstName), date,
                    this.chart.hour, this.chart.minute, escapeHtml(this.chart.birthPlace), escapeHtml(this.chart.country)));
        } else {
            s = new StringBuilder(String.format(Locale.ENGLISH, "<h4>%s née le %s à %02dH%02d' à %s (%s)</h4>", escapeHtml(this.chart.firstName), date,
                    this.chart.hour, this.chart.minute, escapeHtml(this.chart.birthPlace), escapeHtml(this.chart.country)));
        }

        String s1;

        // Latitude (North/South)
        if (this.chart.latitude < 0) {
            s1 = (formatDegrees(this.chart.latitude, 0) + " (Sud)");
        } else {
            s1 = (formatDegrees(this.chart.latitude, 0) + " (Nord)");
        }

        // Longitude (West/East)
        String s2;
        if (this.chart.longitude < 0) {
            s2 = (formatDegrees(this.chart.longitude, 0) + " (Ouest)");
        } else {
            s2 = (formatDegrees(this.chart.longitude, 0) + " (Est)");
        }

        // Coordinates block
        s.append("<h5><u>Coordonnées géographiques</u>:</h5>\n<p>Latitude: ");
        s.append(s1);
        s.append("<br/>Longitude : ");
        s.append(s2);
        s.append("</p>");

        // Absolute hours truncated, e.g. 5.5 gives 5. Positive zones index timeZones, so they must
        // be 0-14. Negative zones are printed as "UTC-k".
        int k = (int) ((this.chart.timeZone <= 0.0) ? -this.chart.timeZone : this.chart.timeZone);
        s.append(String.format(Locale.ENGLISH, "<p>Fuseau horaire: %s<br/>Heure d'été : %.2f</p>", chart.timeZone < 0 ? "UTC-" + k : timeZones[k], chart.summerTime));

        // Local sidereal time
        s.append("<h5>Temps Sideral : ");
        s.append(formatDegrees(this.chart.siderealTime, 2));
        s.append("</h5>");

        s.append("<h3>Position des planètes</h3>");

        // Open planet-positions list
        s.append("<p>");

        for (int i = 0; i <= 12; i++) {
            String desc = describePosition(i);
            s.append(desc);
        }

        s.append("</p>");
        s.append("<h3>Positions des maisons astrologiques</h3>");

        // Open house cusp list
        s.append("<p>");
        for (int i = 0; i <= 11; i++) {
            double val = this.chart.houseCusps[i];

            s2 = "";

            // Same layout as planet positions. The cusp must lie in [0, 360) for the sign index to
            // stay in range.
            int deg = (int) val % 30;
            int sign = (int) (val / 30.0D);
            int min = (int) ((val - Math.floor(val)) * 60.0D);

            if (this.chart.houseCounts[i] > 0) {
                if (this.chart.houseCounts[i] == 1) {
                    s2 = (" (" + this.chart.houseCounts[i] + " planète)");
                } else {
                    s2 = (" (" + this.chart.houseCounts[i] + " planètes)");
                }
            }
            s.append(String.format(Locale.ENGLISH, "Maison %s à %02d°%02d' en %s%s<br/>", romanNumerals[i], deg, min, signNames[sign], s2));
        }
        s.append("</ul>");

        String desc = "<h3>Cycle Soli-planétaires</h3>";
        s.append(desc);
        s.append("<p>");

        desc = describePhase(1);
        s.append(desc);
        s.append("<br/>");
        desc = describePhase(2);
        s.append(desc);
        s.append("<br/>");
        desc = describePhase(3);
        s.append(desc);
        s.append("<br/>");

        // Sun-planet cycles for Mars through Pluto.
        for (int i = 4; i <= 9; i++) {
            desc = describeQuarter(i);
            s.append(desc);
            s.append("<br/>");
        }

        s.append("</p>");
        s.append("<h3>Relations angulaires entre les planètes</h3>");

        s.append("<p>");

        // Aspect indices are passed with the 1000 offset that describePosition expects.
        for (int i = 0; i < this.chart.aspects.size(); i++) {
            desc = describePosition(i + 1000);
            s.append(desc);
        }
        s.append("</ul>");

        return s.toString();
    }

    private String escapeHtml(Object value) {
        // A null value is printed as "null".
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    public String formatDate(int day, int month, int year) {
        String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
        String suffix;

        // 11, 12 and 13 take "th"; otherwise the last digit decides, e.g. 21 gives "st" and 22
        // "nd".
        suffix = day % 100 >= 11 && day % 100 <= 13 ? "th" : day % 10 == 1 ? "st" : day % 10 == 2 ? "nd" : day % 10 == 3 ? "rd" : "th";

        // Months outside 1-12 give an empty string.
        if (month > 0 && month < 13) {
            return String.format(Locale.ENGLISH, "%s %d<sup style='font-size:80%%'>%s</sup>, %d", months[month - 1], day, suffix, year);
        }
        return "";
    }

    /**
     * Builds the keys of all eight sections and stores each section's
     * final size in {@code sectionSizes[section]}.
     *
     * @param chart   chart data
     * @return 0 on success, -1 on error
     */
    public int computeAllKeys(ChartData chart) {
        fillIndex = 0;
        this.chart = chart;
        tallied = false;

        // Every section array is reallocated on each run, so keys from an earlier chart do not
        // carry over.
        for (int i = 0; i <= 7; i++) {
            switch (i) {
                case 0:
                    this.sections[i] = new String[15];
                    // Tallying must come first: buildElementKeys, group 4 of section 3 and
                    // computeScores all read tallyCounts/tallyWeights.
                    tallyElements();
                    if (buildElementKeys() < 0) {
                        return -1;
                    }
                    sectionSizes[i] = fillIndex;
                    break;

                case 1:
                    this.sections[i] = new String[15];
                    if (buildSunAscKeys() < 0) {
                        return -1;
                    }
                    sectionSizes[i] = fillIndex;
                    break;

                case 2:
                    this.sections[i] = new String[40];
                    // Build 5 planet pages (1-5)
                    for (int k = 1; k < 6; k++) {
                        if (buildPlanetKeys(k) < 0) {
                            return -1;
                        }
                    }
                    sectionSizes[i] = fillIndex;
                    break;

                case 3:
                    this.sections[i] = new String[70];
                    // Build groups 1-6
                    for (int k = 1; k < 7; k++) {
                        if (buildSectionKeys(k) < 0) {
                            return -1;
                        }
                    }
                    sectionSizes[i] = fillIndex;
                    break;

                case 4: {
                    this.sections[i] = new String[40];
                    // Collect the occupied domains
                    collectActiveFlags();
                    // buildDomainKeys never resets the cursor, so it is cleared here once before
                    // the domains are appended one after another.
                    fillIndex = 0;
                    for (int k = 0; k < activeCount; k++) {
                        int aspCode = aspectCodes[k];
                        if (buildDomainKeys(k + 1, aspCode) < 0) {
                            return -1;
                        }
                    }
                    sectionSizes[i] = fillIndex;
                    break;
                }

                case 5:
                    this.sections[i] = new String[20];
                    if (buildSynthesisKeys() < 0) {
                        return -1;
                    }
                    sectionSizes[i] = fillIndex;
                    break;

                case 6:
                    this.sections[i] = new String[20];
                    if (buildDominantKeys() < 0) {
                        return -1;
                    }
                    sectionSizes[i] = fillIndex;
                    break;

                case 7:
                    // The score arrays accumulate through addLeftScore/addRightScore, so they must
                    // start at zero before each computeScores run.
                    this.sections[i] = new String[20];
                    // Initialize score arrays
                    rightScores = new int[17];
                    leftScores = new int[17];
                    for (int k = 0; k < 17; k++) {
                        leftScores[k] = 0;
                        rightScores[k] = 0;
                    }
                    if (computeScores() < 0) {
                        return -1;
                    }
                    sectionSizes[i] = fillIndex;
                    break;

                default:
                    break;
            }

        }
        return 0;
    }

    /**
     * Formats the left and right percentages of the 17 items as "l0:l1:...=r0:r1:...".
     */
    public String formatRatios(int mode) {
        if (sectionSizes[7] == 0) {
            computeScores();  // compute left/right score arrays
        }

        int[] leftPct = new int[17];
        int[] rightPct = new int[17];

        StringBuilder result1 = new StringBuilder();
        StringBuilder result2 = new StringBuilder();
        int i;

        for (i = 0; i < 17; i++) {
            // pct = leftScore / totalScore × 100
            int total = leftScores[i] + rightScores[i];
            // E.g. left 30 and right 10 give 75 and 25. A total of zero makes pct NaN, which
            // passes both clamps and casts to 0, so 0 and 100.
            double pct = leftScores[i] * 100.0D / total;

            // Clamp to [5, 95]
            if (pct < 5.0D) {
                pct = 5.0D;
            }
            if (pct > 95.0D) {
                pct = 95.0D;
            }

            leftPct[i] = (int) pct;
            rightPct[i] = 100 - leftPct[i];

            if (i == 0) {
                result1 = new StringBuilder(String.format(Locale.ENGLISH, "%d", leftPct[i]));
            } else {
                result1.append(String.format(Locale.ENGLISH, ":%d", leftPct[i]));
            }

            if (i == 0) {
                result2 = new StringBuilder(String.format(Locale.ENGLISH, "%d", rightPct[i]));
            } else {
                result2.append(String.format(Locale.ENGLISH, ":%d", rightPct[i]));
            }
        }

        return result1 + "=" + result2;
    }

    /**
     * Formats the counts and weight percentages of the categories 0-10
     * as "count:percent" entries separated by "|".
     */
    public String formatPercentages() {
        // computeAllKeys tallies as well; this covers calls made without it.
        if (!tallied) {
            tallyElements();
        }

        double elementShare;
        double modalityShare;
        double hemisphereShare;
        double groupFourth = 0.0D;

        // Total weight of each group of categories
        double firstGroupW = 0.0D;
        // From the totals in tallyElements, element and modality weights each sum to 48 and the
        // two house pairs to 41, so no divisor is zero.
        for (int i = 0; i <= 3; i++) {
            firstGroupW += tallyWeights[i];
        }

        double secondGroupW = 0.0D;
        for (int i = 4; i <= 6; i++) {
            secondGroupW += tallyWeights[i];
        }

        double dayHemW = 0.0D;
        for (int i = 7; i <= 8; i++) {
            dayHemW += tallyWeights[i];
        }

        for (int i = 9; i <= 10; i++) {
            groupFourth += tallyWeights[i];
        }

        // Counts and their percentage share within each group
        StringBuilder s1 = new StringBuilder();
        for (int i = 0; i <= 10; i++) {
            if (i == 0) {
                String s = String.format(Locale.ENGLISH, "%d", tallyCounts[0]);
                // E.g. three fire planets weighing 12 give "3:25.00" (12 × 100 / 48).
                s = s + ":" + formatDecimal((double) (tallyWeights[0] * 100) / firstGroupW);
                s1 = new StringBuilder(s);
            } else if (i <= 3) {
                s1.append("|");
                s1.append(String.format(Locale.ENGLISH, "%d", tallyCounts[i]));
                s1.append(":");
                elementShare = tallyWeights[i] * 100.0D / firstGroupW;
                s1.append(formatDecimal(elementShare));
            } else if (i <= 6) {
                s1.append("|");
                s1.append(String.format(Locale.ENGLISH, "%d", tallyCounts[i]));
                s1.append(":");
                modalityShare = tallyWeights[i] * 100.0D / secondGroupW;
                s1.append(formatDecimal(modalityShare));
            } else if (i <= 8) {
                s1.append("|");
                s1.append(String.format(Locale.ENGLISH, "%d", tallyCounts[i]));
                s1.append(":");
                hemisphereShare = tallyWeights[i] * 100.0D / dayHemW;
                s1.append(formatDecimal(hemisphereShare));
            } else if (i <= 10) {
                s1.append("|");
                s1.append(String.format(Locale.ENGLISH, "%d", tallyCounts[i]));
                s1.append(":");
                hemisphereShare = tallyWeights[i] * 100.0D / groupFourth;
                s1.append(formatDecimal(hemisphereShare));
            }
        }

        return s1.toString();
    }

}
