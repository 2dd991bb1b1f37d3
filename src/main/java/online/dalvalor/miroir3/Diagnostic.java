/*
 * Builds one chapter's reading page as HTML and shows it in a WebView, then returns a result to
 * the activity that launched it. onCreate reads the chapter number, name and gender from the
 * launching intent, and the purchase flag, table size and colon-separated list of paragraph keys
 * from the "miroir3" preferences. It fetches each key's text through ChapterStore and renders it
 * by key prefix into titles, subtitles, two-column tables or paragraphs. Without a purchase, only
 * headings and an information notice are shown after the first few entries. errReturn and
 * onBackPressed end the activity with a "returnCode" extra of 1000 or 3.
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

import app.data.HtmlStyles;
import storage.ChapterStore;

import java.util.Locale;

public class Diagnostic extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Chapter number read from the "no_chapitre" extra; sent back as "last_choice" when the user
     * presses back.
     */
    private int chapitre;

    private void errReturn(String msg) {
        Intent i = new Intent();
        i.putExtra("message", msg);
        i.putExtra("returnCode", 1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            setResult(RESULT_OK, i);
            // This call replaces the RESULT_OK set just above, so the caller receives result code
            // 1000 along with the message extra.
            setResult(1000, i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The launching intent itself is reused as the result, so the caller gets its own extras
        // back plus the two added below.
        Intent returnIntent = getIntent();

        returnIntent.putExtra("last_choice", chapitre);
        returnIntent.putExtra("returnCode", 3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            returnIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            returnIntent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * Strips h4 tags and rewraps the text as a centred h5. The point size is 90% of nf using
     * integer math, so nf = 15 gives 13pt. The colour comes from the soustitre string resource.
     */
    private String formatSubtitle(String str, int nf){
        str = str.replaceAll("<h4>", "");
        str = str.replaceAll("</h4>", "");
        String sustitre = getResources().getString(R.string.soustitre);
        String buf = String.format(Locale.ENGLISH, "<h5 style='font: %dpt Stencil; font-weight:500; color:%s; text-align:center'>", 9*nf/10, sustitre);
        buf += str + "</h5>";
        return buf;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
        try {
            setContentView(R.layout.textes);
        } catch (Exception e) {
            errReturn(e.getMessage());
            return;
        }
        WebView web;
        web = findViewById(R.id.web_texte);

        // Width rules: above 1500 px the font is 13pt and the WebView takes 80% of the width;
        // below 800 px the font is 10pt and the layout's own size is kept; otherwise the font is
        // 12pt at 90% width. For example, 1080 px gives a 972 px WebView and 12pt, and 1600 px
        // gives 1280 px and 13pt.
        int largeur, html_font=12;
        largeur=dm.widthPixels;
        int webSize = largeur*90/100;
        // tablette
        if (largeur>1500) {
            html_font = 13;
            webSize = largeur*80/100;
        }
        if (largeur<800) html_font = 10;
        else web.setLayoutParams(new LinearLayout.LayoutParams(webSize, LinearLayout.LayoutParams.MATCH_PARENT));

        Application app_ctx = getApplication();
        Intent act = getIntent();
        String chap_title, buf;
        final String[] t;
        chapitre=act.getIntExtra("no_chapitre", 0);
        chap_title = act.getStringExtra("title");
        setTitle(chap_title);
        String prenom = act.getStringExtra("prenom");
        String sexeS = act.getStringExtra("sexe");
        String file_name;
        SharedPreferences sharedPref = getSharedPreferences("miroir3", Context.MODE_PRIVATE);
        int achats = sharedPref.getInt("achats", 0);
        int max_par = sharedPref.getInt("max_parag_diag", 0);
        String chapterKey = String.format(Locale.ENGLISH, "Chapitre%d", chapitre);
        file_name = sharedPref.getString(chapterKey, "");
        String sc = getResources().getString(R.string.titre);
        ChapterStore scd = new ChapterStore(app_ctx);
        // The preference holds paragraph keys joined by ':'. The split happens before the empty
        // check, and an empty value leaves the page without any WebView content.
        t = file_name.split(":");
        if (file_name.length()<=0) return;
        HtmlStyles htmlStyles = new HtmlStyles(app_ctx, dm);
        StringBuilder h = new StringBuilder(htmlStyles.getScreenPageStart());
        // file_name is reused from here on as the WebView base URL, pointing at the app's files
        // directory so relative resources resolve there.
        file_name = "file://"+getFilesDir().getAbsolutePath()+"/";
        int tm = t.length;
        // Walks back from the end so tm ends on the last entry that is neither empty nor "null";
        // the unpurchased branch appends the information notice at that entry.
        for (tm--; (t[tm].length()==0 || t[tm].isEmpty() || t[tm].compareTo("null")==0); tm--);
        // n counts cells placed in the current table; motiv, fonct and objet mark the open section
        // (1, 2 or 3, 4); msg drops to 0 once a MESSAGE block is shown; testfont 4 means an h4
        // heading was just emitted.
        int n=0, fonct = 0, motiv = 0, objet = 0, msg = -1, testfont = 0;
        int offset = 2;
        StringBuilder str = new StringBuilder();
        for (int tt = 0; tt < t.length; tt++){
            if (t[tt] == null) continue;
            if (t[tt].compareTo("null")==0) continue;
            if (t[tt].length()==0 || t[tt].isEmpty()) continue;

            // Without a purchase, entries at index 0 to 2 still render fully. Later ones only
            // contribute DIAG subtitles, plus the notice at the last entry.
            if (achats == 0 && tt > offset) {
                // non achete... on repere le dernier paragraphe DIAG
                if (t[tt].substring(0,4).equals("DIAG")) {
                    buf = scd.getChapterText(t[tt], sexeS, prenom);
                    h.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                    h.append(formatSubtitle(buf, htmlStyles.subtitleFontSize));
                    h.append("<p>.../...</p>");
                }
                if (tt == tm) {
                    String info = getApplication().getText(R.string.info_texte).toString();
                    // '|' in the info resource marks line breaks, which become <br/>.
                    info = info.replace("|", "<br/>");
                    buf = info;
                    h.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                    h.append("<blockquote style='font-family:Century; font-size:").append(html_font).append("pt; font-style:italic; font-weight:600; color:lightblue; border-left:6px solid lightblue; padding-left:12px'>");
                    h.append(buf).append("</blockquote>");
                }
            } else {
                buf = scd.getChapterText(t[tt], sexeS, prenom);
                if (buf==null) continue;
                // supprime les </li> si pas de </ul> a la fin...
                if(buf.contains("<ul ") && !buf.contains("</ul>") && buf.contains("</li></li>")) {
                    buf = buf.replace("</li></li>", "</li></ul>");
                }
                // Only the first entry whose key starts with MESSAGE becomes a warning blockquote;
                // msg = 0 blocks any later one. substring(0,7) needs a key of at least seven
                // characters.
                if (msg == -1 && t[tt].substring(0,7).compareTo("MESSAGE")==0) {
                    String s = buf.replaceAll("&#146;", "’");
                    s = s.replaceAll("<br/>", "\n");
                    h.append("<blockquote class='avertir'>").append(s).append("</blockquote>\n");
                    h.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                    msg = 0;
                    continue;
                }
                // A seven-character key containing DIAG is a chapter title: its h4 is restyled
                // with the title size and the titre colour, and any open section ends.
                if (t[tt].length() == 7 && t[tt].contains("DIAG")) { // titre
                    h.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                    h.append(buf.replaceAll("<h4>", String.format(Locale.ENGLISH, "<h4 style=\"font-family:Stencil; font-size:%dpt; font-weight:900; color:%s\"> ",htmlStyles.titleFontSize, sc)));
                    // DIAG4 est suivi de paragraphes en table, comme une motivation
                    motiv = t[tt].contains("DIAG4") ? 1 : 0;
                    fonct = 0;
                    objet = 0;
                } else if (t[tt].startsWith("MOTIV-")) { // motivation
                    buf = formatSubtitle(buf, htmlStyles.subtitleFontSize);
                    h.append(buf);
                    n = 0;
                    motiv = 1;
                    fonct = 0;
                    objet = 0;
                } else if (t[tt].startsWith("FONCT-")) { // fonctionnement
                    buf = formatSubtitle(buf, htmlStyles.subtitleFontSize);
                    h.append(buf);
                    n = 0;
                    fonct = 2;
                    motiv = 0;
                    objet = 0;
                }  else if (t[tt].startsWith("ACTIO-")) { // on ajoute un paragraphe en soustitre
                    buf = formatSubtitle(buf, htmlStyles.subtitleFontSize);
                    h.append(buf);
                    n = 0;
                    fonct = 3;
                    motiv = 0;
                    objet = 0;
                } else if (t[tt].startsWith("OBJET-")) { // objet
                    buf = formatSubtitle(buf, htmlStyles.subtitleFontSize);
                    h.append(buf);
                    n = 0;
                    objet=4;
                    motiv = 0;
                    fonct = 0;
                } else if ((motiv == 1 && t[tt].startsWith("MOTIV")) ||
                        (fonct == 2 && t[tt].startsWith("FONCT")) ||
                        (fonct == 3 && t[tt].startsWith("ACTIO")) ||
                        (objet == 4 && t[tt].startsWith("OBJET"))) {
                    // motivation, fonctionnement, actions, objets
                    if (n==0) {
                        str = new StringBuilder("<table cellspacing='3' cellpadding='4' border='0'>");
                        str.append("<tr><th width='50%' style='font-family:Century; font-size:80%; color:#dac9a8; font-weight:350; border:1px solid #3e799e'>");
                        str.append(buf);
                        str.append("</th>");
                        n++;
                    } else if (n==1) {
                        str.append("<th width='50%' style='font-family:Century; font-size:80%; color:#dac9a8; font-weight:350; border:1px solid #3e799e'>");
                        str.append(buf);
                        str.append("</th></tr>");
                        if (max_par == 2) {
                            str.append("</table><br/>");
                            h.append(str);
                            str = new StringBuilder();
                        } else
                            n++;
                    } else if (n==2) {
                        if (max_par == 3) {
                            str.append("<tr><th colspan='2' style='font-family:Century; font-size:80%; color:#dac9a8; font-weight:350; border:1px solid #3e799e'>");
                            str.append(buf);
                            str.append("</th></tr></table><br/>");
                            h.append(str);
                            str = new StringBuilder();
                            n++;
                        } else {
                            str.append("<tr><th width='50%' style='font-family:Century; font-size:80%; color:#dac9a8; font-weight:380; border:1px solid #3e799e'>");
                            str.append(buf);
                            str.append("</th>");
                            n++;
                        }
                    } else {
                        str.append("<th width='50%' style='font-family:Century; font-size:80%; color:#dac9a8; font-weight:300; border:1px solid #3e799e'>");
                        str.append(buf);
                        str.append("</th></tr></table><br/>");
                        h.append(str);
                        str = new StringBuilder();
                        n++;
                    }
                } else if (motiv>0 || fonct>1 || objet>0) {
                    h.append("<p");
                    h.append(htmlStyles.indentStyle);
                    h.append(">");
                    h.append(buf).append("</p>");
                } else if (buf.contains("<h4>")) {
                    h.append(buf.replaceAll("<h4>", String.format(Locale.ENGLISH, "<h4 style=\"font-family:Stencil; font-size:%dpt; font-weight:700; color:%s\">", htmlStyles.titleFontSize,sc)));
                    // Marks that a heading was just written, so the next plain paragraph loses its
                    // leading blank lines.
                    testfont = 4;
                } else {
                    if (testfont == 4) {
                        // Strips leading newlines, then leading <br/> tags, so text right after a
                        // heading starts flush.
                        for (; buf.startsWith("\n"); buf = buf.substring(1, buf.length()));
                        for (; buf.startsWith("<br/>"); buf = buf.substring(5, buf.length()));
                        testfont = 0;
                    }
                    // Text already carrying its own heading tag is appended raw rather than
                    // wrapped in a styled paragraph.
                    if (testfont != 4 && !buf.contains("<h")) {
                        h.append(String.format(Locale.getDefault(),
                                "<p %s>%s</p>", htmlStyles.textStyle, buf));
                    } else
                        h.append(buf);
                }
            }
        }
        // The closing star separator appears only when a purchase is recorded.
        if (achats>0) h.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
        h.append("</div></body></html>");
        // Closed only after every getChapterText call in the loop has run.
        scd.close();
        web.loadDataWithBaseURL(file_name, h.toString(), "text/html", "UTF-8", null);

        // Fades the WebView to full opacity over 1.5 seconds; the listener does nothing when the
        // animation ends.
        web.animate().alpha(1.0f).setDuration(1500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
            }
        });
    }
}
