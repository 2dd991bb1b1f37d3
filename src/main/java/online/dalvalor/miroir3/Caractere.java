/*
 * Shows one chapter as HTML in a WebView. onCreate reads the chapter number, first name and gender
 * from the launching intent, and reads the purchase count and a colon-separated list of part keys
 * for that chapter from shared preferences. loadChapter, or buildHtml for chapter 5, walks those
 * keys in order and fetches each part's text from the ChapterStore. It wraps each text as a styled
 * paragraph, note, title, subtitle, table or list using the helper methods, then loads the page
 * once. With no purchases the page is shortened, and for several chapters it ends with an
 * information note. The activity reports back through a result intent, with returnCode 3 on back
 * and 1000 on setup failure.
 */
package online.dalvalor.miroir3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.data.HtmlStyles;
import storage.ChapterStore;

import java.util.Locale;

/**
 * All rendering happens once, from onCreate; the back key or a setup failure ends the activity
 * with a result intent.
 */
public class Caractere extends AppCompatActivity {

    /**
     * Opened in onCreate and closed at the end of loadChapter, so every getChapterText call must
     * happen during that single rendering pass.
     */
    private ChapterStore store;
    private WebView webView;
    /**
     * Points at the app's private files directory with a trailing slash and serves as the WebView
     * base URL, so relative references in the HTML resolve against stored files.
     */
    private String baseUrl;
    /**
     * Colon-separated list of part keys read from preferences under ChapterN; for example
     * "INTRO:AVERTIR" yields two parts. An empty string stops onCreate before anything is loaded.
     */
    private String chapterText;
    private HtmlStyles styles;
    /**
     * Point size for the information blockquote: 11 on screens narrower than 800 pixels and 12
     * otherwise.
     */
    private int fontSize;
    private String firstName;
    private String gender;
    /**
     * Purchase count from preferences; zero switches every chapter into its shortened rendering
     * path.
     */
    private int purchases;
    private int chapterNo;
    /**
     * Keys split from chapterText. Trailing empty or "null" entries are not removed; each loop
     * skips them by counting nbParts down.
     */
    private String[] chapterParts;

    // ------------------------
    // Titre (caractère)
    // ------------------------
    private String buildTitle(String title, int fontSizePt) {
        // Wraps a part's text as an h4 heading. Any h4 tags already in the text are removed, a
        // leading "&bull; " bullet (7 characters) is cut, and ◈ is added in front, in the titre
        // colour. For "&bull; Text" at 14pt the result is <h4 style='font: 14pt Stencil; ...'>◈
        // Text</h4>.
        String titleColor = getResources().getString(R.string.titre);

        // Nettoyer les balises éventuelles du texte
        title = title.replaceAll("<h4>", "");
        title = title.replaceAll("</h4>", "");

        // Si le titre commence par une puce "&bull; ", la retirer
        if (title.startsWith("&bull; ")) {
            title = title.substring(7);
        }

        StringBuilder titleBuilder = new StringBuilder();

        // Locale.ENGLISH keeps the point size in ASCII digits whatever the device locale.
        titleBuilder.append(String.format(
                Locale.ENGLISH,
                "<h4 style='font: %dpt Stencil; font-weight:700; color:%s'>",
                fontSizePt, titleColor
        ));

        titleBuilder.append("◈ "); // symbole en tête du titre
        titleBuilder.append(title);
        titleBuilder.append("</h4>");

        return titleBuilder.toString();
    }

    private String buildSubtitle(String subTitle, int fontSizePt) {
        // Strips h4 tags like buildTitle but does no bullet handling, and produces an h5 in the
        // soustitre colour; it is used for DOMAINE, DIAG and PSY headings.
        String result = subTitle.replaceAll("<h4>", "");
        result = result.replaceAll("</h4>", "");
        String subTitleColor = getResources().getString(R.string.soustitre);

        String str = String.format(Locale.ENGLISH, "<h5 style='font: %dpt Stencil; font-weight:700; color:%s'>",
                fontSizePt, subTitleColor);
        StringBuilder strBuilder = new StringBuilder(str);
        strBuilder.append(result);
        strBuilder.append("</h5>");
        return strBuilder.toString();
    }

    // ------------------------
    // Construction dynamique du texte
    // ------------------------
    private String buildHtml(String bodyNoSize, String infoText) {
        // Renders chapter 5 by re-splitting chapterText and appending each part to the page start
        // passed in as bodyNoSize. Without purchases, parts 0 and 1 render normally. Later parts
        // appear only if their key contains DOMAINE, as a separator, subtitle and ".../...", and
        // infoText closes the page after the last counted part.
        chapterParts = chapterText.split(":");
        StringBuilder bodyWithSize = new StringBuilder(bodyNoSize);

        int nbParts = chapterParts.length;
        // Counts down past trailing empty or "null" keys so that index nbParts - 1 is a real part;
        // the info note depends on that index.
        while (chapterParts[nbParts - 1].length() == 0 || chapterParts[nbParts - 1].isEmpty() || chapterParts[nbParts - 1].compareTo("null") == 0)
            nbParts--;

        for (int part = 0; part < nbParts; part++) {
            // Empty or "null" keys inside the list are skipped without output.
            if ((chapterParts[part] == null) || (chapterParts[part].compareTo("null") == 0))
                continue;
            if (chapterParts[part].length() == 0 || chapterParts[part].isEmpty())
                continue;

            // Cas spécifique pour achats == 0 et chapitre == 5
            if (purchases == 0 && chapterNo == 5 && part > 1) {
                // Ajouter uniquement la partie DOMAINE
                if (chapterParts[part].contains("DOMAINE")) {
                    String str = store.getChapterText(chapterParts[part], gender, firstName);
                    bodyWithSize.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                    str = buildSubtitle(str, styles.subtitleFontSize);
                    bodyWithSize.append(str);
                    bodyWithSize.append("<p>.../...</p>");
                }

                // Le texte d'information n'est ajouté qu'après la dernière partie
                if (part != nbParts - 1)
                    continue;

                // Because the branch continues for every part except the last counted one, this
                // closing note is written once, at part nbParts - 1, and only if that index is
                // above 1.
                bodyWithSize.append("<br/><blockquote style='font-family:Century; font-size:");
                bodyWithSize.append(fontSize);
                bodyWithSize.append("pt; font-style:italic; font-weight:500; color:lightblue; border-left:6px solid lightblue; padding-left:12px'>");
                bodyWithSize.append(infoText);
                bodyWithSize.append("</blockquote>");
            } else {
                // Runs for the paid view, and for parts 0 and 1 when unpaid; a part with no text
                // in the store is dropped. A part becomes a note when its key starts with MT or
                // MS, contains a hyphen or a second MS from index 3, and its text is under 200
                // characters. MS-5 with a 150-character text becomes a note; with a 300-character
                // text it becomes a normal paragraph. Keys must be at least two characters long
                // here because of substring(0, 2).
                String str = store.getChapterText(chapterParts[part], gender, firstName);
                if (str == null)
                    continue;

                // Cas particulier : les parties MT/MS courtes prennent le style de note
                if ((chapterParts[part].substring(0, 2).compareTo("MT") == 0 || chapterParts[part].substring(0, 2).compareTo("MS") == 0) && (chapterParts[part].contains("-") || chapterParts[part].indexOf("MS", 3) != -1) && (str.length() < 200)) // Exemple MT-MS-7, MS-5 ...
                    str = String.format(Locale.ENGLISH, "<p%s>%s</p>", styles.noteStyle, str);
                else {
                    // Keys longer than 7 characters that contain DOMAINE become subtitles,
                    // preceded by a star separator unless they are the first part; anything else
                    // becomes a textStyle paragraph.
                    if ((chapterParts[part].length() > 7) && chapterParts[part].contains("DOMAINE")) {
                        // Ajout d'un séparateur
                        if (part > 0) {
                            bodyWithSize.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                        }
                        str = buildSubtitle(str, styles.subtitleFontSize);
                    } else
                        str = String.format(Locale.ENGLISH, "<p%s>%s</p>", styles.textStyle, str);
                }
                bodyWithSize.append(str);
            }
        }

        // Paid pages end with a star separator; unpaid pages end with the info note instead.
        if (purchases > 0)
            bodyWithSize.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");

        return bodyWithSize.toString();
    }

    /**
     * Turns a text carrying a #COLc-l# marker into c columns by l lines of cells, each cell ending
     * with '#'. With more than one column it builds a table: borderless with padding 8 when no
     * border colour is given, otherwise bordered in that colour with the given padding. With one
     * column it builds a ul list. Text after the last cell becomes a trailing paragraph. Text
     * before the marker is not part of the result, and a text without the marker yields an empty
     * string.
     */
    private String buildColumns(String colTexte, String column_bordercolor, String column_border, int column_cellpadding) {
        String str;
        /* exemple de colTexte
                Mental#COL2-4#
                Mt-5#
                Mt-6#
                Mt-7#
                Mt-8-9#
                -
                Un intitulé sert d'exemple*/

        StringBuilder strBuilder = new StringBuilder();
        if (!colTexte.contains("#COL")) //pas de colonne
            return strBuilder.toString();

        int p1;
        int cur = colTexte.indexOf("#COL") + 4;
        int p0 = colTexte.indexOf("-", cur);
        // Parses the dimensions. For "Mental#COL2-4#Mt-5#..." str becomes "2-4#Mt-5#...": the
        // digits before the first '-' give columns = 2, and those up to the next '#' give lines =
        // 4. Non-numeric dimensions throw NumberFormatException.
        str = colTexte.substring(cur);
        p1 = str.indexOf("-", 0);
        int columns = Integer.parseInt(str.substring(0, p1), 10);
        cur = p1 + 1;
        p1 = str.indexOf("#", cur);
        int lines = Integer.parseInt(str.substring(cur, p1));
        boolean hasTableFormat = true;
        if (columns > 1) { // au-delà d'une colonne : on utilise une table html
            if (column_bordercolor == null)
                strBuilder = new StringBuilder("<table cellspacing='0' cellpadding='8' align='center' border='0'>");
            else
                strBuilder = new StringBuilder("<table cellspacing='0' cellpadding='" + column_cellpadding + "' align='center' border='1' borderColor='" + column_bordercolor + "'>");
        } else {
            strBuilder = new StringBuilder("<ul>");
            hasTableFormat = false;
        }
        cur = p1;
        // Each step moves cur past the previous '#' and reads up to the next one, so 2 columns by
        // 4 lines reads 8 cells. When no '#' remains, the current row's column loop stops.
        for (int lig = 0; lig < lines; lig++) {
            for (int col = 0; col < columns; col++) {
                cur++;
                p0 = cur;
                p1 = str.indexOf("#", p0);
                if (p1 == -1)
                    break;
                String intitule = str.substring(p0, p1);

                // The first table cell also opens the first row and sets its width to 100/columns
                // percent, for example 33% with 3 columns; later cells open a row only at column
                // 0.
                if (lig == 0 && col == 0) {
                    if (hasTableFormat) {
                        int cellWidth = 100 / columns; // Largeur de la cellule
                        strBuilder.append("<tr><td width='");
                        strBuilder.append(cellWidth);
                        strBuilder.append("%' ");
                    } else {
                        if ((intitule.substring(0, 2).compareTo("- ") == 0) || (intitule.substring(0, 2).compareTo("– ") == 0) || (intitule.substring(0, 2).compareTo("— ") == 0))
                            intitule = intitule.substring(2);
                        strBuilder.append("<li");
                        strBuilder.append(styles.listStyle);
                        strBuilder.append(">");
                        strBuilder.append(intitule);
                        strBuilder.append("</li>");
                        cur = p1;
                        continue;
                    }
                } else {
                    if (hasTableFormat) {
                        if (col == 0) {
                            strBuilder.append("<tr><td ");
                        } else {
                            strBuilder.append("<td ");
                        }
                    } else {
                        // One-column mode: each item drops a leading "- ", "– " or "— " and
                        // becomes an li with listStyle, and cur moves to the item's '#'. Items
                        // must be at least two characters long for this check.
                        if ((intitule.substring(0, 2).compareTo("- ") == 0) || (intitule.substring(0, 2).compareTo("– ") == 0) || (intitule.substring(0, 2).compareTo("— ") == 0))
                            intitule = intitule.substring(2);
                        strBuilder.append("<li");
                        strBuilder.append(styles.listStyle);
                        strBuilder.append(">");
                        strBuilder.append(intitule);
                        strBuilder.append("</li>");
                        cur = p1;
                        continue;
                    }
                }
                // Table cells take the caller's column_border attributes, and the last column of a
                // row also closes the row.
                strBuilder.append(column_border);
                strBuilder.append(">");
                strBuilder.append(intitule);
                if (hasTableFormat && (col == columns - 1)) //dernière colonne dans une table
                    strBuilder.append("</td></tr>");
                else
                    strBuilder.append("</td>");
                cur = p1;
            }
        }
        if (hasTableFormat)
            strBuilder.append("</table>");
        else
            strBuilder.append("</ul>");

        // le texte suivant les colonnes
        p0 = p1 + 1;
        // The remainder after the last cell's '#' becomes a textStyle paragraph when it is longer
        // than 3 characters. One leading newline and one leading <br/><br/> are dropped first.
        String intitule = str.substring(p0);
        if (intitule.length() > 3) {
            if (intitule.substring(0, 1).compareTo("\n") == 0)
                intitule = intitule.substring(1);
            if ((intitule.length() > 10) && (intitule.substring(0, 10).compareTo("<br/><br/>") == 0))
                intitule = intitule.substring(10);
            strBuilder.append("<p ");
            strBuilder.append(styles.textStyle);
            strBuilder.append(">");
            strBuilder.append(intitule);
            strBuilder.append("</p>");
        }
        return strBuilder.toString();
    }

    /**
     * Ends the activity with RESULT_OK and returnCode 1000 carrying the error message, so failure
     * is told apart from a normal return by returnCode rather than by result code.
     */
    private void finishWithError(String message) {
        // si certaines ressources clés manquent, on abandonne
        Intent returnIntent = new Intent();
        returnIntent.putExtra("message", message);
        returnIntent.putExtra("returnCode", 1000);
        // On API 26 and above the URI grant flags are cleared from the result intent.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            returnIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            returnIntent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context mainContext = getApplicationContext();
        DisplayMetrics dm = mainContext.getResources().getDisplayMetrics();
        try {
            // If the layout fails to inflate, the activity ends through finishWithError before any
            // field is set.
            setContentView(R.layout.textes);
        } catch (Exception e) {
            finishWithError(e.getMessage());
            return;
        }
        // calcul automatique en fonction de la résolution de l'écran
        if (dm.widthPixels < 800)
            fontSize = 11;
        else {
            // Wider screens get 12pt text and a WebView narrowed to 90% of the screen width, or
            // 80% above 1500 pixels; at 1600 pixels the view is 1280 pixels wide.
            fontSize = 12;
            int width = 90;
            if (dm.widthPixels > 1500)
                width = 80;
            WebView webView = findViewById(R.id.web_texte);
            width = dm.widthPixels * width / 100;
            webView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        Application application = getApplication();
        Intent intent = getIntent();

        // The chapter number defaults to 0 when the extra is missing; it selects both the
        // preference key and the chapter-specific rendering rules.
        chapterNo = intent.getIntExtra("no_chapitre", 0);

        setTitle(intent.getStringExtra("title"));

        firstName = intent.getStringExtra("prenom");
        gender = intent.getStringExtra("sexe");

        SharedPreferences prefs = getSharedPreferences("miroir3", Context.MODE_PRIVATE);
        purchases = prefs.getInt("achats", 0);

        chapterText = prefs.getString(String.format(Locale.ENGLISH, "Chapitre%d", chapterNo), "");
        baseUrl = "file://" + getFilesDir().getAbsolutePath() + "/";
        // With no stored key list, the activity stays open with the WebView unloaded, and store,
        // styles and the webView field stay unset.
        if (chapterText.length() <= 0)
            return;

        store = new ChapterStore(application);
        // Version data en cours pour les chapitres
        int oldVersion = prefs.getInt("oldVersionTextes", 0);
        // The store is migrated once per text data version: when the stored version is below 6,
        // migrate runs and 6 is saved, so later launches skip it. Raising this number triggers one
        // more migration.
        int newVersion = 6;
        if (oldVersion < newVersion) {
            store.migrate();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("oldVersionTextes", newVersion);
            editor.apply();
        }

        // Split here for loadChapter; chapter 5 splits again inside buildHtml.
        chapterParts = chapterText.split(":");

        webView = findViewById(R.id.web_texte);
        // The WebView starts fully transparent, and loadChapter fades it in after loading.
        webView.setAlpha(0);
        styles = new HtmlStyles(application, dm);
        loadChapter();
    }

    private boolean loadChapter() {
        String style, temp, infoText = "";
        // Renders every chapter except 5 in one pass. It starts from the styles' page header,
        // appends each part's HTML according to the chapter and purchase rules, closes the store
        // and loads the page. Both paths return true.
        StringBuilder strBuilder = new StringBuilder(styles.getScreenPageStart());

        // The info text is built only without purchases, and each '|' in the resource becomes a
        // line break.
        if (purchases == 0)
            infoText = getApplication().getText(R.string.info_texte).toString().replace("|", "<br/>");

        // Loading about:blank first clears any previous page before the new content arrives.
        webView.loadUrl("about:blank");

        // Chapter 5 uses buildHtml, closes the html and body tags itself, and fades in over 1.5
        // seconds instead of 2.
        if (chapterNo == 5) {
            strBuilder = new StringBuilder(buildHtml(strBuilder.toString(), infoText));
            strBuilder.append("</div></body></html>");
            store.close();
            webView.loadDataWithBaseURL(baseUrl, strBuilder.toString(), "text/html", "UTF-8", null);
            webView.animate().alpha(1.0f).setDuration(1500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            return true;
        }

        // Same trailing trim as in buildHtml, so nbParts - 1 is the last real part.
        int nbParts = chapterParts.length;
        while ((chapterParts[nbParts - 1].length() == 0) || (chapterParts[nbParts - 1].isEmpty()) || (chapterParts[nbParts - 1].compareTo("null") == 0))
            nbParts--;
        boolean iswarn = false;
        for (int i = 0; i < nbParts; i++) {
            if ((chapterParts[i] == null) || (chapterParts[i].compareTo("null") == 0))
                continue;
            if ((chapterParts[i].length() == 0) || (chapterParts[i].isEmpty()))
                continue;

            // Unpaid chapter 3: DIAG parts are shown at any index as a separator, subtitle and
            // ".../...". This check runs before the index checks below.
            if (purchases == 0 && chapterNo == 3 && chapterParts[i].startsWith("DIAG")) {
                String str = store.getChapterText(chapterParts[i], gender, firstName);
                strBuilder.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                str = buildSubtitle(str, styles.subtitleFontSize);
                strBuilder.append(str);
                strBuilder.append("<p>.../...</p>");
                continue;
            }

            // Unpaid chapter 3 beyond index 1: only PSY parts are shown, in short form. The last
            // counted part adds a separator and the info note, then the loop ends.
            if (purchases == 0 && chapterNo == 3 && i > 1) {
                // Ajouter uniquement la partie PSY
                if (chapterParts[i].startsWith("PSY")) {
                    strBuilder.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                    strBuilder.append(buildSubtitle(store.getChapterText(chapterParts[i], gender, firstName), styles.subtitleFontSize));
                    strBuilder.append("<p>.../...</p>");
                }

                // Le texte d'information n'est ajouté qu'après la dernière partie
                if (i != nbParts - 1)
                    continue;

                strBuilder.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                strBuilder.append("<br/><blockquote style='font-family:Century; font-size:");
                strBuilder.append(fontSize);
                strBuilder.append("pt; font-style:italic; font-weight:600; color:lightblue; border-left:6px solid lightblue; padding-left:12px'>");
                strBuilder.append(infoText);
                strBuilder.append("</blockquote>");
                break;
            }

            // sans achat, le chapitre s'arrête à cette partie et affiche le texte d'information
            if (purchases == 0 && ((i == 5 && chapterNo == 2) || (i == 2 && chapterNo == 3) || (chapterNo == 6 && i == 1) || (chapterNo != 2 && chapterNo != 7 && i == 2)))
            {
                // Unpaid cut-off: chapter 2 stops at part 5, chapter 6 at part 1, and other
                // chapters except 2 and 7 at part 2. For chapter 4, parts 0 and 1 render, then
                // ".../..." and the info note end the page.
                strBuilder.append("<p>.../...</p><blockquote style='font-family:Century; font-size:");
                strBuilder.append(fontSize);
                strBuilder.append("pt; font-style:italic; font-weight:600; color:lightblue; border-left:6px solid lightblue; padding-left:12px'>");
                strBuilder.append(infoText);
                strBuilder.append("</blockquote>");
                break;
            }
            // Parts whose key has no text in the store are skipped.
            String str = store.getChapterText(chapterParts[i], gender, firstName);
            if (str == null)
                continue;
            // traitements particuliers selon le chapitre
            if (chapterNo == 6 && chapterParts[i].contains("SYNTHESE")) {
                // Chapter 6 SYNTHESE parts go into an avertir blockquote followed by a separator,
                // and skip all later formatting.
                strBuilder.append("<blockquote class='avertir'>");
                strBuilder.append(str);
                strBuilder.append("</blockquote>");
                strBuilder.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                continue;
            }
            // In chapter 7, DOMINANTMS parts become titles after a separator, and other keys
            // starting with DOMINANT and longer than 8 characters become titles. Without
            // purchases, 8-character keys containing DO and either 1. or 2. show their text plus
            // ".../...". The last part shows only an ellipsis and a separator, and other parts
            // past index 1 are dropped.
            if (chapterNo == 7) {
                if (chapterParts[i].contains("DOMINANTMS")) {
                    strBuilder.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                    str = buildTitle(str, styles.titleFontSize);
                    strBuilder.append(str);
                    continue;
                }
                if (chapterParts[i].length() > 8 && (chapterParts[i].substring(0, 8).compareTo("DOMINANT") == 0)) {
                    str = buildTitle(str, styles.titleFontSize);
                    strBuilder.append(str);
                    continue;
                }
                if (purchases == 0 && chapterParts[i].length() == 8 && (chapterParts[i].contains("DO") && (chapterParts[i].contains("1.") || chapterParts[i].contains("2.")))) {
                    strBuilder.append(String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.textStyle, str));
                    strBuilder.append("<p>.../...</p>");
                    continue;
                }
                if (purchases == 0 && i == nbParts - 1) {
                    strBuilder.append("<p>.../...</p><br/><div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                    continue;
                }
                if (purchases == 0 && i > 1)
                    continue;
            }
            // Lists are lifted out of the surrounding paragraph: <ul> is preceded by </p>, each
            // <li> gets listStyle, and </ul> reopens a textStyle paragraph. Once wrapped,
            // "a<ul><li>x</ul>b" becomes "a</p><ul><li ...>x</ul><p ...>b".
            if ((str.contains("<ul>")) && (str.contains("</ul>")) && (str.contains("<li>"))) {
                style = String.format(Locale.ENGLISH, "<li %s>", styles.listStyle);
                String tempStr = str.replaceAll("<li>", style);
                //puis un saut de ligne après le </ul>
                temp = String.format(Locale.ENGLISH, "</ul><p %s>", styles.textStyle);
                str = tempStr.replaceAll("</ul>", temp);
                tempStr = str.replaceAll("<ul>", "</p><ul>");
                str = tempStr;
            }
            // les sauts de ligne sont convertis en <br/> puis doublés
            if (str.contains("<br/>") || str.contains("<br>")) {
                // Both break forms become <br/> and are then doubled, so "a<br>b" becomes
                // "a<br/><br/>b". The table and trailing-break handling below expect this doubled
                // form.
                str = str.replaceAll("<br>", "<br/>");
                str = str.replaceAll("<br/>", "<br/><br/>");
            }

            // Chapter 2 places a separator before LUNE_P parts and before parts whose key contains
            // both AS and SO.
            if (chapterNo == 2 && (chapterParts[i].contains("LUNE_P") || (chapterParts[i].contains("AS") && chapterParts[i].contains("SO")))) {
                strBuilder.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
            }
            // Chapter 2 MT parts become note paragraphs with no further processing; keys must be
            // at least two characters long here.
            if ((chapterNo == 2) && (chapterParts[i].substring(0, 2).compareTo("MT") == 0))
                str = String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.noteStyle, str);
            else {
                if (str.contains("#COL")) { // le texte comporte un format d'affichage en colonnes
                    // Texts with a #COL marker are replaced by buildColumns output, using the
                    // soustitre colour for borders, paragraphStyle as cell attributes and
                    // marginSize as padding.
                    str = buildColumns(str, getResources().getString(R.string.soustitre), styles.paragraphStyle, styles.marginSize);
                } else {
                    // A single break after a table arrives here doubled. That table-plus-break is
                    // turned into the table followed by a textStyle paragraph, closed with </p>
                    // unless the text already ends with it.
                    if (str.contains("</table>" + "<br/><br/>")) { // le texte suivant une table devient un paragraphe
                        String newStr = String.format(Locale.getDefault(), "</table><p %s>", styles.textStyle);
                        str = str.replace("</table>" + "<br/><br/>", newStr);
                        if (!str.startsWith("</p>", str.length() - 4)) //laisse </p> en place sinon l'ajoute
                            str = str + "</p>";
                    }

                    // Chapter 2 tables with exactly this opening tag get padding 8 and a 2px
                    // lightcyan border.
                    if ((chapterNo == 2) && str.contains("<table cellspacing='0' cellpadding='6' border='1' align='center'>"))
                        str = str.replace("cellpadding='6' border='1'", "cellpadding='8' border='1' style='border:2px solid lightcyan'");

                    // Trailing breaks are stripped five characters at a time so a part does not
                    // end with blank lines.
                    while (str.endsWith("<br/>"))
                        str = str.substring(0, str.length() - 5);//supprime les sauts de ligne de fin

                    // PSY parts become subtitles, after a separator unless they are the first
                    // part; keys must be at least three characters long here.
                    if (chapterParts[i].substring(0, 3).compareTo("PSY") == 0) {
                        if (i > 0) {
                            // Ajout d'un séparateur
                            strBuilder.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                        }
                        str = buildSubtitle(str, styles.subtitleFontSize);
                    } else {
                        // A text containing an h4 heading is appended as it is, after a break, and
                        // flags the next part. That next part loses its leading newlines and
                        // breaks and is wrapped in paragraphStyle.
                        if (str.contains("<h4>")) {
                            strBuilder.append("<br/>");
                            iswarn = true;
                        } else if (iswarn) {
                            iswarn = false;
                            while (str.startsWith("\n"))
                                str = str.substring(1);
                            while (str.startsWith("<br/>"))
                                str = str.substring(5);
                            str = String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.paragraphStyle, str);
                        } else {
                            // AVERTIR, INTRO and ten-character keys starting with SYNTHESE. use
                            // paragraphStyle; every other part uses textStyle.
                            if ((chapterParts[i].compareTo("AVERTIR") == 0) || (chapterParts[i].compareTo("INTRO") == 0) || ((chapterParts[i].length() == 10) && (chapterParts[i].substring(0, 9).compareTo("SYNTHESE.") == 0)))
                                str = String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.paragraphStyle, str);
                            else
                                str = String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.textStyle, str);
                        }
                    }
                }
            }
            strBuilder.append(str);
        }

        if (purchases > 0)
            strBuilder.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");

        strBuilder.append("</div>");
        // The store is closed here, so no later code in this activity may read from it.
        store.close();
        webView.loadDataWithBaseURL(baseUrl, strBuilder.toString(), "text/html", "UTF-8", null);
        // Fades the page in over 2 seconds from the transparency set in onCreate; the listener
        // does nothing when the animation ends.
        webView.animate().alpha(1.0f).setDuration(2000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_OK with returnCode 3 and the chapter number as last_choice, with the
        // same URI flag clearing as finishWithError.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("last_choice", chapterNo);
        returnIntent.putExtra("returnCode", 3);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            returnIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            returnIntent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        super.onBackPressed();
    }
}
