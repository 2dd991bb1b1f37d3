package online.dalvalor.miroir3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void freshInstallOpensTheBirthForm() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(Coordonnees.class.getName(), form.getComponent().getClassName());
        // With no native saved, Main shows the splash and opens the birth form for a native of
        // type 1.
        assertEquals(1, form.getIntExtra("type_natif", 0));
        assertEquals("Coordinates", form.getStringExtra("title"));

        // A cancelled form leaves the technique button enabled, but clicking it starts nothing.
        shadowOf(main).receiveResult(form, Activity.RESULT_CANCELED, null);          // the form closed with no native saved
        assertTrue(main.findViewById(R.id.id_technique).isEnabled());
        main.findViewById(R.id.id_technique).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.id_achat);
        Intent shop = shadowOf(main).getNextStartedActivity();
        // The count is written before returnCode 20 is delivered, because the form is enabled only
        // once Main sees a stored purchase.
        main.getSharedPreferences("miroir3", 0).edit().putInt("achats", 2).commit();  // as Achats stores a paid purchase
        shadowOf(main).receiveResult(shop, Activity.RESULT_OK, new Intent().putExtra("returnCode", 20));
        assertTrue(main.findViewById(R.id.id_coordonnees).isEnabled());
    }

    @Test
    public void savedNativeIsReloadedWithItsTitleAndChapterReturnsMarkTheirButtons() {
        String keys = AppFlow.startWithNative(0).getSharedPreferences("miroir3", 0).getString("Chapitre3", "");
        Main main = Robolectric.buildActivity(Main.class).setup().get();   // the next start
        assertEquals(keys, main.getSharedPreferences("miroir3", 0).getString("Chapitre3", ""));   // stored alike by both
        assertNull(shadowOf(main).getNextStartedActivity());
        // Three lines: the first name, the date with an ordinal, and the 10:30 time that fillForm
        // enters.
        assertEquals("Alice born on\nJanuary 1st, 2000\n10:30", ((TextView) main.findViewById(R.id.id_main_title)).getText().toString());
        Button character = main.findViewById(R.id.id_caractere);
        assertTrue(character.isEnabled());
        assertFalse(main.findViewById(R.id.id_coordonnees).isEnabled());
        main.findViewById(R.id.id_coordonnees).performClick();                   // every study bought is used
        // A disabled button still takes clicks here: it shows the must_buy toast instead of
        // opening the form.
        assertEquals(main.getString(R.string.must_buy), ShadowToast.getTextOfLatestToast());

        Activity screen = AppFlow.open(main, R.id.id_caractere);
        screen.onBackPressed();
        // The screen's back-press result goes to Main as the answer to the request Main started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // A returned chapter's button takes the background3 text colour; the others keep the note
        // colour.
        assertEquals(ContextCompat.getColor(main, R.color.background3), character.getCurrentTextColor());
        assertNull(character.getBackgroundTintList());                          // its drawable shows untinted
        assertEquals(ContextCompat.getColor(main, R.color.note), ((Button) main.findViewById(R.id.id_psycho)).getCurrentTextColor());
    }

    @Test
    public void bottomNavigationShowsInfoAndContact() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.id_info);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.demo_version), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.id_bt_fermer).performClick();
        assertFalse(dialog.isShowing());

        // A fresh Main has started the birth form, so that intent is consumed first and the next
        // one is the contact chooser.
        shadowOf(main).getNextStartedActivity();                                 // the birth form
        navigation.setSelectedItemId(R.id.id_contact);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void failingChapterScreenLeadsToTheWarningScreen() {
        Main main = AppFlow.startWithNative(0);
        main.findViewById(R.id.id_diagnostic).performClick();
        Intent chapter = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(chapter, Activity.RESULT_OK, new Intent().putExtra("returnCode", 1000).putExtra("message", "no layout"));
        Intent warning = shadowOf(main).getNextStartedActivity();
        // A chapter result with returnCode 1000 makes Main open the warning screen and finish.
        assertTrue(main.isFinishing());
        Activity screen = Robolectric.buildActivity(Avertissement.class, warning).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.message_avertissement)).getText().toString().endsWith("Error: no layout"));
    }
}
