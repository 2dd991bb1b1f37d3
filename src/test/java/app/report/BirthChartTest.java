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
    @Test
    public void reportListsPositionsHousesCyclesAndAspectsOfTheSavedNative() {
        Context context = RuntimeEnvironment.getApplication();
        Ephemeris native_ = new Ephemeris();
        native_.lastName = "NAME1";
        native_.firstName = "Alice";
        native_.gender = "F";
        native_.birthDate = "2000-01-01";
        native_.birthTime = "1300";
        native_.latitude = 48.8566;
        native_.longitude = 2.3522;
        native_.timeZone = 1;
        native_.countryName = "France";
        native_.birthPlace = "Paris";
        long id = native_.insert(context);

        String report = new BirthChart(context.getResources().getDisplayMetrics(), context, id).report;

        assertTrue(report.contains("Alice born on January 1, 2000</h2><h3>- 13:00’ in Paris (France)"));
        assertTrue(report.contains("Sun 10°22' Capricorn"));
        assertTrue(report.contains("Moon 13°19' Scorpio"));
        assertTrue(report.contains("House I at 26°"));
        assertTrue(report.contains("Lune : Last Quarter - 24 days(s) after the New Moon"));
        assertTrue(report.contains("Moon opposition Saturn"));
    }
}
