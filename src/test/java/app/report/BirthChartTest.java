package app.report;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.Ephemeris;

@RunWith(RobolectricTestRunner.class)
public class BirthChartTest {
    /** Saves a native as the birth form does and returns its report. */
    private static String report(String firstName, String birthDate, String birthTime, double latitude, double longitude,
                                 double timeZone, String countryName, String birthPlace) {
        Context context = RuntimeEnvironment.getApplication();
        Ephemeris native_ = new Ephemeris();
        native_.lastName = "NAME1";
        native_.firstName = firstName;
        native_.gender = "F";
        native_.birthDate = birthDate;
        native_.birthTime = birthTime;
        native_.latitude = latitude;
        native_.longitude = longitude;
        // Hours east of UTC: 1 for Paris, -5 for New York.
        native_.timeZone = timeZone;
        native_.countryName = countryName;
        native_.birthPlace = birthPlace;
        return new BirthChart(context.getResources().getDisplayMetrics(), context, native_.insert(context)).report;
    }

    @Test
    public void reportListsPositionsHousesCyclesAndAspectsOfTheSavedNative() {
        // 13:00 at UT+1 is 12:00 UT, the J2000.0 instant the ChartBuilder tests check.
        String report = report("Alice", "2000-01-01", "1300", 48.8566, 2.3522, 1, "France", "Paris");

        // The curly apostrophe after the time is part of the expected text.
        assertTrue(report.contains("Alice born on January 1, 2000</h2><h3>- 13:00’ in Paris (France)"));
        assertTrue(report.contains("Sun 10°22' Capricorn"));
        assertTrue(report.contains("Moon 13°19' Scorpio"));
        assertTrue(report.contains("House I at 26°"));
        // Matched word for word as the report produces it, "days(s)" included.
        assertTrue(report.contains("Lune : Last Quarter - 24 days(s) after the New Moon"));
        assertTrue(report.contains("Moon opposition Saturn"));

        // five hours behind UTC; the Sun at 358.9°, Mercury at 3.3°: ahead of it across 0°
        report = report("Bea", "1931-03-20", "0700", 40.7128, -74.006, -5, "United States", "New York");
        // The negative offset is printed with its sign.
        assertTrue(report.contains("Time zone: UTC-5<br/>"));
        assertTrue(report.contains("Mercury epimetheus direct (evening star)"));
    }
}
