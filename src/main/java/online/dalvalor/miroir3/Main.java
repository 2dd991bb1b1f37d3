/*
 * Runs the main menu activity. It shows a splash for 1.6 seconds, reloads the last chosen native
 * from shared preferences, computes its chart with ChartBuilder and ChartDescriber, and stores the
 * chapter texts in preferences for the chapter screens to read. The twelve buttons in buttonIds
 * launch other activities through resultLauncher. Its callback dispatches on a "returnCode" extra
 * to load a native, mark a chapter as read, refresh after a purchase or finish. The purchase count
 * "achats" lives in preferences and can be raised by the billing history query; it gates the print
 * item, the new-native button and the free banner.
 */
package online.dalvalor.miroir3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.data.Ephemeris;
import app.report.ChartBuilder;
import app.storage.AppRater;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Main extends AppCompatActivity {
  /**
   * 1 when the screen is narrower than 800 dp, else 0; small screens are forced to mapType 1 and
   * lose the map menu choices.
   */
  private int smallScreen;
  /**
   * Count of bought studies, mirrored from preference "achats" and compared against nbNatives to
   * decide whether another native may be entered.
   */
  private int purchases;
  /**
   * One flag per chapter, set to 1 on return code 3; updateButtons reads index n-2 for button n,
   * so only indices 0 to 9 change any style.
   */
  private int[] chapterDone;
  private int nbNatives;
  /**
   * Set to the clicked view id in onChapterClick, but on return code 3 replaced by the
   * "last_choice" extra, which is used as a 1-based chapter index.
   */
  private int lastChoice;
  /**
   * Either 1 or 2, toggled by the two map menu items, persisted as "type_carte" and passed to
   * ZoomCarte.
   */
  private int mapType;
  /**
   * Id of the native shown, persisted as "user_id"; 0 means none has been chosen yet.
   */
  private long userId;

  private SharedPreferences prefs;
  /**
   * A single editor shared by every write in this class; apply and commit both flush whatever it
   * holds pending.
   */
  private SharedPreferences.Editor prefsEditor;
  /**
   * Saved in the instance state so that a recreated activity skips the splash.
   */
  private boolean splashShown;

  private Context appContext;
  private ChartBuilder chart;

  private BillingClient billingClient;
  private Menu optionsMenu;

  private Ephemeris currentNative;
  private AlertDialog infoDialog;

  private String[] chapterNames;
  /**
   * Type passed to Ephemeris.load: 1 at startup, later taken from the "type_natif" result extra.
   */
  private int nativeType;

  /**
   * Ordered like the chapitre string array, so button n is labelled chapterNames[n]; index 0
   * enters a new native and index 1 opens the native list.
   */
  private final int[] buttonIds = {R.id.id_coordonnees    //BouCoord
                                  , R.id.id_list_natif    //BouList
                                  , R.id.id_temperament   //BouTemp
                                  , R.id.id_caractere     //BouCara
                                  , R.id.id_psycho        //BouPsych
                                  , R.id.id_diagnostic    //BouDiagn
                                  , R.id.id_realisation   //BouReal
                                  , R.id.id_synthese      //BouSynt
                                  , R.id.id_dominantes    //BouDomin
                                  , R.id.id_profil        //BouProf
                                  , R.id.id_technique     //BouTech
                                  , R.id.id_carte};

  // MAIN ENTRY POINT /////////////////////////////////////
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load variables
    prefs = getSharedPreferences("miroir3", MODE_PRIVATE);
    prefsEditor = prefs.edit();                                  // Prepare write access to shared datas

    // Read before billing starts, so the history callback compares the store's history against
    // this stored count.
    purchases = prefs.getInt("achats", 0);
    startBilling();

    Resources apprsc = getApplicationContext().getResources();
    DisplayMetrics metrics = apprsc.getDisplayMetrics();
    // Width in dp is pixels divided by density, e.g. 1080 px at density 2.625 gives 411, which is
    // below 800 and makes smallScreen 1.
    int largeur =  (int)( (metrics.widthPixels) / metrics.density);

    setContentView(R.layout.main);

    splashShown = false;
    // On recreation the saved flag decides whether the splash is shown again.
    if( savedInstanceState != null ) {
      if( savedInstanceState.containsKey("splash") ) {
        splashShown = savedInstanceState.getBoolean("splash", false);
      }
    }

    if( !splashShown ) {
      // Show the splash screen for a short time, then the main menu
      final View contentView = findViewById(R.id.mainmenu);
      contentView.setVisibility(View.GONE);

      final View spimg = findViewById(R.id.splash);
      spimg.setVisibility(View.VISIBLE);
      spimg.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.background));

      // The thread waits 1600 ms on its own monitor and then swaps the views on the UI thread;
      // wait must run inside synchronized or it throws IllegalMonitorStateException.
      final Thread t = new Thread() {
        @Override public void run() {
          try {
            synchronized (this) {
              this.wait(1600);

              runOnUiThread(new Runnable() {
                @Override public void run() {
                  spimg.setVisibility(View.GONE);
                  contentView.setVisibility(View.VISIBLE);
                }
              });
            }
          } catch( InterruptedException e ) {
            e.printStackTrace();
          }
        }
      };
      t.start();

      // Set at once rather than after the delay, so a rotation during the splash does not replay
      // it.
      splashShown = true;
    } else {
      findViewById(R.id.splash).setVisibility(View.GONE);
      findViewById(R.id.mainmenu).setVisibility(View.VISIBLE);
    }

    if( largeur >= 800 ) smallScreen = 0;
    else smallScreen = 1;

    BottomNavigationView navView = findViewById(R.id.navigation);
    navView.setOnItemSelectedListener(this::onNavigationItem);

    // Number of stored natives of type 1; it drives button enabling, the routing below and the
    // info dialog text.
    nbNatives = Ephemeris.countNatives(this, 1);

    Calendar calendar = Calendar.getInstance();

    // On first launch the install date is stored as day/month/year, e.g. "5/3/2021" style without
    // padding, and achats is reset to 0; later launches just reread the count.
    if( prefs.getBoolean("initialisation", false) ) {
      purchases = prefs.getInt("achats", 0);
    } else {
      prefsEditor.putBoolean("initialisation", true);

      String inscription = String.format(Locale.ENGLISH, "%d/%d/%d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR) );
      prefsEditor.putString("inscription", inscription);
      prefsEditor.putInt("achats", 0);
      prefsEditor.apply();
      prefsEditor.commit();

      purchases = 0;
    }

    // Init variables
    appContext = getApplication();

    chart = null;
    userId = 0;
    chapterDone = new int[12];

    for( int n = 0; n < 12; n++ ) chapterDone[n] = 0;

    chapterNames = getResources().getStringArray(R.array.chapitre);

    bindButtons();

    // Change style according to purchases done
    if( purchases > 0 ) findViewById(R.id.id_free).setVisibility(View.GONE);

    // Load latest native
    if( smallScreen == 1 ) {
      mapType = 1;
    } else {
      mapType = prefs.getInt("type_carte", 1);
    }

    userId = prefs.getLong("user_id", 0 );
    // With a saved id the native is reloaded and its chart texts are recomputed and cached;
    // without one the user is sent to ListeNatifs when purchases and natives exist, otherwise to
    // Coordonnees to enter a native.
    if( userId > 0 ) {
      nativeType = 1;
      currentNative = Ephemeris.load(this, userId, nativeType);

      if( currentNative != null ) {
        // A missing gender defaults to "H" before it is copied into the chart data.
        if( currentNative.gender == null ) currentNative.gender = "H";
        chart = new ChartBuilder();
        chart.computePlanets = true;
        chart.computeHouses = true;
        chart.computeAspects = true;

        chart.compute(currentNative.day, currentNative.month, currentNative.year,
            currentNative.hour, currentNative.minute, currentNative.longitude, currentNative.latitude, currentNative.timeZone, currentNative.summerTime, 0);

        final ChartDescriber describer = new ChartDescriber();
        chart.data.firstName = currentNative.firstName;
        chart.data.gender = currentNative.gender;
        chart.data.birthPlace = currentNative.birthPlace;
        chart.data.country = currentNative.countryName;
        describer.computeAllKeys(chart.data);

        // Sections 0 to 7 are stored as Chapitre1 to Chapitre8 after null and empty entries are
        // dropped, then joined with ':', e.g. {"a","","b"} becomes "a:b".
        for( int i = 0; i <= 7; i++) {
          String name = String.format(Locale.ENGLISH, "Chapitre%d", i+1);

          // The stream filter and removeEmptyEntries give the same result; streams are used only
          // when the SDK is above 24.
          if( Build.VERSION.SDK_INT > 24) describer.sections[i] = Arrays.stream(describer.sections[i]).filter(a -> (a != null && a.length() > 0)).toArray(String[]::new);
          else describer.sections[i] = removeEmptyEntries(describer.sections[i], describer.sections[i].length);
          String ctext = TextUtils.join(":", describer.sections[i]);
          prefsEditor.putString(name, ctext);

          // With chapter 4 (i == 3) the describer's ruledCount is also saved as max_parag_diag.
          if( i == 3 ) prefsEditor.putInt("max_parag_diag", describer.ruledCount);
        }
        prefsEditor.apply();

        String ctext = describer.formatPercentages();
        prefsEditor.putString("TabElement", ctext);

        ctext = describer.formatRatios(0);
        prefsEditor.putString("TabProfil", ctext);

        ctext = describer.buildHtmlReport(chart.data);
        prefsEditor.putString("Technique", ctext);
        prefsEditor.apply();
        prefsEditor.commit();

        updateButtons(true);
        String format = describer.formatDate(
            currentNative.day,
            currentNative.month,
            currentNative.year);
        // HTML title with name, formatted date and zero-padded time, e.g. hour 9 and minute 5 give
        // 09:05.
        String text = String.format(Locale.ENGLISH, "%s born on<br/>%s<br/>%02d:%02d",
            currentNative.firstName,
            format,
            currentNative.hour,
            currentNative.minute);
        ((TextView) findViewById(R.id.id_main_title)).setText(fromHtml(text));
      } else {
        // The saved id no longer loads, so routing falls back to the same choice as when no id
        // exists.
        Intent intent;
        if( purchases > 0 && nbNatives > 0 ) {
          intent = new Intent(this, ListeNatifs.class);
        } else {
          intent = new Intent(this, Coordonnees.class).putExtra("nb_natifs", nbNatives).putExtra("type_natif", 1);
        }
        intent.putExtra("title", chapterNames[0]);
        resultLauncher.launch(intent);
      }
    } else {
      Intent intent;
      if( purchases > 0 && nbNatives > 0 ) {
        intent = new Intent(this, ListeNatifs.class);
      } else {
        intent = new Intent(this, Coordonnees.class);
        intent.putExtra("nb_natifs", nbNatives);
        intent.putExtra("type_natif", 1);
      }
      intent.putExtra("title", chapterNames[0]);
      resultLauncher.launch(intent);
    }
  }

  // SELECTION OPTION MENU
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Kept for the result callback and onOptionsItemSelected, which change items outside the menu
    // callbacks.
    optionsMenu = menu;

    getMenuInflater().inflate(R.menu.main, menu);

    // On small screens the extra menu is hidden and both map choices are disabled, pinning mapType
    // to 1.
    if( smallScreen == 1 ) {
      MenuItem more = menu.findItem(R.id.action_more);
      more.setVisible(false);

      menu.findItem(R.id.carte_europeenne).setEnabled(false);
      menu.findItem(R.id.carte_americaine).setEnabled(false);
      mapType = 1;
    }

    return true;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // The checked map item is re-derived from mapType each time the menu is prepared.
    if( smallScreen == 0 ) {
      int item = (mapType == 1 ? R.id.carte_europeenne : R.id.carte_americaine);
      menu.findItem( item ).setChecked(true);
    }

    // Printing stays disabled with a grey icon until a purchase; return code 20 re-enables it.
    if( purchases == 0 ) {
      menu.findItem(R.id.tout_imprimer).setEnabled(false);
      menu.findItem(R.id.tout_imprimer).setIcon(R.mipmap.ic_print_grey_18dp);
    }

    return true;
  }

  // SELECTED OPTION MENU ////////////////////////////////////////////////////////////
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int userSelected = item.getItemId();

    // Printing starts only for a loaded native with a first name and a birth date; returning false
    // leaves the event unhandled.
    if( userSelected == R.id.tout_imprimer ) {
      if( currentNative != null && currentNative.firstName != null && currentNative.birthDate != null ) {
        Intent ti = new Intent(this, Imprimer.class);
        ti.putExtra("title", "Printing");
        ti.putExtra("prenom", currentNative.firstName);
        ti.putExtra("sexe", currentNative.gender);
        ti.putExtra("date_naissance", currentNative.birthDate);
        // String.format turns the Spanned into its plain text, so the superscript tags vanish,
        // e.g. "Ann born on March 3rd, 1990".
        ti.putExtra("perso", String.format("%s born on %s", currentNative.firstName, fromHtml(formatBirthDate(currentNative.day, currentNative.month, currentNative.year))));
        ti.putExtra("id", currentNative.id);
        resultLauncher.launch(ti);
        return true;
      }
      return false;
    }

    // Becomes true only when mapType actually changes, so the preference is written only then.
    boolean choix = false;

    // The two items act as a pair: tapping the checked European item switches to 2, tapping it
    // unchecked switches back to 1, and the American item mirrors this.
    if( userSelected == R.id.carte_europeenne ) {
      boolean opt = item.isChecked();
      if( opt ) {
        item.setChecked(false);
        if( mapType == 1 ) {
          mapType = 2;
          choix = true;
        }
      } else {
        item.setChecked(true);
        if( mapType == 2 ) {
          mapType = 1;
          choix = true;
        }
      }
    } else if( userSelected == R.id.carte_americaine ) {
      boolean opt = item.isChecked();
      if( opt ) {
        item.setChecked(false);
        if( mapType == 2 ) {
          mapType = 1;
          choix = true;
        }
      } else {
        item.setChecked(true);
        if( mapType == 1 ) {
          mapType = 2;
          choix = true;
        }
      }
    }
    // Both check marks are reset from mapType so the pair never shows both or neither checked.
    MenuItem europeanItem = optionsMenu.findItem(R.id.carte_europeenne);
    MenuItem americanItem = optionsMenu.findItem(R.id.carte_americaine);

    if( mapType == 2 ) {
      europeanItem.setChecked(false);
      americanItem.setChecked(true);
    } else {
      europeanItem.setChecked(true);
      americanItem.setChecked(false);
    }

    if( choix ) {
      prefsEditor.putInt("type_carte", mapType);
      prefsEditor.commit();
    }

    return true;
  }

  /**
   * Restores the id, the splash flag and the chapter flags; "deja" holds colon-separated flags,
   * and only the first 11 are parsed, matching the 11 that onSaveInstanceState writes.
   */
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    if( savedInstanceState.containsKey("user_id") ) userId = savedInstanceState.getLong("user_id");
    if( savedInstanceState.containsKey("splash") ) splashShown = savedInstanceState.getBoolean("splash");

    if( savedInstanceState.containsKey("deja") ) {
      String [] token = savedInstanceState.getString("deja").split(":");
      for( int n = 0; n < 11; n++ ) {
        chapterDone[n] = Integer.parseInt(token[n], 10);
      }

      updateButtons(true);
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Every button is hidden, relabelled from chapterNames and shown again on each resume.
    for( int n = 0; n < 12; n++ ) {
      Button button = findViewById(buttonIds[n]);
      button.setVisibility(View.GONE);
      button.setText(chapterNames[n]);
      button.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    // Writes chapterDone[0] to [10], each followed by ':', e.g. "1:0:0:...:0:"; split drops the
    // trailing empty field when it is read back.
    StringBuilder ctext = new StringBuilder();
    for( int n = 0; n < 11; n++ ) ctext.append(String.format(Locale.ENGLISH, "%d:", chapterDone[n]));
    outState.putString("deja", ctext.toString());
    outState.putBoolean("splash", splashShown);
    outState.putLong("user_id", userId );
    super.onSaveInstanceState(outState);
  }

  /**
   * Bottom navigation opens purchases, mail, the info dialog (1) or the policy dialog (2); it
   * always returns true.
   */
  private boolean onNavigationItem(MenuItem item) {
    int id = item.getItemId();
    if( id == R.id.id_achat ) {
      openPurchases();
    } else if( id == R.id.id_contact ) {
      contactUs();
    } else if( id == R.id.id_info ) {
      showInfoDialog(1);
    } else if( id == R.id.id_policy ) {
      showInfoDialog(2);
    }

    return true;
  }

  private void openPurchases() {
    Intent intent = new Intent(this, Achats.class);
    resultLauncher.launch(intent);
  }

  private void bindButtons() {
    for( int n = 0; n < 12; n++ ) {
      View button = findViewById(buttonIds[n]);
      // All chapter buttons share onChapterClick, which maps the view id back to its index.
      button.setOnClickListener(this::onChapterClick);
      button.setBackgroundResource(R.color.fd_bt);
    }
  }

  private void contactUs() {
    // ACTION_SENDTO with a bare mailto: Uri limits the chooser to mail apps; the address and
    // subject are prefilled as extras.
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@astromirror.example"});
    intent.putExtra(Intent.EXTRA_SUBJECT, "From “Astral Mirror”");
    startActivity(Intent.createChooser(intent, "Contact us"));
  }

  /**
   * One launcher for every child activity, registered as a field initializer so the registration
   * exists before the activity starts, as registerForActivityResult requires; cancelled results
   * and results without data are ignored.
   */
  final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new ActivityResultCallback<ActivityResult>() {
        @Override public void onActivityResult(ActivityResult result) {

          if (result.getResultCode() != Activity.RESULT_CANCELED) {

            Intent data = result.getData();

            if (data == null) return;

            // Handled codes are 20 after a purchase, 1 or 2 when a native is chosen, 3 when a
            // chapter was read, 5 to enter a new native, 1000 to warn and exit, and 10 to exit.
            int returnCode = data.getIntExtra("returnCode", 0);

            if (returnCode == 20) {

              // The count is reread from preferences rather than taken from the result; nothing
              // changes unless it is positive.
              purchases = prefs.getInt("achats", 0);
              if (purchases <= 0) return;

              Button button = findViewById(R.id.id_coordonnees);
              button.setEnabled(true);
              button.setVisibility(View.VISIBLE);

              optionsMenu.findItem(R.id.tout_imprimer).setEnabled(true);
              optionsMenu.findItem(R.id.tout_imprimer).setIcon(R.mipmap.ic_print_white_18dp);

              // Only the first 10 flags are cleared here.
              for (int n = 0; n < 10; n++) chapterDone[n] = 0;    // Reset all activated buttons
              findViewById(R.id.id_free).setVisibility(View.GONE); // Remove free banner
              if (currentNative != null) refreshChart();
            } else if (returnCode == 1 || returnCode == 2) {

              // A missing or zero id aborts; nbNatives is recounted because the child activity may
              // have added or removed natives.
              long id = data.getLongExtra("id", 0);
              purchases = prefs.getInt("achats", 0);
              if (id <= 0) return;

              nativeType = data.getIntExtra("type_natif", 1);
              nbNatives = Ephemeris.countNatives(appContext, 1);

              currentNative = Ephemeris.load(appContext, id, nativeType);
              if (optionsMenu != null) optionsMenu.findItem(R.id.tout_imprimer).setVisible(true);

              // A failed load disables the chapter buttons and shows the error text, since 4
              // reaches the default case of showInfoDialog.
              if (currentNative == null) {
                updateButtons(false);
                showInfoDialog(4);        // general error
                return;
              }
              // Only a successfully loaded native is persisted as user_id.
              userId = id;
              prefsEditor.putLong("user_id", userId);
              prefsEditor.apply();

              for (int n = 0; n < 11; n++) chapterDone[n] = 0;

              updateButtons(true);
              refreshChart();
            } else if (returnCode == 3) {

              // For example last_choice 3 sets chapterDone[2], which updateButtons applies to
              // button index 4; then AppRater may prompt for a rating.
              lastChoice = data.getIntExtra("last_choice", 0);
              if (lastChoice <= 0) return;

              chapterDone[lastChoice - 1] = 1;
              updateButtons(true);
              AppRater.rateAppIfDue(Main.this);
            } else if (returnCode == 5) {
              // Opens the native entry screen with type 1 only, without the nb_natifs extra.
              Intent intent = new Intent(Main.this, Coordonnees.class);
              intent.putExtra("type_natif", 1);
              resultLauncher.launch(intent);
            } else if (returnCode == 1000) {
              // Shows the warning screen with the returned message and closes this activity.
              String msg = data.getStringExtra("message");
              Intent intent = new Intent(Main.this, Avertissement.class);
              intent.putExtra("message", msg);
              startActivity(intent);
              finish();
            } else if (returnCode == 10) {
              finish();
            }
          }
        }
      });

  /////////////////// FUNCTIONS ////////////////////////

  private void refreshChart() {
    // Repeats the onCreate chart computation for currentNative, which must be non-null,
    // overwriting Chapitre1 to Chapitre8, TabElement, TabProfil and Technique and then the title;
    // here removeEmptyEntries is used on every SDK.
    chart = new ChartBuilder();

    chart.computePlanets = true;
    chart.computeHouses = true;
    chart.computeAspects = true;

    chart.compute(currentNative.day, currentNative.month, currentNative.year,
        currentNative.hour, currentNative.minute, currentNative.longitude, currentNative.latitude, currentNative.timeZone, currentNative.summerTime, 0);

    final ChartDescriber describer = new ChartDescriber();
    chart.data.firstName = currentNative.firstName;
    chart.data.gender = currentNative.gender;
    chart.data.birthPlace = currentNative.birthPlace;
    chart.data.country = currentNative.countryName;
    describer.computeAllKeys(chart.data);

    for( int i = 0; i <=7; i++) {
      String name = String.format(Locale.ENGLISH, "Chapitre%d", i+1);
      describer.sections[i] = removeEmptyEntries(describer.sections[i], describer.sections[i].length);
      String ctext = TextUtils.join(":", describer.sections[i]);
      prefsEditor.putString(name, ctext);

      if( i == 3 ) prefsEditor.putInt("max_parag_diag", describer.ruledCount);
    }
    prefsEditor.apply();

    String ctext = describer.formatPercentages();
    prefsEditor.putString("TabElement", ctext);

    ctext = describer.formatRatios(0);
    prefsEditor.putString("TabProfil", ctext);

    ctext = describer.buildHtmlReport( chart.data );
    prefsEditor.putString("Technique", ctext );
    prefsEditor.apply();
    prefsEditor.commit();

    String datez = describer.formatDate(
        currentNative.day,
        currentNative.month,
        currentNative.year );

    String text = String.format(Locale.ENGLISH, "%s born on<br/>%s<br/>%02d:%02d",
        currentNative.firstName,
        datez,
        currentNative.hour,
        currentNative.minute );
    ((TextView) findViewById(R.id.id_main_title)).setText( fromHtml(text) );
  }

  /**
   * Builds a dialog with a custom title and the dialog layout: 1 gives a purchase summary, 2 the
   * policy, any other value the error text; it is kept in infoDialog so the close button can
   * dismiss it.
   */
  private void showInfoDialog( int message ) {
    AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
    LayoutInflater inflater = getLayoutInflater();
    View dialog = inflater.inflate(R.layout.dialog, new LinearLayout(appContext), false);
    View title = inflater.inflate(R.layout.title, new LinearLayout(Main.this), false);

    // A fixed text is placed in the title's version view before txt is reused for the message.
    String txt = "(V. Aldebaran-83.0)";

    ((TextView) title.findViewById(R.id.app_version)).setText(txt);
    builder.setCustomTitle(title);
    builder.setView( dialog );

    switch( message ) {
      case 1:
        if( purchases == 0 ) txt = getResources().getString(R.string.demo_version);
        else {
          // No purchases gives the demo text; more than one native gives both counts; otherwise
          // one of two single-birth messages is chosen depending on whether purchases exceed the
          // one stored native.
          if( nbNatives > 1 ) txt = String.format( Locale.ENGLISH, "Thank you for your confidence and for your interest in Astrology.\nYou have bought %d studie(s) and %d births are included in the application database.", purchases, nbNatives );
          else {
            if( purchases > nbNatives && nbNatives == 1 ) {
              txt = String.format( Locale.ENGLISH,"Thank you for your confidence and for your interest in Astrology.\nYou have bought %d studie(s). But only one birth is save in the application database.", purchases);
            } else {
              txt = String.format(Locale.ENGLISH, "Thank you for your confidence and for your interest in Astrology.\nYou have bought %d studie(s). Only one birth is save in the application database.", purchases);
            }
          }
        }
        break;
      case 2:
        txt = getApplication().getResources().getString(R.string.policy);
        break;

      default: {
        txt = getApplication().getResources().getString(R.string.error);
        break;
      }
    }

    ((TextView) dialog.findViewById(R.id.dialog_message)).setText( txt );
    infoDialog = builder.create();
    (dialog.findViewById(R.id.id_bt_fermer)).setOnClickListener(this::dismissDialog);
    infoDialog.show();
  }

  /**
   * Returns HTML such as "April 22<sup ...>nd</sup>, 1985"; monthNat must be 1 to 12, and %% in
   * the format yields a literal percent sign.
   */
  private String formatBirthDate(int dayNat, int monthNat, int yearNat) {

    String month[];
    String suffix;

    month = new String[] {   "January",   "February", "March",    "April",    "May",      "June",
        "July",      "August",   "September","October",  "November", "December" };

    // English ordinal suffix; 11 to 13 always take "th"
    int lastDigit = dayNat % 10;
    // Days 11, 12 and 13 take "th" despite ending in 1, 2 or 3, e.g. 12 gives "12th" while 22
    // gives "22nd".
    boolean teen = dayNat % 100 >= 11 && dayNat % 100 <= 13;
    if (lastDigit == 1 && !teen) {
      suffix = "st";
    } else if (lastDigit == 2 && !teen) {
      suffix = "nd";
    } else if (lastDigit == 3 && !teen) {
      suffix = "rd";
    } else {
      suffix = "th";
    }

    return String.format(Locale.ENGLISH, "%s %d<sup style='font-size:80%%'>%s</sup>, %d", month[monthNat - 1], dayNat, suffix, yearNat);
  }

  /**
   * Counts the non-empty entries among the first m; if every one qualifies the same array is
   * returned, otherwise a new array keeps their order, e.g. {"a", null, "b"} gives {"a","b"}.
   */
  private String[] removeEmptyEntries(String t[], int m) {

    String u[];
    int nb = 0;

    for (int i = 0; i < m; i++) {
      if( t[i] != null && !t[i].isEmpty() ) nb++; // Used where streams are not available
    }
    if (nb == m) return t;

    u = new String[nb];

    int j = 0;
    for (int i = 0; i < m; i++) {
      if( t[i] != null && !t[i].isEmpty() ) u[j++] = t[i];
    }
    return u;
  }

  /////////////////// UI FUNCTIONS /////////////////////////////

  private void updateButtons( boolean enable ) {
    // Button 0 is enabled only when purchases is positive and differs from nbNatives, e.g. 3
    // purchases with 3 natives disables it; button 1 needs more than one native; buttons 2 to 11
    // follow enable and use the button3 style when chapterDone[n-2] is 1.
    for( int n = 0; n < 12; n++ ) {
      TextView button = findViewById(buttonIds[n]);

      if( n != 0 ) {
        if( n != 1 ) {
          button.setEnabled(enable);

          if( chapterDone[n-2] == 1 ) {
            button.setText(chapterNames[n]);
            button.setBackgroundResource(R.drawable.button3);
            button.setTextColor(ContextCompat.getColor(appContext, R.color.background3));
          } else {
            button.setText(chapterNames[n]);
            button.setBackgroundResource(R.drawable.button);
            button.setTextColor(ContextCompat.getColor(appContext, R.color.note));
          }

          continue;
        } else {
          if (nbNatives <= 1) {
            button.setEnabled(false);
            button.setTextColor(ContextCompat.getColor(appContext, R.color.grey));
            button.setBackgroundResource(R.drawable.button2);

            continue;
          }
        }
      } else {
        if( purchases == 0 || nbNatives == purchases ) {
          button.setEnabled(false);
          button.setTextColor(ContextCompat.getColor(appContext, R.color.grey));
          button.setBackgroundResource(R.drawable.button2);

          continue;
        }
      }

      // Buttons 0 and 1 reach this default enabled style only when their conditions above allow
      // it.
      button.setEnabled(true);
      button.setTextColor(ContextCompat.getColor(appContext, R.color.note));
      button.setBackgroundResource(R.drawable.button);
    }
  }

  /**
   * Uses legacy mode on N and newer and the single-argument form on older systems, which lack the
   * flags overload.
   */
  private static Spanned fromHtml(String ctext ) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(ctext, Html.FROM_HTML_MODE_LEGACY);
    else return Html.fromHtml(ctext);
  }

  ////////////////////// UI EVENTS //////////////////////////////////

  private void onChapterClick(View view) {
    int id = view.getId();                // id of menu button
    view.setActivated(true);

    int n = 0;

    // The clicked id is mapped to its index; an unknown id falls back to 0.
    for( n = 0; n < 12; n++ ) {
      if( id == buttonIds[n] ) break;
    }
    if( n >= 12 ) n = 0;

    lastChoice = id;
    String ctext = chapterNames[n];

    ((Button) findViewById(  buttonIds[n])).setText(ctext);    // Modifie le texte du bouton

    Intent intent = null;
    if( id == R.id.id_list_natif ) {
      intent = new Intent( this, ListeNatifs.class );
      intent.putExtra("title", ctext);
      resultLauncher.launch(intent);
      return;
    } else if( id == R.id.id_coordonnees ) {
        // Entering a native is refused with the must_buy toast once stored natives reach the
        // purchase count.
        if( nbNatives >= purchases ) {
          ctext = getApplication().getResources().getText(R.string.must_buy).toString();
          Toast.makeText(appContext, ctext, Toast.LENGTH_LONG).show();

          return;
        }
        intent = new Intent( this, Coordonnees.class );
        intent.putExtra("nb_natifs", nbNatives);
        resultLauncher.launch(intent);
        return;
    } else if( currentNative == null ) {
        return;
    } else if( id == R.id.id_caractere
        || id == R.id.id_psycho
        || id == R.id.id_synthese
        || id == R.id.id_realisation
        || id == R.id.id_dominantes ) {
        intent = new Intent(this, Caractere.class);
        // The chapter number sent is index minus one, e.g. id_caractere at index 3 sends 2.
        intent.putExtra("no_chapitre", n-1);
    } else if( id == R.id.id_diagnostic ) {
        intent = new Intent( this, Diagnostic.class );
        intent.putExtra("no_chapitre", n-1);
    } else if( id == R.id.id_temperament
        || id == R.id.id_profil ) {
        intent = new Intent( this, AfficheTexte.class );
        intent.putExtra("no_chapitre", n-1);
    } else if( id == R.id.id_technique ) {
        intent = new Intent( this, Technique.class );
        intent.putExtra("id", userId );
        intent.putExtra("type_natif", 1 );
        intent.putExtra("nom", currentNative.lastName);
    } else if( id == R.id.id_carte ) {
        // Colon-joined record of day, month, year, hour, minute, 0, longitude and latitude to 4
        // decimals, time zone and summer time to 2, first name and gender; Locale.ENGLISH keeps
        // '.' as the decimal mark.
        ctext = String.format(Locale.ENGLISH,"%d:%d:%d:%d:%d:%d:%.4f:%.4f:%.2f:%.2f:%s:%s",
            currentNative.day, currentNative.month, currentNative.year,
            currentNative.hour, currentNative.minute, 0,
            currentNative.longitude, currentNative.latitude, currentNative.timeZone, currentNative.summerTime,
            currentNative.firstName, currentNative.gender );

        intent = new Intent( this, ZoomCarte.class );
        intent.putExtra("achats", purchases);
        intent.putExtra("data", ctext);
        intent.putExtra("title", chapterNames[n]);
        intent.putExtra("type_carte", mapType);
        resultLauncher.launch(intent);
        return;
    }

    // Common extras for Caractere, Diagnostic, AfficheTexte and Technique.
    if( intent != null ) {
      intent.putExtra("prenom", currentNative.firstName);
      intent.putExtra("sexe", currentNative.gender );
      intent.putExtra("title", chapterNames[n]);
      resultLauncher.launch(intent);
    }
  }

  /**
   * The builder requires a purchases listener; this one ignores updates.
   */
  private static void onPurchasesUpdated( BillingResult billingResult, List purchases ) {}

  private void startBilling() {
    // Pending purchases are enabled on the builder before build; the connection is started right
    // after.
    billingClient = BillingClient.newBuilder(this).setListener(Main::onPurchasesUpdated).enablePendingPurchases().build();

    billingClient.startConnection(new BillingClientStateListener() {
      @Override public void onBillingServiceDisconnected() {}

      @Override public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK) {
          // Purchase history is queried only after setup reports OK.
          billingClient.queryPurchaseHistoryAsync("inapp", this::onHistory);
        }
      }

      private void onHistory( BillingResult billingResult, List u ) {
        if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
          int purch_history = 0;
          List <PurchaseHistoryRecord> uu = u;
          // Each record whose d() text contains "the1", "the2", "the3" or "the5" adds 1, 2, 3 or
          // 5, one loop per weight.
          for( PurchaseHistoryRecord x: uu ) {
            if( x.d().contains("the1") ) purch_history++;
          }
          for( PurchaseHistoryRecord x: uu ) {
            if( x.d().contains("the2") ) purch_history += 2;
          }
          for( PurchaseHistoryRecord x: uu ) {
            if( x.d().contains("the3") ) purch_history += 3;
          }
          for( PurchaseHistoryRecord x: uu ) {
            if( x.d().contains("the5") ) purch_history += 5;
          }
          // The count only ever rises: with 1 stored and a history total of 4, it saves 4, shows 3
          // new purchases and sets purchases to 4.
          if( purch_history > purchases ) {
            prefsEditor.putInt("achats", purch_history);
            prefsEditor.apply();
            purch_history -= purchases;       // Achats supplementaires à afficher
            purchases += purch_history;
            String ctext;
            // Chooses between the plural message with XX replaced by the new count, the single new
            // purchase message, or the one-purchase-overall message.
            if( purchases > 1 ) {
              if( purch_history > 1 ) {
                ctext = getApplication().getResources().getText(R.string.old_achatsX).toString();
                ctext = ctext.replace("XX", String.format(Locale.ENGLISH, "%d", purch_history));
              } else {
                ctext = getApplication().getResources().getText(R.string.old_achats1).toString();
              }
            } else {
              ctext = getApplication().getResources().getText(R.string.old_achat).toString();
            }
            Toast.makeText(appContext, ctext, Toast.LENGTH_LONG).show();
          }
        }
      }
    });

  }

  /**
   * Handler for the dialog's close button; it assumes showInfoDialog has set infoDialog.
   */
  private void dismissDialog(View view) {
    infoDialog.dismiss();
  }

}
