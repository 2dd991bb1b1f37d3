/*
 * Renders a natal wheel onto an Android Canvas from the ChartData in chart, using glyphs from the
 * astrolog font that draw() loads from assets. draw() must run first: it stores the canvas in c,
 * creates the shared Paint p and loads the font, and every helper then draws through those fields.
 * It then draws, in order, the background, the rings and ticks, the rotated zodiac glyphs, the
 * planets, the house cusps with their labels, the aspect lines and a bottom title. Angles are
 * measured from the first house cusp, which is placed on the left of the wheel.
 */
package online.dalvalor.miroir3;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import app.report.ChartData;

class AstroChart {

    /**
     * Read only when the title colour is resolved at the end of draw().
     */
    private final Context context;
    /**
     * Shared Paint, replaced on each draw() call; each helper changes its style, colour or stroke
     * width and leaves it changed for whatever draws next.
     */
    private Paint p;
    private Canvas c;
    private Typeface astrolog;

    // Data and objects
    public ChartData chart = null;
    /**
     * Must be set before draw(), which loads the astrolog font from it.
     */
    public AssetManager assets = null;


    // Some constants
    private final int cal_single = 1;
    /**
     * Passed as the style argument of drawStyledLine, where 1 gives a solid line and 2 gives
     * dashes of 5 on, 12 off.
     */
    private final int cal_double = 2;

    // Arrays
    private final double[] posTracce = new double[14]; // planet positions after separation
    /**
     * Both arrays have 14 slots, so chart.planetLongitudes must not be longer than that.
     */
    private final int[] ordinate = new int[14];        // planet indexes sorted by position


    //======================================================
    // Helpers for drawing
    //======================================================

    // Draws a filled circle with a border
    private void drawTwoToneCircle(float x, float y, float radius, String leftColor, String rightColor) {

        //first we draw a filled circle with leftColor
        p.setStyle(Paint.Style.FILL);
        // The fill colour covers the whole disc, and the stroke drawn next outlines it in the
        // second colour.
        setColorFromHex(leftColor);
        c.drawCircle(x, y, radius, p);
        //then we draw the border with rightColor
        p.setStyle(Paint.Style.STROKE);
        setColorFromHex(rightColor);
        c.drawCircle(x, y, radius, p);

    }

    // ===== RADIAL SEPARATION — SORT + LOOP =========

    // Shifts planet degree to separate too close planets
    // adjusting their angles by 3.5° each when they are actually close
    private void spreadOverlappingDegrees() {
        // Works on copies in posTracce and keeps chart.planetLongitudes untouched, so the planet
        // ring can still draw each planet's true position.
        int i, j;
        double angle_succ, delta_env;
        int succ, n = chart.planetLongitudes.length;

        // Initialization of array positions (posTracce and ordinate)
        for (i = 0; i < n; i++) {
            posTracce[i] = chart.planetLongitudes[i];
            ordinate[i] = i;
        }

        // Sort the indexes by position
        for (i = 0; i < n - 1; i++) {
            // Selection-style sort of the indexes only: after it, ordinate[0] is the planet with
            // the smallest longitude. The values are not re-sorted once the loop below starts
            // moving them.
            for (j = i + 1; j < n; j++) {
                if (posTracce[ordinate[i]] > posTracce[ordinate[j]]) {
                    int tmp = ordinate[i];
                    ordinate[i] = ordinate[j];
                    ordinate[j] = tmp;
                }
            }
        }

        //Separation
        for (i = 0; i < n - 1; i++) {
            succ = i + 1;
            // delta_env is the gap to the next planet, and angle_succ is the gap to the previous
            // one, taken as 0 for the first planet.
            delta_env = posTracce[ordinate[succ]] - posTracce[ordinate[i]];

            if (i == 0) {
                angle_succ = 0;
            } else {
                angle_succ = posTracce[ordinate[i]] - posTracce[ordinate[i - 1]];
            }

            // Example: planets at 100° and 104° are 4° apart. If the planet before them is more
            // than 14° away, the first moves to 93°. Otherwise they become 96.5° and 107.5°, and
            // the scan restarts from the start because the shift can create a new overlap.
            if (delta_env >= 0 && delta_env < 7.0) {
                if (angle_succ > 14) {
                    // enough room before: move only this planet
                    posTracce[ordinate[i]] -= 7.0;
                } else {
                    posTracce[ordinate[i]] -= 3.5;
                    posTracce[ordinate[succ]] += 3.5;
                    // The loop's i++ turns -1 into 0, which restarts the scan.
                    i = -1; //READ THE ARRAY AGAIN
                }
            } else if (delta_env < 0) {
                // A next planet that has been pushed below the current one is put 7° after it.
                posTracce[ordinate[succ]] = posTracce[ordinate[i]] + 7.0;
            }
        }
    }


    // === DRAW PLANET STEMS AND GLYPHS ===
    private void drawPlanetRing(
            int planetFontSize,
            double rotationAngle,
            int currentSignIndex,
            double degreeWithinSign,
            double outerRadius,
            double middleRadius,
            double innerRadius,
            double textRadius,
            int centerX,
            int centerY
    ) {
        // Color scheme
        String[] colorMain = {
                "#ffd700", "#ffff00", "#c0c0c0", "#add8e6", "#ff0000",
                "#ffd700", "#f0ffff", "#40e0d0", "#ff00ff", "#98fb98",
                "#f0e68c", "#ff69b4", "#ffe4b5"
        };
        // Both colour tables are indexed by planet index and hold 13 entries, so any index of 13
        // or more would fall outside them.
        String[] colorStroke = {
                "#c7b037", "#bbbb43", "#484848", "#2e6b88", "#b54949",
                "#b9a745", "#90eef6", "#75aba6", "#996599", "#b9d9b9",
                "#cbc8b1", "#ca9eb4", "#e2cfb0"
        };

        int numPlanets = chart.planetLongitudes.length;

        // Fills posTracce and ordinate before they are read below.
        spreadOverlappingDegrees();

        for (int i = 0; i < numPlanets; i++) {
            // Planets are drawn in longitude order. Each value in ordinate is the real planet
            // index.
            int planetIdx = ordinate[i];

            // angle of the real position of the planet
            double angleOuter = chart.planetLongitudes[planetIdx] * Math.PI / 180.0d - rotationAngle + Math.PI;
            // Longitude is turned to radians, offset by the ascendant and turned by π. A planet at
            // the ascendant's longitude therefore lands at π, on the left of the wheel, and the
            // result is folded into 0..2π.
            if (angleOuter < 0.0d) angleOuter += (Math.PI * 2.0d);
            while (angleOuter > Math.PI * 2.0d) angleOuter -= (Math.PI * 2.0d);

            double xOuter = outerRadius * Math.cos(angleOuter) + centerX;
            // y is negated because canvas y grows downward, so the angle runs counter-clockwise on
            // screen.
            double yOuter = -outerRadius * Math.sin(angleOuter) + centerY;
            float xInner = (float) (middleRadius * Math.cos(angleOuter) + centerX);
            float yInner = (float) (-middleRadius * Math.sin(angleOuter) + centerY);

            p.setStyle(Paint.Style.STROKE);
            setColorFromHex("#6db2ff");
            // First part of the stem: a radial line at the planet's true angle, from outerRadius
            // out to middleRadius.
            c.drawLine((float) xOuter, (float) yOuter, xInner, yInner, p);

            // angle of the position after separation of close planets
            double angle2 = posTracce[ordinate[i]] * Math.PI / 180.0d - rotationAngle + Math.PI;
            if (angle2 < 0.0d) angle2 += Math.PI * 2.0d;
            while (angle2 > Math.PI * 2.0d) angle2 -= Math.PI * 2.0d;

            // The stem's end and the glyph sit at the spread angle, so close planets get their own
            // space for labels.
            double stemX = innerRadius * Math.cos(angle2) + centerX;
            double stemY = -innerRadius * Math.sin(angle2) + centerY;

            float glyphX = (float) (textRadius * Math.cos(angle2) + centerX);
            float glyphY = (float) (-textRadius * Math.sin(angle2) + centerY);

            //draw a line from the middle circle to the separated position
            c.drawLine(xInner, yInner, (float) stemX, (float) stemY, p);

            // --- Planet glyph label ---

            int index = ordinate[i];
            p.setTypeface(astrolog);
            p.setTextSize(planetFontSize);
            p.setStyle(Paint.Style.FILL);
            // The glyph is filled with the planet's main colour, then outlined with its stroke
            // colour.
            setColorFromHex(colorMain[index]);

            // the glyph of the planet is taken from planeT in the astrolog font
            String planeT = "abcdefghijklmnopqrstuv";
            // The planet index selects one character of planeT, which is drawn in the astrolog
            // font.
            c.drawText(planeT.substring(index, index + 1), glyphX, glyphY, p);

            p.setStyle(Paint.Style.STROKE);
            setColorFromHex(colorStroke[index]);
            c.drawText(planeT.substring(index, index + 1), glyphX, glyphY, p);

        }
    }

    //====================================================
    // Calculation of the dial triangles
    //====================================================
    private void drawWedge(double depart, double l, double t, double ins, double outs, String coul, boolean cusp1, boolean cusp10) {
        // Builds a triangle with its tip at (l, t). Two sides run through the tip at half_angle on
        // either side of the axis direction π - depart, and the base lies on the line through
        // (ins, outs) perpendicular to that axis.
        double a, b, v2, m2, x1, y1;
        double x2, y2, m1, i1, i2;
        x1 = ins;
        y1 = outs;
        x2 = l;
        y2 = t;


        if (cusp1) {
            // the wedge of cusp 1 points the other way
            v2 = Math.PI - depart;
            // Equal to π/6, so each side is 30° off the axis.
            double half_angle = 0.5235987755982988d;

            a = v2 + half_angle;
            m2 = Math.tan(a + Math.PI);
            // i2 and i1 are the y-intercepts of the two side lines, worked out from slope and tip
            // (y = m·x + i).
            i2 = y2 - (m2 * x2);

            v2 = Math.PI - depart;
            b = v2 - half_angle;
            m1 = Math.tan(b + Math.PI);
            i1 = y2 - (m1 * x2);
        } else {
            v2 = Math.PI - depart;
            a = v2 + 0.5235987755982988d;
            m2 = Math.tan(a);
            i2 = y2 - (m2 * x2);

            v2 = Math.PI - depart;
            b = v2 - 0.5235987755982988d;
            m1 = Math.tan(b);
            i1 = y2 - (m1 * x2);
        }

        // base line of the wedge, perpendicular to its axis
        double v3 = Math.PI - depart;
        double m3 = Math.tan(v3 + (Math.PI / 2));
        // Intercept of the base line, which passes through the point (ins, outs).
        double i3 = y1 - (m3 * x1);

        double x3 = (i2 - i3) / (m3 - m2);
        // x3 and x4 are where each side line meets the base, found by setting the two line
        // equations equal.
        double x4 = (i1 - i3) / (m3 - m1);

        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.parseColor(coul));
        Path path = new Path();
        path.moveTo((float) l, (float) t);
        path.lineTo((float) x3, (float) (m2 * x3 + i2));
        path.lineTo((float) x4, (float) (m1 * x4 + i1));
        path.lineTo((float) l, (float) t);
        // The path closes back at the tip, and FILL_AND_STROKE paints both the inside and the
        // outline.
        c.drawPath(path, p);

    }


    //=================================================================================
    // Draws a filled rectangle with a border
    //=================================================================================
    private void drawRectWithBorder(RectF rect, String fillColor, String borderColor) {
        p.setStyle(Paint.Style.FILL);
        setColorFromHex(fillColor);
        c.drawRect(rect, p);

        p.setStyle(Paint.Style.STROKE);
        setColorFromHex(borderColor);
        c.drawRect(rect, p);
    }

    //=================================================================================
    // Sets Paint color from a hex string like "#RRGGBB" or "#RGB"
    //=================================================================================
    private void setColorFromHex(String hexColor) {
        int r, g, b;

        // Example: "#444" has length 4, so each digit 4 times 17 gives 68, the same as "#444444".
        // A string of any other length leaves the Paint colour unchanged.
        if (hexColor.length() == 7) {
            r = parseHexByte(hexColor.substring(1, 3));
            g = parseHexByte(hexColor.substring(3, 5));
            b = parseHexByte(hexColor.substring(5, 7));
            p.setARGB(255, r, g, b);
        } else if (hexColor.length() == 4) {
            r = parseHexByte(hexColor.substring(1, 2)) * 17;
            g = parseHexByte(hexColor.substring(2, 3)) * 17;
            b = parseHexByte(hexColor.substring(3, 4)) * 17;
            p.setARGB(255, r, g, b);
        }
    }

    //=====================================================
    // Draws a styled line (solid or dashed)
    //=====================================================
    private void drawStyledLine(float x1, float y1, float x2, float y2, float strokeWidth, String hexColor, int style) {
        setColorFromHex(hexColor);
        p.setStrokeWidth(strokeWidth);

        // Style 1 also sets STROKE and clears any dash effect. Styles 2 and 3 keep whatever style
        // the Paint already has and only swap the dash pattern.
        if (style == 1) {
            // Solid line
            p.setStyle(Paint.Style.STROKE);
            p.setPathEffect(null);
        } else if (style == 3) {
            // Very short dashes
            p.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        } else if (style == 2) {
            // Short dashes
            p.setPathEffect(new DashPathEffect(new float[]{5, 12}, 0));
        }

        c.drawLine(x1, y1, x2, y2, p);
    }

    //=====================================================
    // Draws radial ticks around a center
    //=====================================================
    private void drawRadialTicks(
            float centerX,
            float centerY,
            double rInner,
            double rOuter,
            double stepRadians,
            double startAngle
    ) {
        // The end point is included, so a step such as π/6 draws a tick at each 30° from
        // startAngle round to a full turn.
        double end = startAngle + 2.0 * Math.PI;

        for (double a = startAngle; a <= end; a += stepRadians) {
            float x1 = (float) (centerX + rInner * Math.cos(a));
            // This uses +sin, unlike the planet and cusp code, which negates the sine.
            float y1 = (float) (centerY + rInner * Math.sin(a));
            float x2 = (float) (centerX + rOuter * Math.cos(a));
            float y2 = (float) (centerY + rOuter * Math.sin(a));
            c.drawLine(x1, y1, x2, y2, p);
        }
    }


// ***************************************************
// TOOL METHODS FOR INTERNAL USE (Private methods)
// ***************************************************


    private double wrapAngle(double value, double modulus) {
        // The integer cast truncates toward zero. Example: wrapAngle(75.5, 30) gives k = 2 and
        // returns 15.5.
        int k = (int) (value / modulus);              // number of full cycles
        return value - k * modulus;                     // adjust
    }

    private static int parseHexByte(String hex) {
        hex = hex.toUpperCase(Locale.getDefault());
        String hexDigits = "0123456789ABCDEF";
        int result = 0;
        for (int i = 0; i < hex.length(); i++) {
            // Each character is looked up by its position in hexDigits. A character not in the
            // list adds -1.
            result = result * 16 + hexDigits.indexOf(hex.charAt(i));
        }
        return result;
    }



    //======================================================
    // Method specific to this implementation
    //======================================================

    // AstroChart class constructor
    public AstroChart(Context ctx) {
        this.context = ctx;
    }

    public boolean draw(Canvas can, float screenWidth, float screenHeight) {

        int i, a1, v1;
        double lx, ly;

        int lineStyle;
        String strColor;

        // Without chart data nothing is drawn, and the caller gets false.
        if (chart == null) {
            return false;
        }

        //------------------------------------------------------
        // Force le chargement de la police astrolog
        astrolog = Typeface.createFromAsset(assets, "fonts/astrolog.ttf");

        // === Compute zodiac sign and mobile zodiac rotation ===
        int currentSignIndex = (int) (chart.houseCusps[0] / 30.0d) + 1; // number of the working zodiacal sign
        // With the first cusp at 45°, currentSignIndex is 2 and degreeWithinSign is 15° in
        // radians.
        double degreeWithinSign = wrapAngle(chart.houseCusps[0], 30) * Math.PI / 180.0d; // degree within the working sign
        double rotationAngle = chart.houseCusps[0] * Math.PI / 180.0d;     //Ascendant

        c = can;
        //new instance of Paint
        p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setARGB(255, 255, 255, 255);

        // Draw the background rectangle with its border
        RectF rect = new RectF(0, 0, screenWidth, screenHeight);
        drawRectWithBorder(rect, "#222c3c", "#444");

        // Compute font sizes (proportional to width)
        int glyphSize = (int) (screenWidth * 70 / 1000);
        int planetSize = (int) (screenWidth * 50 / 1000);
        // Sizes scale with width. At 1000 px, zodiac glyphs are 70, planets 50 and house labels
        // 25.
        int labelSize = (int) (screenWidth / 40);

        // Draw a rounded rectangle with the border only
        p.setStyle(Paint.Style.STROKE);
        setColorFromHex("#444");
        float rx = screenWidth * 6 / 1000;
        float ry = screenHeight * 6 / 1000;
        c.drawRoundRect(rect, rx, ry, p);


        // Wheel center and radius

        float width = screenWidth;
        float centerX = (screenWidth / 2);
        float centerY = (screenHeight / 2);
        // Radius fractions are all taken from the width: the rim is at 25%, the inner disc at 14%,
        // and the planets and cusps at 28–44%.
        float radius = width * 25 / 100;


        drawTwoToneCircle(centerX, centerY, radius, "#6db2ff", "#000000");

        float innerRadius = width * 14 / 100;
        drawTwoToneCircle(centerX, centerY, radius, "#003252", "#6db2ff");


        p.setStyle(Paint.Style.FILL);
        setColorFromHex("#6db2ff");
        c.drawCircle(centerX, centerY, innerRadius, p);
        p.setStyle(Paint.Style.STROKE);


        // Draw the three rings of radial ticks
        drawRadialTicks(centerX, centerY, innerRadius, radius, Math.PI / 6, rotationAngle);
        // The three passes draw the main spokes every 30°, then short ticks every 5° and longer
        // ticks every 10° just inside the inner disc.
        drawRadialTicks(centerX, centerY, innerRadius, innerRadius - innerRadius / 20f, Math.PI / 36, rotationAngle);
        drawRadialTicks(centerX, centerY, innerRadius, innerRadius - innerRadius / 12f, Math.PI / 18, rotationAngle);

        // === Draw zodiac glyph names ===
        // Each zodiac sign has an angle (12 signs of 30°)


        float textRadius = radius - ((radius - innerRadius) * 67 / 100);
        int sign = 0;

        for (i = 0; i < 12; i++) {
            double angle = rotationAngle + 2.6529004630313806 - (i * (Math.PI / 6));
            if (angle < 0) angle += Math.PI * 2;

            double x = centerX + textRadius * Math.cos(angle);
            double y = centerY + textRadius * Math.sin(angle);

            // Each sign's glyph is turned by the integer ascendant minus 100, less 30° per sign,
            // then kept within 0..360. Example: an ascendant of 15.7 gives -85 for sign 0, which
            // becomes 275.
            float deg = ((int) chart.houseCusps[0] - 100 - sign * 30);
            if (deg > 360) {
                deg -= 360;
            }
            if (deg < 0) {
                deg += 360;
            }

            p.setTypeface(astrolog);
            p.setTextSize(glyphSize);
            setColorFromHex("#252525");

            // the glyph is rotated to follow the wheel
            c.save();
            c.rotate(deg, (float) x, (float) y);
            p.setStyle(Paint.Style.STROKE);
            // The outline is drawn first in dark grey, then the light fill over it. The character
            // is chosen by sign from the string.
            c.drawText("ABCDEFGHIJKLMNOP", sign, sign + 1, (float) x, (float) y, p);
            p.setStyle(Paint.Style.FILL);
            setColorFromHex("#f9d999");
            c.drawText("ABCDEFGHIJKLMNOP", sign, sign + 1, (float) x, (float) y, p);
            c.restore();

            sign++;
            if (sign > 11) sign -= 12;


        }


        // Draw the planets
        drawPlanetRing(
                planetSize,
                rotationAngle,
                currentSignIndex,
                degreeWithinSign,
                radius,
                width * 28 / 100,
                width * 33 / 100,
                width * 37 / 100,
                (int) centerX,
                (int) centerY
        );

        // === Draw house cusps and labels ===

        float cuspRadius = width * 34 / 100;
        double radius2 = width * 27 / 100;
        double radius3 = width * 44 / 100;

        String[] NumMaisons = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII"};

        double envd_maison = 0.0;
        double depart_maison;
        double auxa = 0.0;
        double auxb;

        for (int m = 0; m < 12; m++) {
            if (m == 0) {
                // The first cusp starts at π (the left side). Each later cusp is moved on by the
                // width of the house before it.
                auxa = Math.PI;
            } else {
                auxa += envd_maison * Math.PI / 180.0d;
            }
            lx = radius * Math.cos(auxa) + centerX;
            ly = -radius * Math.sin(auxa) + centerY;

            // The four angle cusps get a thick red line out to cuspRadius. The others get a
            // turquoise wedge pointing in from the rim.
            if ((m == 0) || (m == 3) || (m == 6) || (m == 9)) {
                double auxx2 = cuspRadius * Math.cos(auxa) + centerX;
                double auxy2 = -cuspRadius * Math.sin(auxa) + centerY;

                p.setColor(Color.rgb(178, 34, 34));
                p.setStrokeWidth(3);
                p.setStyle(Paint.Style.STROKE);
                c.drawLine((float) lx, (float) ly, (float) auxx2, (float) auxy2, p);

                if (m == 0) {
                    double tipRadius = 95 * cuspRadius / 100;
                    // Only the first cusp gets a wedge at its outer end. Its base sits at 95% of
                    // cuspRadius.
                    drawWedge(auxa, auxx2, auxy2, tipRadius * Math.cos(auxa) + centerX, -tipRadius * Math.sin(auxa) + centerY, "#b22222", true, false);
                }
            } else {
                double auxx2 = radius2 * Math.cos(auxa) + centerX;
                double auxy2 = -radius2 * Math.sin(auxa) + centerY;
                drawWedge(auxa, lx, ly, auxx2, auxy2, "#40e0d0", false, false);
            }

            if (m == 11) {
                auxb = chart.houseCusps[0];
                // House 12 ends at the first cusp, which closes the circle.
                depart_maison = chart.houseCusps[11];
            } else {
                auxb = chart.houseCusps[m + 1];
                depart_maison = chart.houseCusps[m];
            }

            envd_maison = auxb - depart_maison;
            // A width that crosses 0° is wrapped. Example: cusps at 350° and 20° give -330, which
            // becomes 30.
            if (envd_maison < 0) envd_maison += 360;

            // the label is placed in the middle of the house
            double labelAngle = auxa + envd_maison / 2.0 * Math.PI / 180.0d;
            double x = radius3 * Math.cos(labelAngle) + centerX;
            double y = -radius3 * Math.sin(labelAngle) + centerY;

            p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            p.setTextSize(labelSize);
            p.setStyle(Paint.Style.FILL);
            setColorFromHex("#aaaaaa");
            c.drawText(NumMaisons[m], (float) x, (float) y, p);

        }


        // Sets the stroke style back after the filled labels. drawStyledLine with style 2 keeps
        // it.
        p.setStyle(Paint.Style.STROKE);


        // === Draw aspect lines ===


        for (i = 0; i < chart.aspects.size(); i++) {
            // each aspect holds the first body, the second body and the type of aspect
            int[] aspect = chart.aspects.aspectAt(i);

            // Aspects of type 1 are skipped.
            if (aspect[2] != 1) { //types d'incidence

                a1 = aspect[0];  //1st et 2nd astres
                v1 = aspect[1];

                // Only aspects where both bodies have an index of 9 or less are drawn.
                if (a1 <= 9 && v1 <= 9) {

                    int sc = aspect[2];
                    // Types 2, 6, 10, 11 and 12 are drawn as solid green lines. Every other drawn
                    // type gets red short dashes.
                    if (sc == 2 || sc == 6 || sc == 10 || sc == 11 || sc == 12) {
                        lineStyle = cal_single;
                        strColor = "#008000";
                    } else {
                        lineStyle = cal_double;
                        strColor = "#ff0000";
                    }

                    double angle1 = chart.planetLongitudes[a1] * Math.PI / 180.0d - rotationAngle + Math.PI;
                    double x1_outer = innerRadius * Math.cos(angle1) + centerX;
                    double y1_outer = -innerRadius * Math.sin(angle1) + centerY;
                    //angle 2
                    double angle2 = chart.planetLongitudes[v1] * Math.PI / 180.0d - rotationAngle + Math.PI;
                    double x2_inner = innerRadius * Math.cos(angle2) + centerX;
                    double y2_inner = -innerRadius * Math.sin(angle2) + centerY;
                    // Both ends lie on the inner disc's edge at the planets' true angles, not the
                    // spread ones.
                    drawStyledLine((float) x1_outer, (float) y1_outer, (float) x2_inner, (float) y2_inner, 1.5f, strColor, lineStyle);
                }
            }
        }

        // === Draw bottom-center title ===


        String label = String.format(
                Locale.ENGLISH,

                "%s - %02d-%02d-%d - %02d:%02d'",
                chart.firstName,
                chart.day,
                chart.month,
                chart.year,
                chart.hour,
                chart.minute
        );


        int fontSize = (int) (screenWidth / 29);
        // The baseline sits half a font size above the bottom edge.
        float baseY = screenHeight - fontSize / 2;

        p.setTextSize(fontSize);
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(context, R.color.note));

        float textWidth = p.measureText(label, 0, label.length());
        // Half the leftover width centres the title. A title wider than the screen gives a
        // negative margin.
        float margin = (screenWidth - textWidth) / 2f;

        c.drawText(label, margin, baseY, p);

        return true;
    }



}
