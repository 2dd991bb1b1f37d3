package app.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The aspects between the 13 points of a chart, as triples {p1, p2, type}. Types: 1 conjunction,
 * 2 sextile, 5 square, 6 trine, 7 quincunx, 8 opposition, 9 sesquiquadrate, 10 quintile,
 * 11 biquintile, 12 semi-sextile; 13 a parallel of declination alone, -type an aspect that is
 * also a parallel.
 */
public class AspectList {
    private final List<int[]> aspects = new ArrayList<>();
    private final int[][] types = new int[13][13];

    void add(int p, int q, int type) {
        aspects.add(new int[]{p, q, type});
        types[p][q] = type;
        types[q][p] = type;
    }

    /** @return the type of the aspect between p and q, 0 for none */
    public int aspectType(int p, int q) {
        return types[p][q];
    }

    public int[] aspectAt(int i) {
        return i < aspects.size() ? aspects.get(i) : null;
    }

    public int size() {
        return aspects.size();
    }
}
