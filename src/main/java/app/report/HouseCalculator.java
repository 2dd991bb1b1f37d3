/*
 * Computes the twelve house cusp longitudes, in degrees, for a date, time and place under one of
 * eight house systems. calculate must be called first: it stores the latitude and the hour value
 * passed as sideral, derives obliquity and a sidereal angle in radians from Julian centuries since
 * 1900, creates the cusps array and then dispatches to one system method. Each system method fills
 * a 1-based 13-slot scratch array and copies slots 1 to 12 into cusps[0..11], so cusps[0] is house
 * I. The ascendant and midheaven helpers work from the hour value, while the other systems use the
 * computed sidereal angle.
 */
package app.report;

class HouseCalculator {
    private double latitude;
    /**
     * Hour value taken from calculate's sideral argument and used by ascendant, midheaven and the
     * semi-arc helper, where 6, 12 and 18 mark quadrant boundaries.
     */
    private double localHour;
    /**
     * Twelve cusps in degrees, index 0 for house I; a new array is created on every calculate
     * call, and the field is null before the first one.
     */
    public double[] cusps;
    private double obliquity;
    private double latitudeRad;
    /**
     * Sidereal angle in radians set by calculate and read by every system except Alcabitius,
     * Trisection and Equal.
     */
    private double siderealTime;

    /**
     * Returns the full-circle angle in [0, 2π) whose cosine term is x and sine term is y, starting
     * from atan(y / x) and adding π for the lower half-plane. x = -1, y = 1 gives -π/4, shifted to
     * 3π/4; x = 1, y = -1 gives 3π/4 plus π, 7π/4. Zero inputs give π/2 or 3π/2 when x is 0, and 0
     * or π when y is 0.
     */
    private double atan2Quadrant(double x, double y) {
        double angle;
        if (x != 0) {
            if (y != 0) {
                angle = Math.atan(y / x);
            } else if (x < 0) {
                angle = Math.PI;
            } else {
                angle = 0;
            }
        } else if (y < 0) {
            angle = -(Math.PI/2);
        } else {
            angle = Math.PI/2;
        }

        if (angle < 0) {
            angle += Math.PI;
        }
        if (y < 0) {
            angle += Math.PI;
        }
        return angle;
    }

    /**
     * Derives the ascendant in degrees from the hour value and the latitude. The hour is scaled by
     * 0.26179938, which equals π/12, so 6 hours becomes π/2. The atan result lies in (-90°, 90°);
     * it is first shifted to [0°, 180°) and then lifted by 180° for hours strictly between 6 and
     * 18 to choose the half of the circle.
     */
    private double ascendant() {
        double phi = latitudeRad;
        double hr = localHour * 0.26179938;

        double term1 = (Math.PI / 2) + hr;
        double term2 = Math.tan(phi) / Math.cos(term1);
        double eqTerm = Math.atan(term2);

        double cos_term2 = Math.cos(eqTerm);
        double term3 = Math.tan(term1) * cos_term2 / Math.cos(eqTerm + 0.4092797095927);

        double asc = Math.atan(term3);
        asc = toDegrees(asc);

        if (asc < 0.0) {
            asc += 180.0;
        }
        if (localHour > 6.0 && localHour < 18.0 && asc < 180.0) {
            asc += 180.0;
        } else if (localHour >= 18.0 && asc > 180.0) {
            asc -= 180.0;
        }

        return asc;
    }

    private boolean placidusCusps() {
        double[] cuspValues = new double[13];

        for (int i = 1; i <= 12; i++) {
            double x;
            // 30·i + 60 puts house 1 at 90° and house 10 at 360°, stepping 30° per house from
            // there.
            double houseAngle = toRadians((30 * i) + 60);

            // The atan result is moved into the same half-turn as houseAngle: negative values gain
            // π, and a negative sine of houseAngle adds another π.
            double value = Math.atan(Math.tan(houseAngle) * Math.cos(latitudeRad));
            if (value < 0.0d) {
                value += Math.PI;
            }
            if (Math.sin(houseAngle) < 0.0d) {
                value += Math.PI;
            }

            double y = (Math.cos(siderealTime + value) * Math.cos(obliquity))
                    - (Math.sin(value) * Math.tan(latitudeRad) * Math.sin(obliquity));
            x = Math.sin(siderealTime + value);

            cuspValues[i] = toDegrees(atan2Quadrant(y, x));
            cuspValues[i] = normalizeDegrees(cuspValues[i]);
        }
        // Slot 0 of the scratch array is never written, so copying from slot 1 makes cusps[0]
        // house I.
        System.arraycopy(cuspValues, 1, this.cusps, 0,12);
        return true;
    }

    /**
     * Same structure as ascendant, but the hour offset and the angle are supplied by the caller,
     * and the result is in degrees. The quadrant rules differ: the lift by π applies from 6 hours
     * inclusive, and above 18 hours a result past π is brought back by π.
     */
    private double semiArcCusp(double hours, double angle) {
        double term1 = 0.26179938 * hours;
        double tanAngle = Math.tan(angle);

        double cosPhi = Math.cos(Math.PI / 2 + term1);
        double arctanTan = Math.atan(tanAngle / cosPhi);

        double atan = Math.tan(term1 + 1.5707963);
        double cosArctan = Math.cos(arctanTan);
        atan = cosArctan * atan;

        double result = arctanTan + 0.4092797;
        result = atan / Math.cos(result);
        result = Math.atan(result);

        if (result < 0.0f) {
            result += Math.PI;
        }
        if (hours >= 6.0f && result < Math.PI) {
            result += Math.PI;
        }
        if (hours > 18.0f && result > Math.PI) {
            result -= Math.PI;
        }

        result = toDegrees(result);
        return result;
    }

    private double toRadians(double degrees) {
        return degrees / (180.0 / Math.PI);
    }

    /**
     * Integer day count for a calendar date: a counts months since March of year -4800, so the
     * divisions work on non-negative values for any year from -4800 on, and each "/" truncates.
     */
    private int julianDay(int day, int month, int year) {
        int a;
        int julianDay;

        a = year + 4800;
        a = (a * 12) + month - 3;

        julianDay = day + (a / 48) - 32083;
        julianDay += ((a * 365) + 7 + ((a % 12) * 2)) / 12;
        // Gregorian calendar correction
        if (julianDay > 2299171) {
            julianDay += (a / 4800) - (a / 1200) + 38;
        }
        return julianDay;
    }

    private boolean regiomontanusCusps() {
        double[] intRegiomontanusCusps = new double[13];
        double ascendentIntersection;
        double temp;

        ascendentIntersection = Math.asin(
                Math.sin(siderealTime)
                        * Math.tan(latitudeRad)
                        * Math.tan(obliquity));

        double angle;
        double i, sing, y, x;

        for (int house = 1; house <= 12; house ++) {

            // Uses the same 30·house + 60 origin as the other systems, normalized so house 10
            // becomes 0. The quarter index i and sing depend on the half the angle is in: house 1
            // (90°) gives i = 0 and sing +1, house 4 (180°) gives i = -1 and sing -1, and house 7
            // (270°) gives i = 0 and sing -1.
            angle = normalizeDegrees((house * 30) + 60);

            i = angle/90;
            if (angle < 180.0) {
                i = i - 1;
                sing = 1.0;
            } else {
                i = i - 3;
                sing = -1.0;
            }

            // Shifts the house angle by i times the ascendant intersection, in degrees, before
            // normalizing and converting back to radians.
            temp = toRadians (normalizeDegrees (toDegrees(siderealTime) + angle + i*toDegrees(ascendentIntersection)));

            y = Math.cos(temp) * Math.cos(obliquity) - sing * Math.tan(latitudeRad) * Math.sin(obliquity);
            x = Math.sin(temp);
            intRegiomontanusCusps[house] = toDegrees(atan2Quadrant(y, x));
            intRegiomontanusCusps[house] = normalizeDegrees(intRegiomontanusCusps[house]);
        }

        System.arraycopy(intRegiomontanusCusps, 1, this.cusps,0,12);

        return true;
    }

    private boolean equalCusps() {
        double[] intCusps = new double[13];
        double ascendant;

        // Each cusp is the ascendant plus 30° per house, wrapped: an ascendant of 100° gives 100,
        // 130, … and 70 for house XII.
        ascendant = ascendant();
        for (int i = 1; i <= 12; i++) {
            intCusps[i] = (i - 1) * 30;
            intCusps[i] = normalizeDegrees(intCusps[i] + ascendant);
        }
        System.arraycopy(intCusps, 1, this.cusps,0,12);
        return true;
    }

    private boolean morinusCusps() {
        double[] cuspValues = new double[13];
        double x, y, angle;

        for (int i = 1; i <= 12; i++) {
            double houseAngle = toRadians((30.0 * i) + 60.0);

            y = Math.cos(siderealTime + houseAngle) * Math.cos(obliquity);
            x = Math.sin(siderealTime + houseAngle);
            angle = atan2Quadrant(y, x);

            cuspValues[i] = toDegrees(angle);
            cuspValues[i] = normalizeDegrees(cuspValues[i]);
        }
        System.arraycopy(cuspValues, 1, this.cusps, 0,12);
        return true;
    }

    /**
     * Computes the midheaven in degrees from the hour value: |tan| of the hour angle is multiplied
     * by 10 to the power 0.0374376 through log10 and pow, turned back into an angle in [0°, 90°],
     * and mirrored into the quadrant for the hour. 3 hours gives tan 1, about 1.09 after scaling,
     * and about 47.5°, which is kept as is before 6 hours. When tan is 0, log10 gives negative
     * infinity, pow returns 0, and the angle is 0.
     */
    private double midheaven() {
        double radian = localHour * 0.26179938;
        double mc = Math.tan(radian);
        if (mc < 0.0) {
            mc = -mc;
        }

        mc = Math.log10(mc);
        mc = Math.pow(10, mc + 0.0374376);
        mc = Math.atan(mc);
        mc = toDegrees(mc);

        if (localHour >= 6.0 && localHour < 12.0) {
            mc = 180.0 - mc;
        }
        if (localHour >= 12.0 && localHour < 18.0) {
            mc = 180.0 + mc;
        }
        if (localHour >= 18.0 && localHour < 24.0) {
            mc = 360.0 - mc;
        }

        return mc;
    }

    /**
     * A single add or subtract of 360 handles inputs from -360 up to 720; anything further out
     * falls through to the floor-based remainder, so 800 becomes 80 and -400 becomes 320.
     */
    private double normalizeDegrees(double angle) {
        if (angle >= 360.0) {
            angle -= 360.0;
        } else if (angle < 0.0) {
            angle += 360.0;
        }
        if (angle >= 0.0 && angle < 360.0) {
            return angle;
        }
        double remainder = angle / 360.0;

        double floor = Math.floor(remainder);
        return angle - (floor * 360.0);
    }

    private boolean topocentricCusps() {
        double[] cuspIntValues = new double[13];
        double y, x, angle;

        for (int i = 1; i <= 12; i++) {
            double cuspAngle = toRadians((30.0 * i) + 60.0);

            y = Math.cos(siderealTime + cuspAngle);
            x = Math.sin(siderealTime + cuspAngle) * Math.cos(obliquity);

            angle = atan2Quadrant(y, x);
            cuspIntValues[i] = toDegrees(angle);
            cuspIntValues[i] = normalizeDegrees(cuspIntValues[i]);
        }
        System.arraycopy(cuspIntValues, 1, this.cusps, 0,12);
        return true;
    }

    private boolean alcabitiusCusps() {
        double[] intAlcabitiusCusps = new double[13];
        double f;

        intAlcabitiusCusps[1] = ascendant();
        intAlcabitiusCusps[10] = midheaven();

        f = (latitude / 180.0f) * Math.PI;
        if (f < 0.0f) {
            f = -f;
        }

        double fVal, angle, cusp, cusp2;

        fVal = Math.tan(f);
        fVal = fVal / 3.0f;
        angle = Math.atan(fVal);
        cusp = semiArcCusp(localHour - 4.0f, angle);
        intAlcabitiusCusps[11] = cusp;
        cusp = semiArcCusp(localHour + 4.0f, angle);
        intAlcabitiusCusps[3] = cusp;
        fVal = Math.tan(f) * 2.0f;
        cusp2 = Math.atan(fVal / 3.0f);
        cusp = semiArcCusp(localHour - 2.0f, cusp2);
        intAlcabitiusCusps[12] = cusp;
        cusp = semiArcCusp(localHour + 2.0f, cusp2);
        intAlcabitiusCusps[2] = cusp;

        // Opposite cusps
        intAlcabitiusCusps[4] = intAlcabitiusCusps[10] + 180.0f;
        intAlcabitiusCusps[5] = intAlcabitiusCusps[11] + 180.0f;
        intAlcabitiusCusps[6] = intAlcabitiusCusps[12] + 180.0f;
        intAlcabitiusCusps[7] = intAlcabitiusCusps[1] + 180.0f;
        intAlcabitiusCusps[8] = intAlcabitiusCusps[2] + 180.0f;
        intAlcabitiusCusps[9] = intAlcabitiusCusps[3] + 180.0f;

        // normalize
        for (int i = 1; i < 13; i++) {
            // The while loops bring a value into range whatever its size; an exact 360 is left as
            // it is, because the test is strictly greater.
            while (intAlcabitiusCusps[i] > 360.0f) {
                intAlcabitiusCusps[i] -= 360.0f;
            }
            while (intAlcabitiusCusps[i] < 0.0f) {
                intAlcabitiusCusps[i] += 360.0f;
            }

            this.cusps[i-1] = intAlcabitiusCusps[i];
        }

        return true;
    }
    private boolean trisectionCusps() {
        double[] values = new double[13];
        double ascendant, mc, step;

        ascendant = ascendant();
        mc = midheaven();

        double diff = ascendant - mc;

        if(diff < 0) {
            diff +=360;
        }

        step = diff / 3;


        for(int i=1; i<=2; i++){
            values[i+4] = normalizeDegrees(mc + 180 + (step * i));
        }


        diff = normalizeDegrees(mc+180)- ascendant;
        if(diff < 0) {
            diff +=360;
        }
        step = diff / 3;

        values[1] = ascendant;

        for(int i=1; i<=3; i++){
            values[1+i] = normalizeDegrees(values[1] + (step * i));
        }

        // Runs only after slots 1 to 6 are all filled, since each later house mirrors one of them.
        for(int i=1; i<=6; i++){
            values[6+i] = normalizeDegrees(values[i] + 180);
        }
        System.arraycopy(values, 1, this.cusps, 0,12);

        return true;
    }

    private double toDegrees(double radians) {
        return (radians * 180.0d) / Math.PI;
    }

    private boolean campanusCusps() {
        double[] cuspValues = new double[13];

        double y, x, angle;

        for (int i = 1; i <= 12; i++) {
            double houseAngle = toRadians((30.0 * i) + 60.0);

            y = Math.cos(siderealTime + houseAngle) * Math.cos(obliquity)
                    - Math.sin(houseAngle) * Math.tan(latitudeRad) * Math.sin(obliquity);
            x = Math.sin(siderealTime + houseAngle);

            angle = atan2Quadrant(y, x);
            cuspValues[i] = toDegrees(angle);
            cuspValues[i] = normalizeDegrees(cuspValues[i]);
        }

        System.arraycopy(cuspValues, 1, this.cusps, 0,12);

        return true;
    }

    /**
     * Entry point that fills cusps. Any houseSystem outside 0 to 7 is treated as 0 (Alcabitius);
     * the sideral argument becomes localHour, and the returned flag is the selected method's
     * result.
     */
    public boolean calculate(int day, int month, int year, int hour, int minute, double latitude, double longitude, double timeZoneOffset, double dst, int houseSystem, double sideral) {

        this.latitude = latitude;
        this.localHour = sideral;
        this.cusps = new double[12];

        // The offset and the daylight-saving value are added to the hour in the same units, and
        // the sum also feeds the sidereal angle below.
        double localTime = hour + timeZoneOffset + dst;
        double jd = julianDay(day, month, year);
        double time = minute / 60.0 + localTime;
        time /= 24;
        time += jd;
        // Julian centuries from the 1900 epoch
        time = time  - 2415020.5;
        time = time / 36525;

        // Obliquity falls linearly with time in centuries and is kept in radians for the
        // trigonometry.
        obliquity = 23.452294 - (0.0130125 * time);
        obliquity = toRadians (obliquity);
        latitudeRad = this.latitude * Math.PI / 180;

        // Sidereal time is built in hours as a quadratic in centuries plus the local time. It is
        // converted to degrees at 15 per hour, reduced by the longitude, normalized, and stored in
        // radians.
        double siderealTime = 6.6460656 + (2400.0513 * time) + (2.58E-5 * time * time);
        siderealTime = siderealTime + localTime;
        siderealTime = siderealTime * 15;
        siderealTime = siderealTime - longitude;
        siderealTime = normalizeDegrees(siderealTime);
        this.siderealTime = toRadians(siderealTime);

        boolean result;

        // House system selection
        switch (houseSystem < 0 || houseSystem > 7 ? 0 : houseSystem) {
            case 0:
                result = alcabitiusCusps();
                break;
            case 1:
                result = placidusCusps();
                break;
            case 2:
                result = campanusCusps();
                break;
            case 3:
                result = regiomontanusCusps();
                break;
            case 4:
                result = trisectionCusps();
                break;
            case 5:
                result = topocentricCusps();
                break;
            case 6:
                result = morinusCusps();
                break;
            case 7:
                result = equalCusps();
                break;
            default:
                result = false;
        }

        return result;

    }

}
