package online.dalvalor.miroir3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.data.Ephemeris;

@RunWith(RobolectricTestRunner.class)
public class NativesTest {
    static Coordonnees startForm() {
        // No native is saved yet; type 1 and the title match what Main sends on a fresh install.
        Intent intent = new Intent().putExtra("nb_natifs", 0).putExtra("type_natif", 1).putExtra("title", "Coordinates");
        return Robolectric.buildActivity(Coordonnees.class, intent).setup().get();
    }

    /**
     * Chooses a dropdown entry as a tap does, by calling its item-click listener directly. The
     * value must be one of the adapter's items. The new ListView only serves as the parent
     * argument.
     */
    static void pick(Activity activity, int fieldId, String value) {
        AutoCompleteTextView field = activity.findViewById(fieldId);
        ListView list = new ListView(activity);
        list.setAdapter(field.getAdapter());
        int position = 0;
        while (!value.equals(field.getAdapter().getItem(position))) position++;
        // The position is also passed as the row id.
        field.getOnItemClickListener().onItemClick(list, field, position, position);
    }

    /** Fills the form as a user does and confirms it twice; returns the result Coordonnees gives Main. */
    static Intent fillForm(Coordonnees form, String firstName, String date, String country, String state, String city) {
        fillBirth(form, firstName, date, 10, 30);
        return fillPlace(form, country, state, city);
    }

    static void fillBirth(Coordonnees form, String firstName, String date, int hour, int minute) {
        ((EditText) form.findViewById(R.id.prenom)).setText(firstName);
        ((RadioGroup) form.findViewById(R.id.Genre)).check(R.id.radio_feminin);
        ((EditText) form.findViewById(R.id.date)).setText(date);
        // Focusing the time field opens the time picker, so the latest dialog is that picker.
        form.findViewById(R.id.heure).requestFocus();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static Intent fillPlace(Coordonnees form, String country, String state, String city) {
        pick(form, R.id.pays, country);
        // France takes a department, other countries a state. A null state is for countries where
        // neither is picked, such as the United Kingdom.
        if (state != null) pick(form, country.equals("France") ? R.id.dept : R.id.etat, state);
        pick(form, R.id.ville, city);
        // Confirmation takes two clicks; only after the second is a result set.
        form.findViewById(R.id.button_ok).performClick();
        form.findViewById(R.id.button_ok).performClick();
        return shadowOf(form).getResultIntent();
    }

    @Test
    public void formSavesNativesWithTheirOffsetsAndReturnsThem() {
        Coordonnees form = startForm();
        Intent result = fillForm(form, "Alice", "07/14/1990", "France", "75 Paris", "Paris");
        assertEquals(1, result.getIntExtra("returnCode", 0));
        Ephemeris alice = Ephemeris.load(form, result.getLongExtra("id", 0), 1);
        assertEquals("Alice", alice.firstName);
        assertEquals("F", alice.gender);
        assertEquals(14, alice.day);
        assertEquals(10, alice.hour);
        assertEquals(48.8566, alice.latitude, 1e-4);
        assertEquals(1.0, alice.timeZone, 0);
        // July in Paris gives zone 1 and summer time 1. January in New York gives -5 and 0, and
        // London gives zone 0.
        assertEquals(1.0, alice.summerTime, 0);
        assertEquals("Europe/Paris", alice.placeCode);

        form = startForm();
        result = fillForm(form, "Bob", "01/20/1985", "United States", "New York", "New York");
        Ephemeris bob = Ephemeris.load(form, result.getLongExtra("id", 0), 1);
        assertEquals(-5.0, bob.timeZone, 0);
        assertEquals(0.0, bob.summerTime, 0);
        assertEquals(-74.006, bob.longitude, 1e-4);

        form = startForm();
        result = fillForm(form, "Carl", "03/02/1975", "United Kingdom", null, "London");
        assertEquals(0.0, Ephemeris.load(form, result.getLongExtra("id", 0), 1).timeZone, 0);
        // Each form saves into the same storage, so three natives are counted.
        assertEquals(3, Ephemeris.countNatives(form, 1));

        ActivityController<Coordonnees> turning = Robolectric.buildActivity(Coordonnees.class, form.getIntent()).setup();
        fillBirth(turning.get(), "Dana", "05/06/1980", 0, 45);
        // The time was entered before the recreation and must survive it.
        turning.recreate();                                       // the screen turns before the place is chosen
        result = fillPlace(turning.get(), "France", "75 Paris", "Paris");
        Ephemeris dana = Ephemeris.load(form, result.getLongExtra("id", 0), 1);
        // Stored as hour and minute with zeros, HHmm: 0 h 45 gives "0045".
        assertEquals("0045", dana.birthTime);
    }

    @Test
    public void formRefusesAnEmptyFirstNameAndOpensHelp() {
        Coordonnees form = startForm();
        Intent result = fillForm(form, "", "07/14/1990", "France", "75 Paris", "Paris");
        // An empty first name gives no result, shows the message below and saves nothing.
        assertNull(result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("First name is mandatory.", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(0, Ephemeris.countNatives(form, 1));

        form.findViewById(R.id.id_help).performClick();
        assertEquals(Help.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsNativesNewestFirstAndReturnsThePickedOne() {
        fillForm(startForm(), "Alice", "07/14/1990", "France", "75 Paris", "Paris");
        // Bob is saved after Alice, so he is listed first.
        long bob = fillForm(startForm(), "Bob", "01/20/1985", "United States", "New York", "New York").getLongExtra("id", 0);

        ListeNatifs list = Robolectric.buildActivity(ListeNatifs.class, new Intent().putExtra("title", "List of natives")).setup().get();
        ListView view = list.findViewById(R.id.listNatif);
        shadowOf(view).populateItems();
        TextView first = view.getChildAt(0).findViewById(R.id.noms);
        assertEquals("Bob", first.getText().toString());
        assertEquals("January 20, 1985 (10:30)", ((TextView) view.getChildAt(0).findViewById(R.id.dob)).getText().toString());
        assertEquals(2, view.getAdapter().getCount());

        shadowOf(view).performItemClick(0);
        Intent result = shadowOf(list).getResultIntent();
        // A pick returns code 2 with the native's id and closes the list.
        assertEquals(2, result.getIntExtra("returnCode", 0));
        assertEquals(bob, result.getLongExtra("id", 0));
        assertTrue(list.isFinishing());
    }
}
