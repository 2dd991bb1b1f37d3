/*
 * Renders an astrological wheel onto an Android Canvas, working in a virtual 1000 by 1000 space
 * that is scaled by the width and height fields. drawBackground must run first: it stores the
 * canvas, creates the shared Paint, sets the center and ring radii, and draws the frame, rings,
 * 30-degree dividers and house labels. drawChart then reads the ChartData in chart and assigns
 * each of the 13 bodies to a cusp sector. It spreads each sector's bodies across a fixed 30-degree
 * screen slice with layoutLabels, draws their glyphs and degree legends with drawPlanet, labels
 * every cusp, joins aspected pairs with chords and writes a centered footer. drawPlanet records
 * each body's screen angle in angle, which drawAspect reads afterwards, so bodies must be placed
 * before aspects are drawn.
 */
package online.dalvalor.miroir3;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import app.report.ChartData;

/**
 * Callers set assets, context, chart, width and height before drawing; all other state is filled
 * in by drawBackground and drawChart.
 */
class ChartDrawer {
    /**
     * Source of the astrolog.ttf and Century.ttf fonts; it must be set before any draw call.
     */
    public AssetManager assets;
    /**
     * Used only to resolve the navy color resource for the footer text.
     */
    public Context context;

    /**
     * Style codes are compared in drawLine to pick the stroke pattern.
     */
    private final int solidStyle = 1; // continuous line
    // dotted line
    private final int dashStyle = 2;
    /**
     * Drawn as 5 pixels on, 5 pixels off.
     */
    private final int  longDashStyle = 3;
    // radius of inner circle
    private int innerRadius = 120;
    /**
     * Set to half of width and height by drawBackground; the wheel is drawn around this point.
     */
    private int centerX;
    private int centerY;

    // radius of circle to draw planet glyph
    private int signRadius = 258;
    /**
     * Multiplies only the vertical offset of every point on a circle; at 1 the circles stay round.
     */
    @SuppressWarnings("FieldCanBeLocal")

    private final int scaleFactor = 1;

    /**
     * One Paint is shared by every drawing step, so color, style, stroke width and path effect
     * carry over from one step to the next unless reset.
     */
    private Paint paint;
    /**
     * Assigned by drawBackground and reused by drawChart, which therefore needs drawBackground to
     * have run first.
     */
    private Canvas canvas;

    /**
     * drawChart returns false while this is null.
     */
    public ChartData chart = null;

    /**
     * Screen angle in radians for each of the 13 bodies, written by drawPlanet and read by
     * drawAspect; drawChart recreates it, so any body not drawn stays at 0.
     */
    private double angle[];
    // Canvas' dimensions where the map is drawn
    public int height = 1000,width = 1000;
    // draw the glyph of a sign, correction needed to put it in the expected location
    private final int  glyphPositions [][] = {
            {120, 500,145, 502},
            {188, 684,197, 662},
            {320, 810,315, 780},
            {488, 864,480, 836},
            {660, 810,645, 784},
            {790, 688,782, 662},
            {850, 502,806, 500},
            {800, 320,770, 340},
            {668, 188,660, 210},
            {490, 130,480, 150},
            {313, 188,304, 210},
            {184, 320,180, 340}
    };
    // calculate the number of planets in each sign and provide the position of each planet in terms of priority
    private int layoutLabels(int zodiacIndex, double[] planetLayoutAngle, int[] sortedIndex, int[] planetsIndex) {
        // The sector runs from this cusp up to the next one, with sector 11 closing on cusp 0.
        double offsetAngle = (zodiacIndex == 11) ? chart.houseCusps[0] : chart.houseCusps[zodiacIndex + 1];
        // Span of the sector in degrees, adding 360 when it crosses 0. Example: cusps 100 and 140
        // give 40; cusps 350 and 20 give 20 - 350 + 360 = 30.
        double   signDeg = (offsetAngle > chart.houseCusps[zodiacIndex]) ?  offsetAngle - chart.houseCusps[zodiacIndex]: offsetAngle - chart.houseCusps[zodiacIndex] + 360;
        int cntPlanets=0;
        //Calculate deviation from beginning of the sign for each planet in the sign
        for (int i=0; i<=12; i++) {
            // Sector that does not cross 0: a body belongs to it when its longitude lies in the
            // half-open range [cusp, next cusp). Its offset is scaled to a 30-degree slice, so
            // with cusps 100 and 140 a body at 120 gets 20 / 40 * 30 = 15.
            if (chart.houseCusps[zodiacIndex] < offsetAngle && chart.planetLongitudes[i] >= chart.houseCusps[zodiacIndex] && chart.planetLongitudes[i] < offsetAngle) {
                if( chart.planetLongitudes[i] >= chart.houseCusps[zodiacIndex] )
                    planetLayoutAngle[cntPlanets]    = (chart.planetLongitudes[i]-chart.houseCusps[zodiacIndex])/signDeg*30.0;
                else  planetLayoutAngle[cntPlanets]  = (360-chart.planetLongitudes[i]-chart.houseCusps[zodiacIndex])/signDeg*30.0;
                // sortedIndex starts as the identity and is reordered by the sort below;
                // planetLayoutAngle stays indexed by slot.
                sortedIndex[cntPlanets]=cntPlanets;
                // Maps each slot to its body number 0 to 12.
                planetsIndex[cntPlanets]     = i;
                cntPlanets++;
            } else if( chart.houseCusps[zodiacIndex] > offsetAngle)
                if( chart.planetLongitudes[i] >= chart.houseCusps[zodiacIndex] || chart.planetLongitudes[i] < offsetAngle) {
                    // Sector crossing 0: bodies at or after the cusp or before the next cusp
                    // belong to it. With cusps 350 and 20, a body at 355 gets 5 and a body at 5
                    // gets (360 + 5 - 350) / 30 * 30 = 15.
                    if( chart.planetLongitudes[i] >= chart.houseCusps[zodiacIndex] )
                        planetLayoutAngle[cntPlanets]   = (chart.planetLongitudes[i]-chart.houseCusps[zodiacIndex])/signDeg*30.0;
                    else planetLayoutAngle[cntPlanets]  = (360.0+chart.planetLongitudes[i]-chart.houseCusps[zodiacIndex])/signDeg*30.0;
                    sortedIndex[cntPlanets]=cntPlanets;
                    planetsIndex[cntPlanets]    = i;
                    cntPlanets++;
                }
        }
        // sort planets according to their degrees in the sign
        for (int i=0; i<cntPlanets-1; i++) {
            // Exchange sort of sortedIndex by longitude. In a sector crossing 0, longitudes at or
            // after the cusp rank ahead of those below the next cusp, so 355 comes before 5.
            for (int j=i+1; j<cntPlanets; j++)
                if( chart.houseCusps[zodiacIndex] < offsetAngle)
                {
                    // smaller first
                    if( chart.planetLongitudes[planetsIndex[sortedIndex[i]]] > chart.planetLongitudes[planetsIndex[sortedIndex[j]]] ) {
                            int temp     = sortedIndex[i];
                            sortedIndex[i] = sortedIndex[j];
                            sortedIndex[j] = temp;
                    }
                }
                else
                {
                    // Sign across Midheaven or Ascendant
                    // smaller first
                    // Part map before Zero, part map after Zero (0), or across O Zero
                    if( (chart.planetLongitudes[planetsIndex[sortedIndex[i]]] >= chart.houseCusps[zodiacIndex] && chart.planetLongitudes[planetsIndex[sortedIndex[j]]] >= chart.houseCusps[zodiacIndex] &&
                            chart.planetLongitudes[planetsIndex[sortedIndex[i]]] > chart.planetLongitudes[planetsIndex[sortedIndex[j]]])
                            || (chart.planetLongitudes[planetsIndex[sortedIndex[i]]] < offsetAngle && chart.planetLongitudes[planetsIndex[sortedIndex[j]]] < offsetAngle &&
                            chart.planetLongitudes[planetsIndex[sortedIndex[i]]] > chart.planetLongitudes[planetsIndex[sortedIndex[j]]])
                            || (chart.planetLongitudes[planetsIndex[sortedIndex[i]]] < offsetAngle && chart.planetLongitudes[planetsIndex[sortedIndex[j]]] > chart.houseCusps[zodiacIndex]) )
                    {
                            int temp = sortedIndex[i];
                            sortedIndex[i] = sortedIndex[j];
                            sortedIndex[j] = temp;
                    }

                }
        }
        // full house
        if( cntPlanets == 7 )
        {
            // With three to seven bodies the real offsets are discarded and each rank gets a
            // fixed, nearly even position inside the 30-degree slice.
            planetLayoutAngle[sortedIndex[0]] = 3.75;
            planetLayoutAngle[sortedIndex[1]] = 7.5;
            planetLayoutAngle[sortedIndex[2]] = 11.25;
            planetLayoutAngle[sortedIndex[3]] = 15.0;
            planetLayoutAngle[sortedIndex[4]] = 18.75;
            planetLayoutAngle[sortedIndex[5]] = 22.5;
            planetLayoutAngle[sortedIndex[6]] = 26.75;
        }
        else  if( cntPlanets == 6 )
        {
            planetLayoutAngle[sortedIndex[0]] = 4.25;
            planetLayoutAngle[sortedIndex[1]] = 8.5;
            planetLayoutAngle[sortedIndex[2]] = 12.75;
            planetLayoutAngle[sortedIndex[3]] = 17;
            planetLayoutAngle[sortedIndex[4]] = 21.25;
            planetLayoutAngle[sortedIndex[5]] = 25.5;
        }
        else  if( cntPlanets == 5 )
        {
            planetLayoutAngle[sortedIndex[0]] = 5;
            planetLayoutAngle[sortedIndex[1]] = 10;
            planetLayoutAngle[sortedIndex[2]] = 15.0;
            planetLayoutAngle[sortedIndex[3]] = 20.0;
            planetLayoutAngle[sortedIndex[4]] = 25.0;
        }
        else  if( cntPlanets == 4 )
        {
            planetLayoutAngle[sortedIndex[0]] = 5.0;
            planetLayoutAngle[sortedIndex[1]] = 12.0;
            planetLayoutAngle[sortedIndex[2]] = 19.0;
            planetLayoutAngle[sortedIndex[3]] = 26.0;
        }
        else  if( cntPlanets == 3 )
        {
            planetLayoutAngle[sortedIndex[0]] = 7.0;
            planetLayoutAngle[sortedIndex[1]] = 15.0;
            planetLayoutAngle[sortedIndex[2]] = 22.0;
        }
        else  if( cntPlanets == 2 )
        {
            // two planets in a sign
            if( planetLayoutAngle[sortedIndex[0]] <  planetLayoutAngle[sortedIndex[1]])
            {
                // Two bodies are pushed 3 degrees apart unless near an edge. If they are still
                // closer than 10, one more shift of 5 follows: the first-ranked moves when it is
                // above 10, otherwise the second moves when it is below 22. Example: 10 and 12
                // become 7 and 15, are 8 apart, and end as 7 and 20.
                if( planetLayoutAngle[sortedIndex[0]] > 5 ) planetLayoutAngle[sortedIndex[0]]-=3;
                if( planetLayoutAngle[sortedIndex[1]] < 25 )
                planetLayoutAngle[sortedIndex[1]]+=3;
            }
            else
            {
            if( planetLayoutAngle[sortedIndex[1]] > 5 ) planetLayoutAngle[sortedIndex[1]]-=3;
            if( planetLayoutAngle[sortedIndex[0]] < 25 )
            planetLayoutAngle[sortedIndex[0]]+=3;}
            if( Math.abs(planetLayoutAngle[sortedIndex[1]]- planetLayoutAngle[sortedIndex[0]]) < 10)
                if( planetLayoutAngle[sortedIndex[0]] > 10) planetLayoutAngle[sortedIndex[0]] +=5;
                else if( planetLayoutAngle[sortedIndex[1]] < 22 )
                    planetLayoutAngle[sortedIndex[1]]+=5;
        }
        else if( cntPlanets == 1 )
        {
            // one planet in a sign
            if( planetLayoutAngle[sortedIndex[0]]  <  6 ) planetLayoutAngle[sortedIndex[0]] = 5;
            // A lone body is held inside 5 to 25; below 6 snaps to 5, so 2 becomes 5.
            if( planetLayoutAngle[sortedIndex[0]]  > 25 ) planetLayoutAngle[sortedIndex[0]] = 25;
        }
        else
        {
            // Very likely that two planets are close to each other
            for (int j=0; j<cntPlanets; j++) {
                // Reached with zero bodies, where the loops do nothing, or with more than seven.
                // Offsets near either edge are pulled inward first.
                if( planetLayoutAngle[j]  <  3 ) planetLayoutAngle[j] += 2;
                if( planetLayoutAngle[j]  > 29 ) planetLayoutAngle[j] -= 3;
            }
            for (int i=0; i<cntPlanets-1; i++) {
                for (int j=i+1; j<cntPlanets; j++) {
                    // too close to each other
                    if( Math.abs(planetLayoutAngle[sortedIndex[i]]- planetLayoutAngle[sortedIndex[j]]) < 5)
                    {
                        // For each pair closer than 5, 4 is added to the earlier-ranked body when
                        // it sits beyond 6, otherwise to the later one.
                        if( planetLayoutAngle[sortedIndex[i]] > 6)
                            planetLayoutAngle[sortedIndex[i]] +=4;
                        else
                        planetLayoutAngle[sortedIndex[j]] +=4;
                    }
                }
            }
        }
        // from degrees to radians
        for (int i=0; i<cntPlanets; i++) {
            // shift to the start of the zodiac sign
            planetLayoutAngle[i] += (30.0 * zodiacIndex);
            // Sign on the left side
            planetLayoutAngle[i] += 180.0;
            if(planetLayoutAngle[i] > 360) planetLayoutAngle[i] += 360;
            // Each sector owns the fixed slice starting at 180 + 30 * zodiacIndex degrees, so
            // sector 0 starts on the left. Example: the third of three bodies in sector 2 gets 22
            // + 60 + 180 = 262 degrees, about 4.57 radians.
            planetLayoutAngle[i] = planetLayoutAngle[i] * Math.PI / 180.0;
        }
        // Only the first cntPlanets slots of the three arrays are meaningful.
        return cntPlanets;
    }

    // Draw zodiac signs at the expected layout positions
    private void drawSignLabels()
    {
        // draw Zodiac symbols signs
        // Sets the paint style and color of the canvas for drawing

        Typeface astrolog = Typeface.createFromAsset(assets,"fonts/astrolog.ttf");

        // Each cusp gets a degree/minute text and a sign glyph at a hand-tuned spot for its slot,
        // not for the cusp's real longitude, matching the fixed 30-degree slices.
        for (int i=0; i<=11; i++) {

            // where to draw according to a glyph and a number
            int deg = (int)chart.houseCusps[i] % 30;
            // For cusps from 0 up to 360 signNum is 0 to 11. Example: 75.5 gives deg 15, signNum 2
            // and min 30, so the text is 15°30' and the glyph is C.
            int signNum = (int)(chart.houseCusps[i] / 30.0);
            int min = (int)( (chart.houseCusps[i] - Math.floor(chart.houseCusps[i]) ) * 60.0);
            String line = String.format(Locale.ENGLISH, "%02d°%02d\'", deg, min);

            // draw zodiac signs as numbers
            int textsize= (12 * width) / 1000;
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
     		paint.setTextSize(textsize);
            paint.setARGB(255, 0,10, 50);
			paint.setStyle(Paint.Style.FILL);
            // Text size is 12 per 1000 of width, so 12 at width 1000.
            canvas.drawText( line,
                    glyphPositions[i][2]*width/1000.0f, glyphPositions[i][3]*height/1000.0f, paint);

            // use astrolog font, signs are the letters starting at A

            textsize= (24 * width) / 1000;
            paint.setTypeface(astrolog);
            paint.setTextSize(textsize);
            paint.setARGB(255, 0,33, 90);
            Typeface tf = Typeface.create(astrolog, Typeface.NORMAL);
            paint.setTypeface(tf);

			paint.setStyle(Paint.Style.STROKE);
            // Sign glyphs are the font's capital letters, A for signNum 0. STROKE style draws
            // their outline with whatever stroke width the shared paint carries.
            line = String.format(Locale.ENGLISH, "%c", (char) (signNum+65));

            // Columns 0 and 1 of glyphPositions place the glyph, columns 2 and 3 the degree text,
            // both in 1000-unit space; at width 500 row 0's glyph sits at x 60.
            canvas.drawText( line,
                    glyphPositions[i][0]*width/1000.0f, glyphPositions[i][1]*height/1000.0f, paint);

        }
    }

    // return the sign corresponding to a longitude
    private int signIndexOf(double deg) {
        // Scans the sectors with the same next-cusp wrap as layoutLabels and returns the first
        // that contains deg.
        for (int sign=0; sign<=11; sign++) {
            double offsetAngle = (sign == 11)? chart.houseCusps[0] : chart.houseCusps[sign + 1];
            if (offsetAngle>chart.houseCusps[sign]) {
                    if( deg >= chart.houseCusps[sign] && deg < offsetAngle )
                        return sign;
            }
            else if (offsetAngle<chart.houseCusps[sign]) {
                // Sector crossing 0: with cusps 350 and 20, both 355 and 5 match. Two equal
                // adjacent cusps match neither branch.
                if( deg < offsetAngle || deg >= chart.houseCusps[sign])
                    return sign;
            }
        }
        // -1 means no sector contains deg; drawChart uses the result directly as an array index,
        // so cusps must cover every longitude.
        return -1;
    }

    // draw an aspect, depending on the planets,  aspect type and aspect style
    private void drawAspect(int xCenter, int yCenter, float radius, int planet1, int planet2, int lineStyle, int aspectType) {
        // radian
        double coord_x, coord_y;
        // Angles come from drawPlanet in the same drawChart call.
        double startAngle = angle[planet1];
        float lineWidth;
        if( planet2 < 13 ) {
            double endAngle = angle[planet2]; // Beginning and end of the segment to be drawn

            // simple aspects
            if (lineStyle == dashStyle) {
                // Chord endpoints lie on the circle of the given radius; y is subtracted because
                // canvas y grows downward. Example: center (500, 500), radius 160, angle π gives
                // (340, 500).
                coord_x = xCenter + radius * Math.cos(startAngle);
                coord_y = yCenter - radius * scaleFactor * Math.sin(startAngle);
                int x1 = (int) coord_x;
                int y1 = (int) coord_y;
                coord_x = xCenter + radius * Math.cos(endAngle);
                coord_y = yCenter - radius * scaleFactor * Math.sin(endAngle);
                int x2 = (int) coord_x;
                int y2 = (int) coord_y;
                lineWidth = 1;
                // Colors differ per style: dash is dark red, long dash bright red, solid dark
                // blue, all 1 pixel wide.
                drawLine(x1, y1, x2, y2, lineWidth, 180, 0, 0, dashStyle);
            } else // Longside
            if (lineStyle == longDashStyle) {
                coord_x = xCenter + radius * Math.cos(startAngle);
                coord_y = yCenter - radius * scaleFactor * Math.sin(startAngle);
                int x1 = (int) coord_x;
                int y1 = (int) coord_y;
                coord_x = xCenter + radius * Math.cos(endAngle);
                coord_y = yCenter - radius * scaleFactor * Math.sin(endAngle);
                int x2 = (int) coord_x;
                int y2 = (int) coord_y;
                lineWidth = 1;
                drawLine(x1, y1, x2, y2, lineWidth, 255, 0, 0, longDashStyle);
            } else // Continuous
            if (lineStyle == solidStyle) {
                coord_x = xCenter + radius * Math.cos(startAngle);
                coord_y = yCenter - radius * scaleFactor * Math.sin(startAngle);
                int x1 = (int) coord_x;
                int y1 = (int) coord_y;
                coord_x = xCenter + radius * Math.cos(endAngle);
                coord_y = yCenter - radius * scaleFactor * Math.sin(endAngle);
                int x2 = (int) coord_x;
                int y2 = (int) coord_y;
                lineWidth = 1;
                drawLine(x1, y1, x2, y2, lineWidth, 0, 0, 180, solidStyle);
            }
        }
    }

    /**
     * The width parameter is the stroke width and hides the canvas width field inside this method.
     */
    private void drawLine( float ax, float ay, float bx, float by, float width, int red, int green, int blue, int style){

        paint.setARGB(255, red,green,blue);
        paint.setStrokeWidth(width);
        // Clearing the path effect first keeps a dash set by an earlier line from carrying over to
        // a solid one.
        paint.setPathEffect(null);
        // Long dash uses 5 on and 5 off; dash uses 5 on and 12 off.
        if( style == solidStyle)
            paint.setStyle(Paint.Style.STROKE);
        else if( style == longDashStyle)
            paint.setPathEffect(new DashPathEffect(new float[] { 5, 5 },0 ) );
        else if( style == dashStyle)
            paint.setPathEffect(new DashPathEffect(new float[] { 5, 12 },0 ) );
        canvas.drawLine(ax, ay, bx, by, paint);
    }


    // plot a planet in an area using its corresponding glyph
    // Planet data: zodiac sign, angle, radius, length and drawing color
    private void drawPlanet(float xCenter, float yCenter, int planet, double startAngle, double offsetAngle, float smallRadius, float radius, int lineColor, int planetsInSign){

        // Color per body number, so planet must be 0 to 12.
        int[] planetColor = { Color.rgb(255, 215,   0),
                Color.rgb(255, 255,   0),
                Color.rgb(192, 192, 192),
                Color.rgb(  0,   0, 255),
                Color.rgb(200,   0,  30),
                Color.rgb(255, 215,   0),
                Color.rgb(  0, 128, 128),
                Color.rgb(  0,   0, 128),
                Color.rgb(255,   0, 255),
                Color.rgb(  0, 128,   0),
                Color.rgb( 75,   0, 130),
                Color.rgb( 75,   0, 130),
                Color.rgb( 75,   0, 130)

        };

        // Stored before the reduction below, so drawAspect sees the angle exactly as layoutLabels
        // produced it.
        angle[planet] = startAngle; // memorize angle between Source Angle and planet
        double symbolSize;
        // bring the angle back to at most 2*PI radians
        while(startAngle > 2* Math.PI) startAngle -= 2 * Math.PI;
        double coord_x = xCenter + radius * Math.cos(startAngle);
        double coord_y = yCenter - radius * scaleFactor * Math.sin(startAngle);
        // smaller size to get more space to group differentialize planets
        symbolSize = planetsInSign < 5 ? (22 * width) / 1000 : (17 * width) / 1000;

        Typeface astrolog = Typeface.createFromAsset(assets,"fonts/astrolog.ttf");
        paint.setTypeface(astrolog);
        paint.setTextSize((int)symbolSize);

		paint.setColor(planetColor[planet]);
        // font to draw glyphs
        Typeface tf = Typeface.create(astrolog, Typeface.NORMAL);
        paint.setTypeface(tf);
		paint.setStyle(Paint.Style.FILL);
        // Body glyphs are lowercase letters of the astrolog font, a for body 0, so body 2 is c.
        String line = String.format(Locale.ENGLISH, "%c", planet+97);

		// Bodies in sectors 7 and 8 have their glyph drawn one symbol width to the left of the
		// computed point.
		if( chart.planetSector[planet] > 6 && chart.planetSector[planet] < 9  )
        // planet on the right hand side, move symbol a bit to the left to prevent it in being erased
        {
            canvas.drawText(line, (float) coord_x - (float) symbolSize, (float) coord_y, paint);
        }
        else
        {
            canvas.drawText(line, (float) coord_x, (float) coord_y, paint);
        }
        // Legend derivation: longitude 123.25 gives deg 3, signNum 4 and min 15, producing
        // 03°15'E.
        int deg = ((int)chart.planetLongitudes[planet]) % 30;
        int signNum = (int)(chart.planetLongitudes[planet] / 30.0);
        int min = (int)( (chart.planetLongitudes[planet] - Math.floor(chart.planetLongitudes[planet]) ) * 60.0);
        // Planet legend
        String text = String.format(Locale.ENGLISH, "%02d°%02d'%s", deg, min, (char) (signNum+65));

        // The passed smallRadius is replaced by 110% of innerRadius, so 160 becomes 176.
        smallRadius = innerRadius * 110.0f / 100.0f;

        // This local angle, in degrees, hides the angle field for the rest of the method.
        double angle = (180.0 * startAngle / Math.PI);
        // Below 90 degrees the legend moves 4 degrees (π/45) further counterclockwise unless it is
        // within 5 of 90, and sits at 44/40 of smallRadius, 193.6 when smallRadius is 176.
        if( angle <  90) {
            if( angle < 85)
                startAngle +=  Math.PI / 45.0;
            double coordRadius = (smallRadius * 44.0f) / 40.0f;
            coord_x = xCenter + coordRadius * Math.cos(startAngle);
            coord_y = yCenter - coordRadius * scaleFactor * Math.sin(startAngle);
        }
        else
        {
            // Radius multiplier over 40 by range: 53 for 270 to 300, 43 for 300 to 360, 54 for 90
            // to 165, 52 otherwise. Example: angle 120 with smallRadius 176 gives 176 * 54 / 40 =
            // 237.6.
            float radius_distance = 40.0f;
            if( angle > 270 && angle < 300)
                radius_distance = 53.0f;
            else  if( angle >= 300 && angle < 360)
                radius_distance = 43.0f;
            else  if( angle > 300 || angle < 90)
                radius_distance = 40.0f;
            else  if( angle > 90 && angle < 165)
                radius_distance = 54.0f;
            else
                radius_distance = 52.0f;
            // the remaining left side uses a slightly larger vertical distance
            float radiusDistanceY = (radius_distance == 52.0f) ? 53.0f : radius_distance;
            // need to increase a bit distance from center
            coord_x = xCenter + (smallRadius * radius_distance) / 40.0f * Math.cos(startAngle);
            // Only the 52 case gets a different vertical factor, 53.
            coord_y = yCenter - (smallRadius * radiusDistanceY) / 40.0f * scaleFactor * Math.sin (startAngle);
        }


        // rotation of 180 degrees gives the planet degree
        int rotate =180+ (int)(-angle);
        // rotation of 360 degrees is rotation of 180 degrees with first glyph on the left
        if( (angle > 300) || (angle < 90) )
            rotate += 180;
        if( rotate > 360 ) rotate -= 360;
        // Legends shrink to 12 per 1000 of width in sectors with five or more bodies.
        int textsize = planetsInSign >= 5 ? (12 * width) / 1000 : (13 * width) / 1000;
        astrolog = Typeface.createFromAsset(assets, "fonts/astrolog.ttf");
        paint.setTypeface(astrolog);
        paint.setTextSize(textsize);

        paint.setAntiAlias(true);
        tf = Typeface.create(astrolog, Typeface.NORMAL);
        paint.setTypeface(tf);

        // Text color
        paint.setColor(Color.argb(255, 10, 40, 70));
        paint.setStyle(Paint.Style.FILL);
        // save and restore confine the rotation to this legend. The turn is 180 minus the angle,
        // plus 180 above 300 or below 90, so 200 gives -20, 45 gives 315 and 330 gives 30, laying
        // the text along the radius without turning it upside down.
        canvas.save();
        canvas.rotate(rotate, (float) coord_x, (float) coord_y);
        canvas.drawText(text, (float) coord_x, (float) coord_y, paint);
        canvas.restore();
    }

    // return the aspect type between two planets: conjunction, opposition, Trine, etc
    private int aspectType(double a, double b) {
        // Codes: 1 conjunction, 2 sextile, 5 square, 6 trine, 7 quincunx, 8 opposition, 9
        // sesquiquadrate, 10 quintile, 11 biquintile, 12 semisextile, 13 semisquare, 0 none.
        double alpha = a - b;
        // Brings the difference into 0 to 360. Example: a 10 and b 250 give -240, then 120, a
        // trine.
        if (alpha < 0) alpha = alpha + 360;
        // The conjunction window allows 3 degrees on one side and 5 on the other.
        if (alpha<=3 || alpha>=355) return 1;
        if (alpha>=175 && alpha<=183) return 8;
        else if ((alpha>=87 && alpha<=95) || (alpha>=267 && alpha<=275)) return 5; // square
        else if ((alpha>=118 && alpha<=124) || (alpha>=238 && alpha<=244)) return 6; // Trine
        else if ((alpha>=59 && alpha<=62) || (alpha>=299 && alpha<=302)) return 2; // sextile
        else if ((alpha>29 && alpha<31) || (alpha>329 && alpha<331)) return 12; // semisextile
        else if ((alpha>44 && alpha<45) || (alpha>314 && alpha<316)) return 13; // semisquare
        else if ((alpha>148 && alpha<152) || (alpha>208 && alpha<212)) return 7; // quincunx
        else if ((alpha>134 && alpha<136) || (alpha>224 && alpha<226)) return 9; // sesquiquadrate
        else if ((alpha>71 && alpha<73) || (alpha>287 && alpha<289)) return 10; // quintile
        else if ((alpha>143 && alpha<144) || (alpha>215 && alpha<217)) return 11; // biquintile
        // The first matching window wins; windows from the semisextile onward use strict bounds,
        // so a difference of exactly 30 gives 0.
        return 0;
    }

    // Draw selected chart
    public Boolean drawChart() {
        // Needs drawBackground to have run, since paint, canvas, center and radii come from it.
        if( chart == null )
            return(false);

        int[] retrogradeFlags = new int[14];
        // for each sign, store angles and planets
        angle = new double[13];
        // Need to calculate the number of planets in each sign
        for (int i=0; i<=11; i++) chart.planetsPerSector[i]=0;
        double[] planetAngle  = new double[13];;
        // planetsPerSector is zeroed just before this loop so repeated calls on the same chart do
        // not add up; each body's sector is written back into chart.
        for (int i=0; i<=12; i++) {
            // find the sign matching each planet definition
            int signIndex = signIndexOf(chart.planetLongitudes[i]);
            chart.planetSector[i] = signIndex;
            // signIndexOf must return 0 to 11 here.
            chart.planetsPerSector[signIndex]++;
            //chart.planetSector[i] is the sign for planet i
            //chart.planetsPerSector[j] is the number of planets in sign j
            // planet locations
            planetAngle[i] = Math.abs( chart.planetLongitudes[i] ) * Math.PI / 180.0;

            if (chart.retrograde[i] != 0)

            // check planet retrograde
            {
                retrogradeFlags[i] = 1;
            } else
                retrogradeFlags[i]=0;
        }
        // for each sign, add planets in this sign
        for (int k=0; k<=11; k++) {
            // Fresh scratch arrays per sector; 15 slots hold all 13 bodies if every body falls
            // into one sector.
            double[] planetLayoutAngle = new double[15]; //planet offseted location (angle from the start of the sign)
            int[] sortedIndex    = new int[15]; // planet offsetted location in term of priority
            int[] planetsIndex    = new int[15];  // index (1, 3, etc.)
            // check planet retrograde
            if (chart.retrograde[k] != 0)
            {
                retrogradeFlags[k] = 1;
            } else
                retrogradeFlags[k]=0;
            // get layout for planets in k sign
            int planetCount;
            // layoutLabels fills the first planetCount slots: planetsIndex maps a slot to its body
            // and sortedIndex lists slots in rank order.
            planetCount = layoutLabels(k, planetLayoutAngle,sortedIndex, planetsIndex);
            // now draw them in the expected location
            if( planetCount > 0 ) {
                for (int i2=0; i2<planetCount; i2++) {
                    // Each body is drawn on the signRadius circle at its laid-out angle; passing
                    // planetCount lets drawPlanet shrink glyphs in crowded sectors.
                    drawPlanet(centerX, centerY, planetsIndex[sortedIndex[i2]], planetLayoutAngle[sortedIndex[i2]],
                            sortedIndex[i2], signRadius, signRadius, retrogradeFlags[sortedIndex[i2]], planetCount);
                }
            }
        }

        // Cusp labels are drawn after the bodies, so they sit on top of them.
        drawSignLabels();
        // Draw Aspects, with a simple algorithm
        for (int i=0; i<=9; i++) {
            // Pairs run i 0 to 9 against j up to 12 while skipping 10 and 11, so bodies 10 and 11
            // are never joined; 9 with 12 is checked.
            for (int j=i+1; j<=12; j++)
            if( j != 10 && j != 11  ) { // not midheaven and ascendant
                int aspectType = aspectType(chart.planetLongitudes[i], chart.planetLongitudes[j]);
                // Only codes 2 to 11 are drawn: no aspect, conjunctions, semisextiles and
                // semisquares are skipped.
                if( aspectType > 1 && aspectType < 14 && aspectType!= 12 && aspectType!=13 ) {
                    int style;
                    // Given what aspectType returns, squares and oppositions are dashed and codes
                    // 2, 6, 7, 9, 10 and 11 are solid.
                    if (aspectType == 6 || aspectType == 2 || aspectType == 10 || aspectType == 11 )
                        // trine, sextile, quintile, biquintile are drawn with a solid line
                        style = solidStyle;
                    else
                        if (aspectType == 5 || aspectType == 3 || aspectType == 4 || aspectType == 8 )
                        // square, kite, rectangle, opposition are drawn with a dash line
                        style = dashStyle;
                    else
                        if (aspectType == 12 || aspectType == 9 || aspectType == 13 || aspectType == 10 || aspectType == 11 || aspectType == 7 )
                        // semi-sextile, sesquiquadrate, semi-square, quintile, biquintile, quincunx
                        style = solidStyle;
                    else
                        style = longDashStyle;

                    // Chords use innerRadius, so they stay inside the aspect circle.
                    drawAspect(centerX, centerY, innerRadius, i, j, style, aspectType);
                }
            }
        }

        // Formatted with the device locale, unlike the Locale.ENGLISH texts elsewhere, in
        // day/month/year order.
        String line = String.format(Locale.getDefault(), "%s %s born on %02d/%02d/%d - %02d:%02d",
                chart.firstName, chart.lastName, chart.day, chart.month, chart.year,
                chart.hour, chart.minute);
        int textsize = (30* width) / 1000;
        // The baseline sits half a text height above the bottom: width and height 1000 give
        // textsize 30 and y 985.
        float y = (1000.0f -(textsize/2))* height / 1000.0f;
        paint.setTextSize(textsize);
        paint.setTypeface(Typeface.createFromAsset(assets,"fonts/Century.ttf"));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.navy));
        //Get the dimensions of the text so we can center it horizontally
        float textwidth = paint.measureText(line, 0, line.length());
        // Centers the footer using its measured width.
        float x = (width - textwidth) / 2.0f;
        canvas.drawText(line, x, y, paint);

        return (true);
    }

    // draw the background
    public Boolean  drawBackground(Canvas newCanvas ) {

        // Each call makes a new Paint, so no setting survives from an earlier drawing; the canvas
        // kept here is the one drawChart draws on.
        centerX = width / 2;
        centerY = height / 2;
        paint = new Paint();
        paint.setAntiAlias( true );
        canvas = newCanvas;
        paint.setStyle(Paint.Style.FILL_AND_STROKE); // set paint style fill white
        paint.setARGB(255, 255,255,255);
        // The same rectangle is filled white, then outlined in dark blue after the style switch.
        canvas.drawRect( 0, 0, width, height, paint ); // fill whole map
        paint.setStyle(Paint.Style.STROKE); // stroke real color
        paint.setARGB(255, 0,25,75);
        canvas.drawRect( 0, 0, width, height, paint ); // border line
        // colors used to draw astrological circles and shapes
        // standard sign color
        int radius = (350 * width) / 1000;
        // Twelve short arcs on the ring at 350 per 1000 of width, each from 8 to 22 degrees into
        // its 30-degree slot in one-degree steps, leaving gaps centered on every divider.
        for(int j=0; j< 12; j++) {
            float startAngle = (j * 30.0f);
            float endAngleBorder = (j * 30.0f) + 22.0f;
            paint.setARGB( 255, 0, 0, 100 );
            float x, y;
            double coord_x, coord_y;
            Path path = new Path();
            boolean first=true;
            for (int u = (int)(startAngle+8.0f); u <= (int)endAngleBorder; u++)
            {
                coord_x = centerX + radius * Math.cos (u * Math.PI / 180.0);
                coord_y = centerY - radius * scaleFactor * Math.sin (u * Math.PI / 180.0);
                x=(float)coord_x;
                y=(float)coord_y;
                if(first==true)
                {
                    path.moveTo(x, y);
                    first=false;
                }
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
        // houses
        // bottom circle
        int radiusOuter = (275 * width) / 1000;
        paint.setARGB( 255, 0, 0, 100 );
        // The outer ring, 275 per 1000 of width, is stroked twice with identical settings.
        canvas.drawCircle (centerX, centerY, radiusOuter, paint);

        // radius of the aspect circle, the bottom circle is drawn once more
        int radiusInner = (160 * width) / 1000;
        paint.setARGB( 255, 0, 0, 100 );
        canvas.drawCircle (centerX, centerY, radiusOuter, paint);
        // These replace the field defaults and drive drawChart: width 1000 gives signRadius 258
        // and innerRadius 160.
        signRadius = width * 258 / 1000;
        innerRadius = radiusInner;

        // Zodiac dimension
        int radiusZodiacGlyph = (355 * width) / 1000;
        // Radius of the small legend arc drawn around each glyph point.
        int zodiacWidth = width * 5 / 100;

        // Number of degrees per zodiac segment
        int signCounter = 0;
        // Every 30 degrees a divider joins the inner and outer rings, and a legend arc is drawn
        // around a point at radius 355 per 1000 of width.
        for (int u = 0; u < 360; u+=30) {
            // draw sign split
            double radCounter = u * Math.PI / 180;
            int x1 = (int) (centerX+ radiusInner * Math.cos(radCounter));
            int y1 = (int) (centerY- radiusInner * Math.sin(radCounter));
            int x2 = (int) (centerX+ radiusOuter * Math.cos(radCounter));
            int y2 = (int) (centerY- radiusOuter * Math.sin(radCounter));
            canvas.drawLine(x1, y1, x2, y2, paint);
            // draw arc
            double centerGlyphX = centerX + radiusZodiacGlyph * Math.cos(radCounter);
            double centerGlyphY = centerY - radiusZodiacGlyph * Math.sin(radCounter);

            // draw portion for zodiac legend
            float angleStart    = (signCounter * 30.0f) + 260.0f;
            // The arc runs from u + 260 to u + 100 degrees, wrapped into 0 to 360: a 200-degree
            // arc facing outward along u. Example: u 120 gives 20 to 220.
            float angleEnd      = (signCounter * 30.0f) + 100.0f;
            if (angleStart < 0) angleStart += 360;
            if (angleEnd < 0) angleEnd += 360;
            if (angleStart > 360) angleStart -= 360;
            if (angleEnd > 360) angleEnd -= 360;
            Path path = new Path();
            // When the wrapped start exceeds the end, as for u 0 with 260 and 100, the arc is
            // drawn from 260 to 360 and then from 0 to 99.
            if( angleStart < angleEnd ) // signs not crossing map start
            {
                boolean first=true;
                for (int v = (int)angleStart; v <= (int)angleEnd; v++) {
                    float x, y;
                    double coord_x, coord_y;
                    // left corner
                    coord_x = centerGlyphX + zodiacWidth * Math.cos (v * Math.PI / 180.0);
                    coord_y = centerGlyphY - zodiacWidth * Math.sin (v * Math.PI / 180.0);
                    x=(float)coord_x;
                    y=(float)coord_y;
                    if(first==true)
                    {
                        path.moveTo(x, y);
                        first=false;
                    }
                    else
                        path.lineTo(x, y);
                }
            }
            else // sign crossing map start, need to split with a line
            {
                boolean first=true;
                for (int v = (int)angleStart; v <= 360; v++) {
                    float x, y;
                    double coord_x, coord_y;
                    // left corner
                    coord_x = centerGlyphX + zodiacWidth * Math.cos (v * Math.PI / 180.0);
                    coord_y = centerGlyphY - zodiacWidth * Math.sin (v * Math.PI / 180.0);
                    x=(float)coord_x;
                    y=(float)coord_y;
                    if(first==true)
                    {
                        path.moveTo(x, y);
                        first=false;
                    }
                    else
                        path.lineTo(x, y);
                }
                // Continues the same path with lineTo only, so the two halves form one unbroken
                // curve.
                for (int v = 0; v < (int)angleEnd; v++) {
                    float x, y;
                    double coord_x, coord_y;
                    // left corner
                    coord_x = centerGlyphX + zodiacWidth * Math.cos (v * Math.PI / 180.0);
                    coord_y = centerGlyphY - zodiacWidth * Math.sin (v * Math.PI / 180.0);
                    x=(float)coord_x;
                    y=(float)coord_y;
                    path.lineTo(x, y);
                }
            }
            paint.setARGB( 255, 0, 0, 100 );
            canvas.drawPath(path, paint);
            signCounter++;
        }

        // aspect circle
        paint.setStrokeWidth(3);
        // Stroke width 3 stays on the shared paint for later steps until drawLine changes it.
        paint.setStyle(Paint.Style.STROKE); // real color
        paint.setARGB( 255, 0, 0, 100 );
        canvas.drawCircle (centerX, centerY, radiusInner, paint);

        int textsize;
        // Label order follows the slot order used by layoutLabels, with slot 0 and AS on the left.
        String[] houseLabels={"AS","II","III","FC","V","VI","DS","VIII","IX","MC","XI","XII"};
        textsize= (22 * width) / 1000;
        Typeface century = Typeface.createFromAsset(assets,"fonts/Century.ttf");
        paint.setTypeface(century);
        paint.setTextSize(textsize);
        paint.setColor(Color.RED);

        // add some space between horizontal axis and vertical axis
        int[][] labelPos = { { 0+45,498+7 }, { 85+45,642+88 }, { 225+45,750+130 },
                { 435+45,800+130 }, { 645+45,750+130 }, { 807+45,642+88 },
                { 865+45,498+7 }, { 804+45,354-64 }, { 655+45,212-72 },
                { 435+45,162-82 }, { 225+45,212-72 }, { 85+45,354-64 } };

        int sgnIndex;
        for (sgnIndex=0; sgnIndex<12; sgnIndex++) {
            paint.setARGB(255, 153, 0, 0);
            // labelPos values are in 1000-unit space, written as base plus offset; the first entry
            // is (45, 505), which at width and height 500 becomes (22.5, 252.5).
            canvas.drawText(houseLabels[sgnIndex], labelPos[sgnIndex][0]*width/1000.0f, labelPos[sgnIndex][1]*height/1000.0f, paint);
        }
        // This is the only return, so the result is true whenever drawing finishes.
        return (true);
    }
}
