package online.dalvalor.miroir3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.report.ChartBuilder;
import app.report.ChartData;

public class ChartDescriberTest {
    @Test
    public void keysAndTablesComeFromTheChart() {
        ChartBuilder builder = new ChartBuilder();
        builder.computeHouses = true;
        builder.computeAspects = true;
        // Paris, as its coordinates and the places set below show; the other arguments are passed
        // as the test needs them.
        builder.compute(1, 1, 2000, 13, 0, 2.3522, 48.8566, 1, 0, 0);
        ChartData chart = builder.data;
        chart.firstName = "Alice";
        chart.gender = "F";
        chart.birthPlace = "Paris";
        chart.country = "France";

        ChartDescriber describer = new ChartDescriber();
        assertEquals(0, describer.computeAllKeys(chart));
        for (int i = 0; i <= 7; i++) {
            // Each section key ends with the gender set above, so the gender must be set before
            // computeAllKeys runs.
            assertTrue("section " + i, describer.sections[i][0].endsWith(".F"));
        }
        assertEquals("SO10.F", describer.sections[1][0]);            // Sun in Capricorn
        assertEquals("HEMI2.F", describer.sections[0][1]);           // 8 planets in Libra-Pisces, 7 in Capricorn-Gemini
        assertTrue(describer.ruledCount >= 1 && describer.ruledCount <= 4);

        String[] elements = describer.formatPercentages().split("\\|");
        // Eleven "|"-separated fields, each an integer, a colon and a number with two decimals.
        assertEquals(11, elements.length);
        assertTrue(elements[0].matches("\\d+:\\d+\\.\\d\\d"));
        String[] profile = describer.formatRatios(0).split("=");
        // Two profiles joined by "=", each of 17 colon-separated values.
        assertEquals(17, profile[0].split(":").length);
        assertEquals(17, profile[1].split(":").length);

        String report = describer.buildHtmlReport(chart);
        assertTrue(report.startsWith("<h4>Alice née le 01/01/2000 à 13H00' à Paris (France)</h4>"));
        assertEquals("January 21<sup style='font-size:80%'>st</sup>, 2000", describer.formatDate(21, 1, 2000));
        // Teen days take "th": 12 gives "12th", not "12nd", while 21 gives "21st".
        assertEquals("January 12<sup style='font-size:80%'>th</sup>, 2000", describer.formatDate(12, 1, 2000));

        builder.compute(20, 3, 1931, 13, 0, 2.3522, 48.8566, 1, 0, 0);    // Sun at 358.9°, Mercury at 3.3°: ahead of it
        chart = builder.data;
        chart.gender = "H";
        // A new describer for the second chart, whose gender is "H".
        describer = new ChartDescriber();
        describer.computeAllKeys(chart);
        assertTrue(describer.buildHtmlReport(chart).contains("Phase de Mercure : &eacute;pim&eacute;th&eacute;e directe (&eacute;toile du soir)"));
    }
}
