package app.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import online.dalvalor.miroir3.R;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * Milliseconds per day, held as a long so the date arithmetic stays in long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void promptIsDueFromTheTenthStartSevenDaysAfterTheFirstAndNeverStopsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);

        // Each call counts one start, so 8 stored makes this the 9th. 8 days have passed, but 10
        // starts are needed.
        prefs.edit().putLong("launch_count", 8).putLong("date_firstlaunch", System.currentTimeMillis() - 8 * DAY).commit();
        AppRater.rateAppIfDue(activity);                      // 9th start
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only the first-launch date is moved back; the count left by the previous call stands.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 6 * DAY).commit();
        AppRater.rateAppIfDue(activity);                      // 10th start, only 6 days
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 8 * DAY).commit();
        AppRater.rateAppIfDue(activity);                      // 11th start, 8 days
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // The third button closes the dialog and stores dontshowagain.
        dialog.findViewById(R.id.bt_rater3).performClick();   // never
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        // Clears the last dialog so that the null below proves none was shown again.
        ShadowAlertDialog.reset();
        AppRater.rateAppIfDue(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
