package online.dalvalor.miroir3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The start command (README), not a test: launches Main under Robolectric as Android's launcher does,
 * with one native saved through the birth form, or another screen as Main starts it (-Dactivity=Name),
 * saves a picture of the screen as target/Name.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h1000dp")
public class Start {
    /**
     * Maps a screen name to the Main button that opens it. A name that is neither here nor handled
     * in start() gives a null id.
     */
    private static final Map<String, Integer> BUTTONS = new HashMap<>();

    static {
        BUTTONS.put("ListeNatifs", R.id.id_list_natif);
        BUTTONS.put("AfficheTexte", R.id.id_temperament);
        BUTTONS.put("Caractere", R.id.id_caractere);
        BUTTONS.put("Diagnostic", R.id.id_diagnostic);
        BUTTONS.put("Technique", R.id.id_technique);
        BUTTONS.put("ZoomCarte", R.id.id_carte);
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "Main");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // These two need no saved native: a fresh Main opens the form itself, and Help is reached
        // from the form.
        if (name.equals("Coordonnees") || name.equals("Help")) {
            Activity form = AppFlow.openStarted(Robolectric.buildActivity(Main.class, launcher).setup().get());
            if (name.equals("Help")) form.findViewById(R.id.id_help).performClick();
            show(name, name.equals("Help") ? AppFlow.openStarted(form) : form);
            return;
        }
        // Saves one native first, so the Main launched next starts with it.
        AppFlow.startWithNative(0);
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        Thread.sleep(1700);                                   // the splash
        shadowOf(Looper.getMainLooper()).idle();
        if (name.equals("Main")) {
            show(name, main);
        } else if (name.equals("Achats")) {
            ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.id_achat);
            show(name, AppFlow.openStarted(main));
        } else if (name.equals("Imprimer")) {
            // Print all needs a stored purchase; without one, no picture is made.
            if (main.getSharedPreferences("miroir3", 0).getInt("achats", 0) == 0) {
                System.out.println("Print all is disabled: nothing is bought.");
                return;
            }
            shadowOf(main).clickMenuItem(R.id.tout_imprimer);
            show(name, AppFlow.openStarted(main));
        } else if (name.equals("Avertissement")) {
            main.findViewById(R.id.id_diagnostic).performClick();
            // A chapter result with returnCode 1000 opens the warning screen, as in MainTest.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("returnCode", 1000).putExtra("message", "a chapter screen failed"));
            show(name, AppFlow.openStarted(main));
        } else if (!main.findViewById(BUTTONS.get(name)).isEnabled()) {
            System.out.println(((TextView) main.findViewById(BUTTONS.get(name))).getText() + " is disabled for one native.");
        } else if (name.equals("ZoomCarte")) {
            show("ZoomCarte-1", AppFlow.open(main, R.id.id_carte));
            // The second picture is of the American wheel, chosen from the menu.
            shadowOf(main).clickMenuItem(R.id.carte_americaine);
            show("ZoomCarte-2", AppFlow.open(main, R.id.id_carte));
        } else {
            show(name, AppFlow.open(main, BUTTONS.get(name)));
        }
    }

    private static void show(String name, Activity screen) throws Exception {
        // Runs pending main-looper work before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (target/" + name + ".png): " + screen.getTitle());
        print(view);
    }

    private static void print(View view) {
        // Hidden views and everything under them are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            // Drops style blocks, turns closing tags into newlines and other tags into spaces,
            // then collapses runs of spaces. "<p>A<b>B</b></p>" prints " A B " and a newline.
            // Entities are left as they are.
            System.out.println(html.replaceAll("(?s)<style.*?</style>", "").replaceAll("<br/>|</p>|</h\\d>|</li>|</tr>", "\n").replaceAll("<[^>]*>", " ").replaceAll("[ \\t]+", " "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
