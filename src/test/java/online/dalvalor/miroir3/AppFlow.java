package online.dalvalor.miroir3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user does: Main started by the launcher, the screens it opens, their results. */
final class AppFlow {
    private AppFlow() {
    }

    /** Starts Main on a fresh install (with the studies bought, if any), fills the birth form it opens and hands the form's result back. */
    static Main startWithNative(int purchases) {
        // Written before Main is built so Main reads them on its first start. With 0 nothing is
        // stored, which is a fresh free install.
        if (purchases > 0) {
            RuntimeEnvironment.getApplication().getSharedPreferences("miroir3", 0).edit()
                    .putBoolean("initialisation", true).putInt("achats", purchases).commit();
        }
        // A launcher intent, as when Main is opened from the home screen.
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The first activity Main starts is the birth form.
        Intent form = shadowOf(main).getNextStartedActivity();
        Intent result = NativesTest.fillForm(Robolectric.buildActivity(Coordonnees.class, form).setup().get(),
                "Alice", "01/01/2000", "France", "75 Paris", "Paris");
        // The form's result goes back to Main as if the form had finished.
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, result);
        return main;
    }

    /** Starts the activity that a screen asked for last, with that screen's intent. */
    static Activity openStarted(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each started screen is opened
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's component, so any screen can be opened. An unknown
            // class becomes an IllegalStateException.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Activity open(Main main, int buttonId) {
        main.findViewById(buttonId).performClick();
        return openStarted(main);
    }

    static String html(Activity screen, int webViewId) {
        // The HTML the screen last handed to its WebView.
        return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }
}
