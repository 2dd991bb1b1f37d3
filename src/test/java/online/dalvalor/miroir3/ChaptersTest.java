package online.dalvalor.miroir3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.ChapterStore;

@RunWith(RobolectricTestRunner.class)
public class ChaptersTest {
    @Test
    public void eachChapterScreenShowsTheTextsOfTheNativesKeys() {
        // One study bought, so the chapters are shown whole.
        Main main = AppFlow.startWithNative(1);

        String temperament = AppFlow.html(AppFlow.open(main, R.id.id_temperament), R.id.web_texte);
        assertTrue(temperament.contains("TABLE OF ASTROLOGICAL ELEMENTS"));
        // No raw key codes may be left in the text.
        assertFalse(temperament.contains("N01"));
        assertTrue(temperament.contains("The balance of the elements in the chart of Alice."));

        String profile = AppFlow.html(AppFlow.open(main, R.id.id_profil), R.id.web_texte);
        assertTrue(profile.contains("<svg"));
        assertTrue(profile.contains("Trait 17: Alice"));
        // No $$ placeholders may be left unreplaced.
        assertFalse(profile.contains("$$"));

        Activity character = AppFlow.open(main, R.id.id_caractere);
        String text = AppFlow.html(character, R.id.web_texte);
        assertTrue(text.contains("The Sun in Capricorn."));
        assertFalse(text.contains("null"));        // keys the store does not hold are skipped
        character.onBackPressed();
        Intent back = shadowOf(character).getResultIntent();
        // Back from the character screen sends return code 3 and choice 2 to Main.
        assertEquals(3, back.getIntExtra("returnCode", 0));
        assertEquals(2, back.getIntExtra("last_choice", 0));

        String diagnostic = AppFlow.html(AppFlow.open(main, R.id.id_diagnostic), R.id.web_texte);
        assertTrue(diagnostic.contains("A message to Alice: this diagnostic describes her main drives."));
        assertTrue(diagnostic.contains("<table cellspacing='3'"));
        assertTrue(diagnostic.contains("Motivation of Capricorn."));

        Activity technique = AppFlow.open(main, R.id.id_technique);
        // The technical part writes the date in French day/month/year form and the time as 10H30'.
        assertTrue(AppFlow.html(technique, R.id.web_texte).contains("<h4>Alice née le 01/01/2000 à 10H30' à Paris (France)</h4>"));
        technique.onBackPressed();
        // Leaving the technical screen reports choice 9.
        assertEquals(9, shadowOf(technique).getResultIntent().getIntExtra("last_choice", 0));

        // A key the store does not hold gives null.
        assertNull(new ChapterStore(main.getApplication()).getChapterText("PRO10.F", "F", "Alice"));
    }

    @Test
    public void freeVersionStopsAtTheInfoText() {
        // No study bought: the free version.
        Main main = AppFlow.startWithNative(0);
        String psychology = AppFlow.html(AppFlow.open(main, R.id.id_psycho), R.id.web_texte);
        assertTrue(psychology.contains("This is the free version.<br/>Buy a study to read the whole chapter."));
        assertFalse(psychology.contains("The Moon in"));   // the whole chapter holds the Moon's sign
    }

    @Test
    public void printedReportHoldsTheEightChaptersAndTheTechnicalPart() {
        Main main = AppFlow.startWithNative(1);
        shadowOf(main).clickMenuItem(R.id.tout_imprimer);
        Activity print = AppFlow.openStarted(main);
        String report = AppFlow.html(print, R.id.id_web);
        for (String chapter : main.getResources().getStringArray(R.array.chapitre)) {
            // These four entries of the chapter list have no printed chapter.
            if (!chapter.equals("Coordinates") && !chapter.equals("List of natives") && !chapter.equals("Technique") && !chapter.equals("Chart")) {
                assertTrue(chapter, report.contains("<h1 class='finpage'>" + chapter + "</h1>"));
            }
        }
        assertTrue(report.contains("Alice born on January 1, 2000"));
        // The cover writes the day as an ordinal, 1st.
        assertTrue(report.contains("text-align:center;'>Alice born on January 1st, 2000</h2>"));   // the cover
        assertTrue(report.contains("<h3>Planetes positions</h3>"));
        // A split gives one more piece than there are matches, so this checks the domain text
        // appears exactly once.
        assertEquals(1, report.split("Realisation: domain 1 of Alice's chart.").length - 1);
        print.findViewById(R.id.id_print).performClick();
    }
}
