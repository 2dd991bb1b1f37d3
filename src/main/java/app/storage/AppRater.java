/*
 * Counts app launches in the "apprater" preferences file and shows a rating dialog once the app
 * has been opened at least 10 times and at least 7 days have passed since the stored first-launch
 * time. The editor opened in rateAppIfDue is passed into showRatingDialog and its button handlers,
 * so every step writes through the same editor. The buttons open the store listing, restart the
 * 7-day wait, or set a flag that ends all later checks.
 */
package app.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import online.dalvalor.miroir3.R;

public class  AppRater {

    public static void rateAppIfDue(final Activity ma) {


        final SharedPreferences prefs = ma.getSharedPreferences("apprater", 0);
        if(prefs.getBoolean("dontshowagain", false)){ return; }

        long launch_count;

        // This one editor holds the new count and first-launch time, and the dialog buttons reuse
        // it after it has already been applied below.
        SharedPreferences.Editor editor = prefs.edit();


        // ajoute 1 au compteur d'ouverture d'application
        launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);


        // vérifie l'enregistrement de la date de la permiere ouverture de l'appli
        long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch was recorded, so the current time is saved once and kept
        // until the dialog postpones it.
        if(date_firstlaunch == 0){
            date_firstlaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstlaunch);
        }

        if(launch_count >= 10){
            // 7*24*60*60*1000 is 604,800,000 ms and fits in an int; for example, a 10th launch 3
            // days after the first shows nothing, and the count keeps rising, so any launch after
            // day 7 shows the dialog.
            if(System.currentTimeMillis() >= date_firstlaunch + (7 * 24 * 60 * 60 * 1000)){  // à partir du 10eme lancement et au moins 7 jours après la first launch
                showRatingDialog(ma, editor);
            }
        }

        // AlertDialog.show() returns at once, so this apply runs before any button is tapped; the
        // count is saved whether or not the dialog appeared.
        editor.apply();
    }

    private static void dismissDialog(AlertDialog alertDialog, View v){
        alertDialog.dismiss();
    }

    private static void openMarketAndDismiss(Activity ma, AlertDialog alertDialog, View v){
        //Open the Intent to Market App
        ma.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ "online.dalvalor.miroir3")));

        //fermeture AlertDialog
        alertDialog.dismiss();
    }

    /**
     * Only the first-launch time is reset; launch_count is already at least 10, so the dialog
     * returns on the first launch a week later.
     */
    private static void postponeRating(SharedPreferences.Editor editor, AlertDialog alertDialog, View v){
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.apply();
        //fermeture AlertDialog
        alertDialog.dismiss();
    }

    /**
     * Once this flag is stored, rateAppIfDue returns before touching the counter or the date.
     */
    private static void neverShowAgain(SharedPreferences.Editor editor, AlertDialog alertDialog, View v){
        if(editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.apply();
        }
        //fermeture AlertDialog
        alertDialog.dismiss();
    }

    public static void showRatingDialog(final Activity ma, final SharedPreferences.Editor editor){

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ma, R.style.CustomDialogTheme);
        View myView = ma.getLayoutInflater().inflate(R.layout.apprater, null);
        alertBuilder.setView(myView);
        final AlertDialog alertDialog = alertBuilder.create();

        // le second listener remplace le premier
        Button ok_button = myView.findViewById(R.id.bt_rater1);
        ok_button.setOnClickListener(v -> dismissDialog(alertDialog, v));
        ok_button.setOnClickListener(v -> openMarketAndDismiss(ma, alertDialog, v));

        Button later_button = myView.findViewById(R.id.bt_rater2);
        later_button.setOnClickListener(v -> postponeRating(editor,  alertDialog, v));

        Button never_button = myView.findViewById(R.id.bt_rater3);
        never_button.setOnClickListener(v -> neverShowAgain(editor, alertDialog, v));

        alertDialog.show();

    }

}
