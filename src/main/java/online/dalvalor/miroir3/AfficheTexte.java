/*
 * Shows one chapter of text as an HTML page in a WebView, built from the launching Intent's
 * chapter number, first name and sex and from values saved in the "miroir3" shared preferences.
 * onCreate sizes the WebView and the notice font from the screen width, then picks a path: chapter
 * 8 draws an SVG profile chart and appends one text per profile index; chapter 1 fills an element
 * table and then goes on like the others; every other chapter appends the texts whose keys are
 * stored for it. Without a purchase the texts are cut short and an info notice is shown. The
 * caller reads the outcome from the "returnCode" extra of the result.
 */
package online.dalvalor.miroir3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import storage.ChapterStore;
import app.data.HtmlStyles;

import java.util.Locale;

public class AfficheTexte extends AppCompatActivity
{
    /**
     * Chapter on screen, read from the "no_chapitre" extra in onCreate; onBackPressed sends it
     * back as "last_choice" so the caller knows which chapter was open.
     */
    private int chapterNumber;

    /**
     * Ends with RESULT_OK but with returnCode 1000 and the error text, so the caller tells a
     * failure apart by returnCode rather than by the result code.
     */
    private void finishWithError(String message)
    {
        Intent intent = new Intent();
        intent.putExtra("message", message);
        intent.putExtra("returnCode", 1000);
        // On API 26 and later the URI grant flags are cleared from the result Intent before it is
        // handed back.
        if(Build.VERSION.SDK_INT >= 26)
        {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // The launching Intent is reused as the result, so its original extras return to the
        // caller along with last_choice and returnCode 3.
        Intent ret = getIntent();
        ret.putExtra("last_choice",chapterNumber);
        ret.putExtra("returnCode",3);
        if(Build.VERSION.SDK_INT >= 26)
        {
            ret.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ret.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        setResult(Activity.RESULT_OK, ret);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceStates)
    {
        super.onCreate(savedInstanceStates);
        final DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        // Screen width in dp, passed to the SVG renderer; e.g. 1080 px at density 2.625 gives 411.
        final int currentWidthDp = (int) (dm.widthPixels / dm.density);
        try
        {
            setContentView(R.layout.textes);
        } catch(Exception e)
        {
            // If the layout cannot be set, the exception message goes back to the caller and
            // nothing else is built.
            finishWithError(e.getMessage());
            return;
        }
        int fontSize;
        // The font size in pt is used only by the notice blockquote and depends on the pixel
        // width. Under 800 px it is 10 and the WebView keeps its layout width. Above 1500 px it is
        // 13 and the WebView is 80% wide, e.g. 1600 px gives 1280. From 800 to 1500 px it is 12
        // and the WebView is 90% wide, e.g. 1080 px gives 972.
        if(dm.widthPixels < 800)
            fontSize = 10;
        else
        {
            if(dm.widthPixels > 1500)
            {
                fontSize = 13;
                int hsize = (dm.widthPixels * 80) / 100;
                WebView aff_web = findViewById(R.id.web_texte);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(hsize, LinearLayout.LayoutParams.MATCH_PARENT);
                aff_web.setLayoutParams(lp);
            }
            else
            {
                fontSize = 12;
                int hsize = (dm.widthPixels * 90) / 100;
                WebView aff_web = findViewById(R.id.web_texte);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(hsize, LinearLayout.LayoutParams.MATCH_PARENT);
                aff_web.setLayoutParams(lp);
            }
        }

        final Application app = getApplication();
        final Intent intent = getIntent();
        chapterNumber = intent.getIntExtra("no_chapitre", 0);
        final String firstname = intent.getStringExtra("prenom");
        final String sex = intent.getStringExtra("sexe");
        setTitle(intent.getStringExtra("title"));
        final SharedPreferences sp = getSharedPreferences("miroir3", 0);
        final int achats = sp.getInt("achats", 0);
        // Colon-separated text keys saved for this chapter under "Chapitre<n>", e.g. Chapitre3;
        // Locale.ENGLISH keeps the digits ASCII, and the default is empty.
        String chapterChoice = sp.getString(String.format(Locale.ENGLISH, "Chapitre%d", chapterNumber), "");
        String infoText;
        HtmlStyles htmlStyles = new HtmlStyles(app, dm);
        StringBuilder html_str = new StringBuilder(htmlStyles.getPageStart(chapterNumber));
        // Base URL for relative resources in the generated HTML, pointing at the app's private
        // files directory.
        String baseURL = "file://" + getFilesDir().getAbsolutePath() + "/";
        final ChapterStore db_thm = new ChapterStore(app);
        // The notice text is filled only when "achats" is 0; each '|' in the string resource
        // becomes an HTML line break.
        if(achats == 0)
            infoText = getApplication().getText(R.string.info_texte).toString().replace("|", "<br/>");
        else
            infoText = "";
        if(chapterNumber == 1)//tableau des éléments
        {
            String ph = sp.getString("TabElement", "");
            // TabElement holds '|'-separated entries, each "points:valorization", in the row order
            // of the table below.
            String[] fo = ph.split("\\|");
            String mainForm = "<table id='tabelement'  border='0' cellpadding='PADDING' cellspacing='SPACING' width='95%' BGcolor='#f0ffff' align='center'><tr><th colspan='4' class='thtitle'>TABLE OF ASTROLOGICAL ELEMENTS</th></tr><tr><th class='thtitle' width='20%'>ELEMENT</th><th class='thtitle' width='26%'>KEYWORDS</th><th class='thtitle' width='26%'>POINTS</th><th class='thtitle' width='26%'>VALORIZATION</th></tr><tr class='lig1'><th class='element'>FIRE</th><th class='motcle' style='background-color:#008090'>ENERGY</th><th class='nb'>N01</th><th class='nb'>V01 %</th></tr><tr class='lig1'><th class='element'>EARTH</th><th class='motcle' style='background-color:#008090'>SENSATION</th><th class='nb'>N02</th><th class='nb'>V02 %</th></tr><tr class='lig1'><th class='element'>AIR</th><th class='motcle' style='background-color:#008090'>MENTAL</th><th class='nb'>N03</th><th class='nb'>V03 %</th></tr><tr class='lig1'><th class='element'>WATER</th><th class='motcle' style='background-color:#008090'>EMOTION</th><th class='nb'>N04</th><th class='nb'>V04 %</th></tr><tr class='lig2'><th class='element'>CARDINAL</th><th class='motcle' style='background-color:#24649e'>INITIATE</th><th class='nb'>N05</th><th class='nb'>V05 %</th></tr><tr class='lig2'><th class='element'>FIXED</th><th class='motcle' style='background-color:#24649e'>STABILITY</th><th class='nb'>N06</th><th class='nb'>V06 %</th></tr><tr class='lig2'><th class='element'>MUTABLE</th><th class='motcle' style='background-color:#24649e'>TRANSMIT</th><th class='nb'>N07</th><th class='nb'>V07 %</th></tr><tr class='lig3'><th class='element'>NORTH</th><th class='motcle' style='background-color:#006e91'>ELEVATION</th><th class='nb'>N08</th><th class='nb'>V08 %</th></tr><tr class='lig3'><th class='element'>SOUTH</th><th class='motcle' style='background-color:#006e91'>SECURITY</th><th class='nb'>N09</th><th class='nb'>V09 %</th></tr><tr class='lig3'><th class='element'>EST</th><th class='motcle' style='background-color:#006e91'>SELF-CENTERED</th><th class='nb'>N10</th><th class='nb'>V10 %</th></tr><tr class='lig3'><th class='element'>WEST</th><th class='motcle' style='background-color:#006e91'>CENTERED ON OTHER</th><th class='nb'>N11</th><th class='nb'>V11 %</th></tr></table>";
            // Entry i fills the placeholders numbered i+1 with two digits, e.g. entry 0 "5:12"
            // turns N01 into 5 and V01 into 12. Every entry must contain a ':' so that elements[1]
            // exists.
            for(int i = 0; i < fo.length; i++)
            {
                String[] elements = fo[i].split(":");
                String find = String.format(Locale.ENGLISH, "N%02d", i + 1);
                mainForm = mainForm.replaceAll(find, elements[0]);
                find = String.format(Locale.ENGLISH, "V%02d", i + 1);
                mainForm = mainForm.replaceAll(find, elements[1]);
            }
            html_str.append(mainForm);
        }
        else
        {
            if(chapterNumber == 8)//graphique du profil
            {
                // TabProfil holds two '='-separated halves, natal then solar, and each half must
                // have at least 17 ':'-separated decimal integers for the parsing below to
                // succeed.
                int[] iNatal = new int[17], iSolar = new int[17];
                String ph = sp.getString("TabProfil", "");
                String[] d = ph.split("=");;
                String[] wk = d[0].split(":");
                for(int i = 0; i < 17; i++)
                    iNatal[i] = Integer.parseInt(wk[i], 10);
                wk = d[1].split(":");
                for(int i = 0; i < 17; i++)
                    iSolar[i] = Integer.parseInt(wk[i], 10);
                // The chart is rendered from both series and the dp width, and it is placed above
                // the texts.
                composer_SVG svg = new composer_SVG();
                String chartSVG = svg.render(iNatal, iSolar, currentWidthDp);
                html_str.append(chartSVG);
                // Text key i of the stored choice pairs with natal value i and solar value i.
                wk = chapterChoice.split(":");
                for(int i = 0; i < 17; i++)
                {
                    // Without a purchase only the first text (index 0) is shown, followed by an
                    // ellipsis and the info notice.
                    if(achats == 0 && i > 0)
                    {
                        String avert = String.format(Locale.ENGLISH, "<p>.../...</p><blockquote style='font-family:Century; font-size:%dpt; font-style:italic; font-weight:600; color:lightblue; border-left:5px solid lightblue; padding-left:12px'>%s</blockquote>", fontSize, infoText);
                        html_str.append(avert);
                        break;
                    }
                    if(wk[i] == null)
                        continue;
                    String desc = db_thm.getChapterText(wk[i], sex, firstname);
                    int p;
                    // The first "$$" in a text becomes the natal value and the next one the solar
                    // value, each zero-padded to two digits, e.g. natal 7 gives "07".
                    if((p = desc.indexOf("$$")) != -1)
                    {
                        String repl = String.format(Locale.ENGLISH, "%02d", iNatal[i]);
                        desc = desc.substring(0, p) + repl + desc.substring(p + 2);
                    }
                    if((p = desc.indexOf("$$")) != -1)
                    {
                        String repl = String.format(Locale.ENGLISH, "%02d", iSolar[i]);
                        desc = desc.substring(0, p) + repl + desc.substring(p + 2);
                    }
                    // Texts that contain a value table get a top margin on that table, and inline
                    // styling replaces the pvalue class.
                    if(desc.contains("class='pvalue'"))
                    {
                        desc = desc.replace("<table cellspacing='0' cellpadding=\"2\" border=\"0\" align='center'>", "<table cellspacing='0' cellpadding='2' border='0' align='center' style='margin-top:24px'>");
                        desc = desc.replace("class='pvalue'", "style='font-family:Century; font-size:80%; border:1px solid lightblue; color:lightcyan; font-weight:700; padding-top:5px; padding-bottom:5px; background-color:#141455'");
                    }
                    html_str.append(desc);
                }
                // The page is closed off and the store released, then the HTML is loaded into the
                // WebView, which fades in from transparent over 1.5 seconds.
                html_str.append("</div></body>");
                db_thm.close();
                final WebView web = findViewById(R.id.web_texte);
                web.setVisibility(View.VISIBLE);
                web.setAlpha(0.0f);
                web.loadDataWithBaseURL(baseURL, html_str.toString(), "text/html", "UTF-8", null);
                web.animate().alpha(1.0f).setDuration(1500).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator anim)
                    {
                    }
                });
                // Returning here keeps the generic path below from appending this chapter's texts
                // a second time.
                return;
            }
        }
        // Reached for chapter 1 after its table and for every chapter except 8; the WebView
        // content is loaded only inside this branch.
        if(chapterChoice.length() > 1)
        {
            final String[] articles = chapterChoice.split(":");
            for(int i = 0; i < articles.length; i++)
            {
                // Null keys, the literal "null" and empty keys are skipped before the purchase
                // check.
                if(articles[i] == null)
                    continue;
                if(articles[i].compareTo("null") == 0)
                    continue;
                if(articles[i].length() == 0)
                    continue;
                if(articles[i].isEmpty())
                    continue;
                // Without a purchase the loop stops when a usable key sits at index 2, so only
                // keys 0 and 1 precede the two ellipsis paragraphs and the info notice.
                if(achats == 0 && i == 2)
                {
                    String avert = String.format("<p%s>.../...</p><p%s>.../...</p>", htmlStyles.textStyle,htmlStyles.textStyle);
                    html_str.append(avert);
                    avert = String.format(Locale.ENGLISH, "<blockquote style='font-family:Century; font-size:%dpt; font-style:italic; font-weight:600; color:lightblue; border-left:5px solid lightblue; padding-left:12px'>%s</blockquote>", fontSize, infoText);
                    html_str.append(avert);
                    break;
                }
                final String article = db_thm.getChapterText(articles[i], sex, firstname);
                if(article != null)
                {
                    // Keys that name a quarter or a modality get a star separator row before their
                    // text.
                    if(articles[i].contains("QUART") || articles[i].contains("FIXE") || articles[i].contains("MUTABLE") || articles[i].contains("CARDINAL"))
                        html_str.append("<div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div><br/>");
                    // Keys longer than 8 characters that contain "ELEMENT." are wrapped in the
                    // avertir paragraph class; all others go in a plain paragraph.
                    String modele = (articles[i].length() > 8 && articles[i].contains("ELEMENT.")) ? "<p class='avertir'>%s</p>" : "<p>%s</p>";
                    String art_format = String.format(Locale.ENGLISH, modele, article);
                    html_str.append(art_format);
                }
            }
            // A closing star row ends the page, then the WebView is loaded and faded in the same
            // way as on the chapter 8 path.
            html_str.append("<br/><div align='center' class='fin'>✭✭✭\u00a0\u00a0\u00a0✭\u00a0\u00a0\u00a0✭✭✭</div>");
            html_str.append("</div></body>");
            db_thm.close();
            final WebView web = findViewById(R.id.web_texte);
            web.setVisibility(View.VISIBLE);
            web.setAlpha(0.0f);
            web.loadDataWithBaseURL(baseURL, html_str.toString(), "text/html", "UTF-8", null);
            web.animate().alpha(1.0f).setDuration(1500).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator anim)
                {
                }
            });
        }
    }
}
