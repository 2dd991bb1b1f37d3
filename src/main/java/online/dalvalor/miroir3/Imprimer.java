/*
 * Builds a printable HTML birth-chart report from chapter choices kept in shared preferences,
 * shows it in a WebView and sends it to the Android print framework. onCreate reads the person's
 * name, sex, label, birth date and record id from the launching intent and writes a cover. Then,
 * for chapters one to eight, it reads a colon-separated option list, fetches each option's text
 * from ChapterStore and wraps it in HTML. The wrapping is chosen by the chapter number and the
 * option key's prefix. Chapter 1 adds a filled elements table, chapter 8 a profile table, and the
 * BirthChart report is appended last. The styles field is set in onCreate before buildColumns
 * reads it, and reportTitle before printView uses it.
 */
package online.dalvalor.miroir3;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import storage.ChapterStore;
import app.report.BirthChart;
import app.data.HtmlStyles;

import java.util.Locale;

public class Imprimer extends AppCompatActivity {
    /**
     * Raw first name plus birth date, not HTML-escaped; used as the print job and document name.
     */
    private String reportTitle;
    /**
     * Built in onCreate from the application and display metrics; supplies the style attributes
     * and font sizes used by every chapter and by buildColumns.
     */
    private HtmlStyles styles;

    // Text layout: "#COL<columns>-<rows>#cell#cell#...#" followed by an optional closing paragraph
    private String buildColumns(String rawText, String borderColor, String cellStyle, int cellPadding) {
        String columns;
        int rowCount;
        String buffer;
        boolean isTable;

        // Stays empty when rawText has no "#COL" marker, so the method then returns an empty
        // string.
        StringBuilder report = new StringBuilder();
        if (rawText.contains("#COL")) {
            // Everything after the marker; for "#COL2-3#a#b#c#d#e#f#tail" this is
            // "2-3#a#b#c#d#e#f#tail", giving columnCount 2 and rowCount 3.
            columns = rawText.substring(rawText.indexOf("#COL") + 4);
            int separator = columns.indexOf("-", 0);
            int columnCount = Integer.parseInt(columns.substring(0, separator), 10);
            int start = separator + 1;
            // previous always points at the '#' that closed the last field read; it starts at the
            // '#' after the row count.
            int previous = columns.indexOf("#", start);
            rowCount = Integer.parseInt(columns.substring(start, previous));
            // A single column becomes a bulleted list and more columns a centred table; a null
            // borderColor gives a borderless table with fixed padding 8 instead of cellPadding.
            if (columnCount <= 1) {
                report = new StringBuilder("<ul>");
                isTable = false;
            } else {
                if (borderColor == null) {
                    report = new StringBuilder("<table cellspacing='0' cellpadding='8' align='center' border='0'>");
                } else {
                    report = new StringBuilder("<table cellspacing='0' cellpadding='" + cellPadding + "' align='center' border='1' borderColor='" + borderColor + "'>");
                }
                isTable = true;
            }
            // Reads up to rowCount × columnCount cells, each being the text between two
            // consecutive '#'. Once no further '#' exists, the break fires on every remaining row,
            // so nothing more is read.
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    separator = columns.indexOf("#", previous + 1);
                    if (separator == -1) break;
                    buffer = columns.substring(previous + 1, separator);
                    // Only the very first cell carries a width, 100 / columnCount percent by
                    // integer division; 3 columns give 33%.
                    if (i == 0 && j == 0) {
                        if (isTable) {
                            report.append("<tr><td width='").append(100 / columnCount).append("%' ");
                            report.append(cellStyle).append(">").append(buffer).append("</td>");
                        } else {
                            // The ul already draws bullets, so a leading hyphen, en dash or em
                            // dash followed by a space is dropped.
                            if (buffer.substring(0, 2).compareTo("- ") == 0 || buffer.substring(0, 2).compareTo("– ") == 0 || buffer.substring(0, 2).compareTo("— ") == 0) {
                                buffer = buffer.substring(2);
                            }
                            report.append("<li").append(styles.listStyle).append(">").append(buffer).append("</li>");
                        }
                    } else {
                        if (isTable) {
                            // Column 0 opens a row and the last column closes it; middle cells are
                            // plain td elements.
                            if (j == 0) {
                                report.append("<tr><td ").append(cellStyle).append(">").append(buffer).append("</td>");
                            } else if (j == columnCount - 1) {
                                report.append("<td ").append(cellStyle).append(">").append(buffer).append("</td></tr>");
                            } else {
                                report.append("<td ").append(cellStyle).append(">").append(buffer).append("</td>");
                            }
                        } else {
                            if (buffer.substring(0, 2).compareTo("- ") == 0 || buffer.substring(0, 2).compareTo("– ") == 0 || buffer.substring(0, 2).compareTo("— ") == 0) {
                                buffer = buffer.substring(2);
                            }
                            report.append("<li").append(styles.listStyle).append(">").append(buffer).append("</li>");
                        }
                    }
                    previous = separator;
                }
            }
            if (isTable)
                report.append("</table>");
            else
                report.append("</ul>");
            // Text after the last consumed '#' becomes a closing paragraph only when longer than 3
            // characters. In the example, "tail" qualifies. One leading newline and one leading
            // double break are removed first.
            buffer = columns.substring(previous + 1);
            if (buffer.length() > 3) {
                if (buffer.substring(0, 1).compareTo("\n") == 0)
                    buffer = buffer.substring(1);
                if (buffer.length() > 10 && buffer.substring(0, 10).compareTo("<br/><br/>") == 0)
                    buffer = buffer.substring(10);
                report.append("<p").append(styles.textStyle).append(">").append(buffer).append("</p>");
            }
        }
        return report.toString();
    }

    /**
     * Strips h4 tags from the title and wraps it in a bold Stencil h5 at fontSize points with a
     * fixed dark colour; used for "-." section keys in chapter 4 and for PSY keys.
     */
    private String toMinorHeading(String title, int fontSize) {
        String html = title.replaceAll("<h4>", "").replaceAll("</h4>", "");
        return String.format(Locale.ENGLISH, "<h5 style='font: %dpt Stencil; font-weight:700; color:%s'>", fontSize, "#002555") + html + "</h5>";
    }

    /**
     * Same as toMinorHeading, but yields an h4 in a different dark colour; used for DOMAINE and
     * DOMINANT keys.
     */
    private String toHeading(String title, int fontSize) {
        String html = title.replaceAll("<h4>", "").replaceAll("</h4>", "");
        return String.format(Locale.ENGLISH, "<h4 style='font: %dpt Stencil; font-weight:700; color:%s'>", fontSize, "#002035") + html + "</h4>";
    }

    private void printView(WebView webView) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter;
        // From API 21 the adapter takes reportTitle as the document name; older releases use the
        // no-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            printAdapter = webView.createPrintDocumentAdapter(reportTitle);
        else
            printAdapter = webView.createPrintDocumentAdapter();
        // The job name shown by the print system is the app name, a dash and reportTitle.
        String title = getString(R.string.app_name) + " - " + reportTitle;
        // No attributes are preset, so page size and margins are left to the print dialog.
        printManager.print(title, printAdapter, new PrintAttributes.Builder().build());
    }

    private void hideAndPrint(WebView webView, View v) {
        // The clicked button is hidden before the print dialog opens and is not shown again here.
        v.setVisibility(View.GONE);
        printView(webView);
    }

    @Override
    public void onBackPressed() {
        // Hides the report WebView before delegating to the default back behaviour.
        WebView wv = findViewById(R.id.id_web);
        wv.setVisibility(View.GONE);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Template for the chapter 1 table: eleven rows with placeholders N01–N11 for points and
        // V01–V11 for percentages. These are filled from the TabElement preference.
        String tabelement = "<table id='tabelement'  border='1' cellpadding='PADDING' cellspacing='SPACING' width='95%' BGcolor='#f0ffff' align='center'><tr><th colspan='4' class='thtitle'>TABLE OF ASTROLOGICAL ELEMENTS</th></tr><tr><th class='thtitle' width='20%'>ELEMENT</th><th class='thtitle' width='26%'>KEYWORDS</th><th class='thtitle' width='26%'>POINTS</th><th class='thtitle' width='26%'>VALORIZATION</th></tr><tr class='lig1'><th class='element'>FIRE</th><th class='motcle'>ENERGY</th><th class='nb'>N01</th><th class='nb'>V01 %</th></tr><tr class='lig1'><th class='element'>EARTH</th><th class='motcle'>SENSATION</th><th class='nb'>N02</th><th class='nb'>V02 %</th></tr><tr class='lig1'><th class='element'>AIR</th><th class='motcle'>MENTAL</th><th class='nb'>N03</th><th class='nb'>V03 %</th></tr><tr class='lig1'><th class='element'>WATER</th><th class='motcle'>EMOTION</th><th class='nb'>N04</th><th class='nb'>V04 %</th></tr><tr class='lig2'><th class='element'>CARDINAL</th><th class='motcle'>INITIATE</th><th class='nb'>N05</th><th class='nb'>V05 %</th></tr><tr class='lig2'><th class='element'>FIXED</th><th class='motcle'>STABILITY</th><th class='nb'>N06</th><th class='nb'>V06 %</th></tr><tr class='lig2'><th class='element'>MUTABLE</th><th class='motcle'>TRANSMIT</th><th class='nb'>N07</th><th class='nb'>V07 %</th></tr><tr class='lig3'><th class='element'>NORTH</th><th class='motcle'>ELEVATION</th><th class='nb'>N08</th><th class='nb'>V08 %</th></tr><tr class='lig3'><th class='element'>SOUTH</th><th class='motcle'>SECURITY</th><th class='nb'>N09</th><th class='nb'>V09 %</th></tr><tr class='lig3'><th class='element'>EST</th><th class='motcle'>SELF-CENTERED</th><th class='nb'>N10</th><th class='nb'>V10 %</th></tr><tr class='lig3'><th class='element'>WEST</th><th class='motcle'>CENTERED ON OTHER</th><th class='nb'>N11</th><th class='nb'>V11 %</th></tr></table>";

        super.onCreate(savedInstanceState);

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Screen width in density-independent pixels, passed to the profile table builder in
        // chapter 8; 1080 px at density 2.625 gives 411.
        int widthDp = (int) (screenWidth / dm.density);

        setContentView(R.layout.imprimer);

        Application app = getApplication();

        Intent intent = getIntent();
        setTitle("Imprimer");
        String pr = intent.getStringExtra("prenom");
        String se = intent.getStringExtra("sexe");
        String pe = intent.getStringExtra("perso");
        // Name and label are HTML-escaped because they are inserted into the page; a missing extra
        // stays null.
        String prenomHtml = pr == null ? null : TextUtils.htmlEncode(pr);
        String persoHtml = pe == null ? null : TextUtils.htmlEncode(pe);

        SharedPreferences preferences = getSharedPreferences("miroir3", Context.MODE_PRIVATE);
        // Base URL is the app's files directory, so relative references in the generated page
        // resolve against it.
        String baseURL = "file://" + this.getFilesDir().getAbsolutePath() + "/";
        String date_naissance = intent.getStringExtra("date_naissance");
        // Defaults to 0 when the caller passed no id; used only for the BirthChart report.
        long id = intent.getLongExtra("id", 0);
        reportTitle = pr + " " + date_naissance;

        ChapterStore chapterStore = new ChapterStore(app);

        // Chapter i uses the title chapitre[i + 1], so this array needs at least ten entries.
        String[] chapitre = getResources().getStringArray(R.array.chapitre);

        styles = new HtmlStyles(app, dm);

        StringBuilder report = new StringBuilder(styles.getPrintPageStart());

        styles.resetStyles();
        // Cover page: the wheel image from assets, a fixed title and the escaped label.
        report.append("<header class='cover'><img src='file:///android_asset/images/roue4096.jpg' style='width:85mm; height:85mm; margin-top:30mm;' /><br/>");
        report.append("<div style='position:relative; display:block; width:100%; text-align:center'>");
        report.append("<h1 align='center' style='position:relative; top:20mm; text-align:center;'>BIRTH CHART REPORT</h1><br/><br/>");
        report.append("<h2 align='center' style='position:relative; top:30mm; text-align:center;'>").append(persoHtml).append("</h2></div></header>");

        for (int i = 1; i <= 8; i++) {
            // Each "Chapitre<i>" preference holds colon-separated option keys; a missing
            // preference gives "" which splits into one empty key.
            String chaine = preferences.getString(String.format(Locale.ENGLISH, "Chapitre%d", i), "");
            String[] options = chaine.split(":");

            report.append(String.format(Locale.ENGLISH, "<div id='chap%d'>", i));
            report.append(String.format(Locale.ENGLISH, "<h1 class='finpage'>%s</h1>", chapitre[i + 1]));

            if (i == 1) {
                // TabElement holds rows separated by '|', each "points:valorization"; row k fills
                // N and V with number k. For example "3:25" as the first row turns N01 into 3 and
                // V01 into 25.
                String[] lignes = preferences.getString("TabElement", "").split("\\|");
                String tab = tabelement;
                for (int i2 = 0; i2 < lignes.length; i2++) {
                    String[] colonnes = lignes[i2].split(":");
                    tab = tab.replaceAll(String.format(Locale.ENGLISH, "N%02d", i2 + 1), colonnes[0]);
                    tab = tab.replaceAll(String.format(Locale.ENGLISH, "V%02d", i2 + 1), colonnes[1]);
                }
                // Chapter 1 has no continue, so after the table its options also go through the
                // general loop below. This is why that loop checks i == 1 for TEMPERAM keys.
                report.append(tab);
            } else if (i == 4) {
                // type is the current chapter 4 section (1 MOTIV, 2 FONCT, 3 ACTIO, 4 OBJET, 0
                // none). compteur lets only the first MESSAGE be italic, and description marks
                // that a heading was just written.
                int type = 0;
                int compteur = 0;
                boolean description = false;
                String titleColor = getResources().getString(R.string.titre);
                for (String option : options) {
                    // Keys containing "null" and empty keys are skipped, as is any key with no
                    // stored text.
                    if (option == null || option.contains("null")) continue;
                    if (option.length() == 0) continue;
                    String aRemplacer = chapterStore.getChapterText(option, se, prenomHtml);
                    if (aRemplacer == null) continue;
                    // Repairs an unclosed list whose text ends items with a doubled closing tag:
                    // each "</li></li>" becomes "</li></ul>".
                    if (aRemplacer.contains("<ul ") && !aRemplacer.contains("</ul>") && aRemplacer.contains("</li></li>"))
                        aRemplacer = aRemplacer.replace("</li></li>", "</li></ul>");
                    // The first MESSAGE text becomes one italic paragraph, with &#146; turned into
                    // a right quote and breaks into newlines; later MESSAGE keys fall through to
                    // the other branches.
                    if (compteur == 0 && option.substring(0, 7).compareTo("MESSAGE") == 0) {
                        compteur++;
                        aRemplacer = aRemplacer.replaceAll("&#146;", "’");
                        aRemplacer = aRemplacer.replaceAll("<br/>", "\n");
                        report.append("<p><i>").append(aRemplacer).append("</i></p>\n");
                    } else if (option.length() == 7 && option.substring(0, 4).compareTo("DIAG") == 0) {
                        type = 0;
                        aRemplacer = aRemplacer.replaceAll("<h4>", String.format(Locale.ENGLISH, "<h4 style=\"font-family:Stencil; font-size:%dpt; font-weight:900; color:%s\">", styles.titleFontSize, titleColor));
                        report.append(aRemplacer);
                        if (option.startsWith("DIAG4")) type = 1;
                    } else if (aRemplacer.contains("#COL")) {
                        // Column layouts in this chapter use paddingSize as table padding, whereas
                        // the general loop uses marginSize.
                        report.append(buildColumns(aRemplacer, "#002555", styles.paragraphStyle, styles.paddingSize));
                    } else {
                        // In each of the four families, the "-." key is the section heading: it is
                        // written with toMinorHeading at 17pt, sets type and skips the rest. Other
                        // keys of the family only set type and fall through.
                        if (option.substring(0, 5).compareTo("MOTIV") == 0) {
                            if (option.substring(0, 7).compareTo("MOTIV-.") == 0) {
                                report.append(toMinorHeading(aRemplacer, 17));
                                type = 1;
                                continue;
                            }
                            type = 1;
                        }
                        if (option.substring(0, 5).compareTo("FONCT") == 0) {
                            if (option.substring(0, 7).compareTo("FONCT-.") == 0) {
                                report.append(toMinorHeading(aRemplacer, 17));
                                type = 2;
                                continue;
                            }
                            type = 2;
                        } else if (option.substring(0, 5).compareTo("ACTIO") == 0) {
                            if (option.substring(0, 7).compareTo("ACTIO-.") == 0) {
                                report.append(toMinorHeading(aRemplacer, 17));
                                type = 3;
                                continue;
                            }
                            type = 3;
                        } else if (option.substring(0, 5).compareTo("OBJET") == 0) {
                            if (option.substring(0, 7).compareTo("OBJET-.") == 0) {
                                report.append(toMinorHeading(aRemplacer, 17));
                                type = 4;
                                continue;
                            }
                            type = 4;
                        }
                        // While a section is active, every plain text is an indented paragraph;
                        // only a non-DIAG4 DIAG key returns to type 0.
                        if (type > 0) {
                            report.append("<p").append(styles.indentStyle).append(">").append(aRemplacer).append("</p>");
                        } else if (aRemplacer.contains("<h4>")) {
                            // Outside any section, text with an h4 gets the title style and sets
                            // description so the next text is trimmed of leading breaks.
                            aRemplacer = aRemplacer.replaceAll("<h4>", String.format(Locale.ENGLISH, "<h4 style=\"font-family:Stencil; font-size:%dpt; font-weight:900; color:%s\">", styles.titleFontSize, titleColor));
                            report.append(aRemplacer);
                            description = true;
                        } else {
                            if (description) {
                                while (aRemplacer.startsWith("\n"))
                                    aRemplacer = aRemplacer.substring(1);
                                while (aRemplacer.startsWith("<br/>"))
                                    aRemplacer = aRemplacer.substring(5);
                                description = false;
                            }
                            // Text that already contains a heading tag is appended as is; anything
                            // else is wrapped in a paragraph.
                            if (description || aRemplacer.contains("<h"))
                                report.append(aRemplacer);
                            else
                                report.append("<p>").append(aRemplacer).append("</p>\n");
                        }
                    }
                }
                // Chapter 4 closes its own div and skips the general loop.
                report.append("</div>");
                continue;
            } else if (i == 5) {
                for (String option : options) {
                    if (option == null) continue;
                    String aRemplacer = chapterStore.getChapterText(option, se, prenomHtml);
                    if (aRemplacer == null) continue;

                    if (aRemplacer.contains("<ul ") && !aRemplacer.contains("</ul>") && aRemplacer.contains("</li></li>"))
                        aRemplacer = aRemplacer.replace("</li></li>", "</li></ul>");
                    // MT or MS keys that contain '-' or a second "MS" from index 3 become note
                    // paragraphs when their text is under 200 characters; longer texts fall
                    // through to the normal handling.
                    if (option.substring(0, 2).compareTo("MT") == 0 || option.substring(0, 2).compareTo("MS") == 0) {
                        if (option.contains("-") || option.indexOf("MS", 3) != -1) {
                            if (aRemplacer.length() < 200) {
                                aRemplacer = String.format(Locale.ENGLISH, "<p%s>%s</p>", styles.noteStyle, aRemplacer);
                                report.append(aRemplacer);
                                continue;
                            }
                        }
                    }
                    // DOMAINE keys longer than seven characters become headings; all other texts
                    // become text-style paragraphs.
                    if (option.length() > 7 && option.substring(0, 7).compareTo("DOMAINE") == 0) {
                        report.append(toHeading(aRemplacer, styles.titleFontSize));
                    } else {
                        aRemplacer = String.format(Locale.ENGLISH, "<p%s>%s</p>", styles.textStyle, aRemplacer);
                        report.append(aRemplacer);
                    }
                }
                report.append("</div>");
                continue;
            } else if (i == 8) {
                // TabProfil is "signs=houses", each side holding at least 17 colon-separated
                // decimal integers, read into list_sign and list_house.
                String[] profil = preferences.getString("TabProfil", "").split("=");
                int[] list_sign = new int[17];
                int[] list_house = new int[17];
                String[] sign = profil[0].split(":");
                for (int i2 = 0; i2 < 17; i2++) {
                    list_sign[i2] = Integer.parseInt(sign[i2], 10);
                }
                String[] house = profil[1].split(":");
                for (int i2 = 0; i2 < 17; i2++) {
                    list_house[i2] = Integer.parseInt(house[i2], 10);
                }
                ProfileTableBuilder profileTableBuilder = new ProfileTableBuilder();
                StringBuilder tabProfil = new StringBuilder(profileTableBuilder.buildHeader(12, 14, 11));
                // The table width is derived from widthDp computed above.
                tabProfil.append(profileTableBuilder.buildTable(list_sign, list_house, widthDp));

                // The chapter's option list gives one paragraph key per profile row, so it needs
                // at least 17 keys.
                String[] paragraphes = chaine.split(":");
                for (int i2 = 0; i2 < 17; i2++) {
                    if (paragraphes[i2] == null) continue;
                    String aRemplacer = chapterStore.getChapterText(paragraphes[i2], se, prenomHtml);
                    int l;
                    // The first "$$" gets the two-digit sign number and the second the house
                    // number; "Sign $$ house $$" with 5 and 11 becomes "Sign 05 house 11".
                    if ((l = aRemplacer.indexOf("$$")) != -1) {
                        String aRemplace = String.format(Locale.ENGLISH, "%02d", list_sign[i2]);
                        aRemplacer = aRemplacer.substring(0, l) + aRemplace + aRemplacer.substring(l + 2);
                    }
                    if ((l = aRemplacer.indexOf("$$")) != -1) {
                        String aRemplace = String.format(Locale.ENGLISH, "%02d", list_house[i2]);
                        aRemplacer = aRemplacer.substring(0, l) + aRemplace + aRemplacer.substring(l + 2);
                    }
                    tabProfil.append(aRemplacer);
                }
                tabProfil.append("</div>");
                // The profile block is closed with its own div and appended whole; the continue
                // skips the general loop.
                report.append(tabProfil);
                continue;
            }
            // Set after a text with an h4 is written, so the next plain text is trimmed of leading
            // breaks and shown in quote style.
            boolean skipBR = false;
            for (String option : options) {
                if (option == null) continue;
                String aRemplacer = chapterStore.getChapterText(option, se, prenomHtml);
                if (aRemplacer == null) continue;

                // DOMINANT keys longer than eight characters become headings.
                if (option.length() > 8 && option.substring(0, 8).compareTo("DOMINANT") == 0) {
                    report.append(toHeading(aRemplacer, styles.titleFontSize));
                } else {
                    if (aRemplacer.contains("<ul ") && !aRemplacer.contains("</ul>") && aRemplacer.contains("</li></li>"))
                        aRemplacer = aRemplacer.replace("</li></li>", "</li></ul>");
                    // Plain lists are moved out of the surrounding paragraph: the paragraph is
                    // closed before the ul and reopened after it. HTML does not allow a list
                    // inside a p, and this text is wrapped in one below.
                    if (aRemplacer.contains("<ul>") && aRemplacer.contains("</ul>") && aRemplacer.contains("<li>")) {
                        aRemplacer = aRemplacer.replaceAll("<li>", String.format(Locale.ENGLISH, "<li %s>", styles.listStyle)).
                                replaceAll("<ul>", "</p><ul>").replaceAll("</ul>", String.format(Locale.ENGLISH, "</ul><p %s>", styles.textStyle));
                    }
                    // In chapter 2, MT keys become note-style paragraphs.
                    if (i == 2 && option.substring(0, 2).compareTo("MT") == 0) {
                        aRemplacer = String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.noteStyle, aRemplacer);
                        report.append(aRemplacer);
                        continue;
                    }
                    if (aRemplacer.contains("#COL")) {
                        aRemplacer = buildColumns(aRemplacer, "#002555", styles.paragraphStyle, styles.marginSize);
                        report.append(aRemplacer);
                        continue;
                    }
                    // Trailing breaks are removed so paragraphs do not end with blank lines.
                    while (aRemplacer.endsWith("<br/>"))
                        aRemplacer = aRemplacer.substring(0, aRemplacer.length() - 5);
                    if (option.substring(0, 3).compareTo("PSY") == 0) {
                        report.append(toMinorHeading(aRemplacer, styles.subtitleFontSize));
                    } else if (aRemplacer.contains("<h4>")) {
                        skipBR = true;
                        report.append("<br/>").append(aRemplacer);
                    } else {
                        if (skipBR) {
                            skipBR = false;
                            while (aRemplacer.startsWith("\n"))
                                aRemplacer = aRemplacer.substring(1);
                            while (aRemplacer.startsWith("<br/>"))
                                aRemplacer = aRemplacer.substring(5);
                            aRemplacer = String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.quoteStyle, aRemplacer);
                            report.append(aRemplacer);
                        } else if (option.compareTo("AVERTIR") == 0 || option.compareTo("INTRO") == 0 || (option.length() == 10 && option.substring(0, 9).compareTo("SYNTHESE.") == 0)) {
                            aRemplacer = String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.quoteStyle, aRemplacer);
                            report.append(aRemplacer);
                        } else if (i == 1 && option.length() > 9 && option.substring(0, 8).compareTo("TEMPERAM") == 0) {
                            aRemplacer = String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.quoteStyle, aRemplacer);
                            report.append(aRemplacer);
                        } else {
                            // Tidies breaks around tables; a break after a closing table is
                            // replaced by an opening paragraph tag, which the wrapping paragraph
                            // then closes.
                            if (aRemplacer.contains("<br/><b><br/><table"))
                                aRemplacer = aRemplacer.replace("<br/><b><br/><table", "<br/><table");
                            if (aRemplacer.contains("</table><br/>"))
                                aRemplacer = aRemplacer.replace("</table><br/>", "</table><p>");
                            aRemplacer = String.format(Locale.ENGLISH, "<p %s>%s</p>", styles.textStyle, aRemplacer);
                            report.append(aRemplacer);
                        }
                    }
                }
            }
            report.append("</div>");
        }
        // Closes the report body, then appends the chart report built by BirthChart for the record
        // id.
        report.append("</div>").append(new BirthChart(dm, app, id).report);
        final WebView webView = findViewById(R.id.id_web);
        webView.loadDataWithBaseURL(baseURL, report.toString(), "text/html", "UTF-8", null);
        View buttonPrint = findViewById(R.id.id_print);
        // Each tap hides the button and opens the print dialog for the loaded page.
        buttonPrint.setOnClickListener(v -> hideAndPrint(webView, v));
    }
}
