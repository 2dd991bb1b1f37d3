package app.data;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

import online.dalvalor.miroir3.R;

/**
 * Builds style blocks, page headers and inline style attributes for HTML pages. Sizes are scaled
 * from the screen width.
 */
public class HtmlStyles {

    /**
     * This initial empty instance is always replaced by the constructor argument.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    private final Context context;
    public final int titleFontSize;
    public final int subtitleFontSize;
    private final int warningFontSize;
    private final int baseFontSize;
    private final String backgroundColor;
    public final int paddingSize;
    public final int marginSize;
    public String textStyle;
    public String noteStyle;
    public String quoteStyle;
    public String listStyle;
    public String paragraphStyle;
    public String indentStyle;

    public HtmlStyles(Context context, DisplayMetrics metrics) {

        this.metrics = metrics;
        this.context = context;
        backgroundColor = context.getResources().getString(R.string.background);
        // font sizes and spacing scale with the screen width in pixels
        final int width = this.metrics.widthPixels;
        // Width tiers are in pixels. For example, 1080 px gives base 11pt and title 15pt. Exactly
        // 600 px falls into the last tier, because the test above it is strict.
        if (width >= 1600) {
            baseFontSize = 13;
            titleFontSize = 18;
            subtitleFontSize = 17;
            paddingSize = 25;
            marginSize = 25;
            warningFontSize = 16;
        } else if (width >= 1200) {
            baseFontSize = 12;
            titleFontSize = 16;
            subtitleFontSize = 16;
            paddingSize = 20;
            marginSize = 15;
            warningFontSize = 14;
        } else if (width >= 1000) {
            baseFontSize = 11;
            titleFontSize = 15;
            subtitleFontSize = 15;
            paddingSize = 16;
            marginSize = 12;
            warningFontSize = 13;
        } else if (width >600) {
            baseFontSize = 10;
            titleFontSize = 13;
            subtitleFontSize = 12;
            paddingSize = 12;
            marginSize = 9;
            warningFontSize = 11;
        } else {
            baseFontSize = 9;
            titleFontSize = 12;
            subtitleFontSize = 10;
            paddingSize = 10;
            marginSize = 8;
            warningFontSize = 11;
        }
        // Must stay after the size assignments, because the style strings embed those final
        // fields.
        initStyleStrings();
    }

    /**
     * Returns two blocks. The screen block takes its colours from resources; the print block uses
     * fixed dark blue text on white. Fonts load from the app's asset folder.
     */
    private String buildScreenCss() {
        String noteColor = context.getResources().getString(R.string.note);
        String backColor = context.getResources().getString(R.string.background);
        String css ="<style type='text/css' media='screen'>\n" ;
        css += "@font-face { font-family:'Century'; src:url(file:///android_asset/fonts/Century.ttf) format('truetype'); }\n";
        css += "@font-face { font-family:'Stencil'; src:url(file:///android_asset/fonts/Stencil.ttf) format('truetype'); }\n";
        css += String.format(Locale.ENGLISH,"body { margin: 0px; padding:0px; font-family:'Century'; color:%s; background-color:%s }\n",
                noteColor, backColor);
        css += String.format(Locale.ENGLISH, ".txt { font-family:'Century'; font-size:%dpt; text-align: justify; color:%s; font-weight:400; padding-left:%dpx; padding-right:%dpx }\n",
                baseFontSize, noteColor, paddingSize, paddingSize);
        css += String.format(Locale.ENGLISH, ".lst { font-family:'Century'; font-size:%dpt; text-align: left; color:%s; font-weight:900; margin-left:10%%; padding-left:%dpx; padding-right:%dpx }\n",
                baseFontSize * 108 / 100, noteColor, paddingSize, paddingSize);
        css += String.format(Locale.ENGLISH, ".motcle { font-family:'Century'; font-size:%dpt; text-align: left; color:#fddd99; font-weight:700; padding-left:%dpx; padding-right:%dpx }\n",
                baseFontSize * 105 / 100, paddingSize, paddingSize);
        css += String.format(Locale.ENGLISH, ".diagnostic { font-family:'Century'; font-size:%dpt; text-align:center; color:#ffffff; font-weight:300;  }\n",
                baseFontSize * 70 / 100);
        css += ".pp { font-family:'Century'; text-align: center; color:#fddd99; font-weight:900; }\n";
        String titleColor = context.getResources().getString(R.string.titre);
        css += String.format(Locale.ENGLISH, "H3 { font-family: 'Stencil'; font-size:%dpt; text-align: left; color:%s; font-weight:500; }\n",
                titleFontSize * 105 / 100, titleColor);
        css += String.format(Locale.ENGLISH, "H4 { font-family: 'Stencil'; font-size:%dpt; text-align: left; color:%s; font-weight:700; }\n",
                titleFontSize, titleColor);
        String subTitleColor = context.getResources().getString(R.string.soustitre);
        css += String.format(Locale.ENGLISH, "H5 { font-family: 'Stencil'; font-size:%dpt; text-align: left; color:%s; font-weight:700; }\n",
                subtitleFontSize, subTitleColor);
        css += "B { color: #b52c31; font-weight:600; }\n";
        css += "I { color: #a832cc; font-style:italic; font-weight:400 }\n";
        css += String.format(Locale.ENGLISH, ".avertir { border-left:5px solid #ee00ff; margin-left:0px; margin-right:0px; padding-left:8px; font-family:Century; font-size:%dpt; color:#ee00ff; font-style:italic; font-weight:400; }\n",
                warningFontSize);
        // "%%" writes a literal percent sign. A lone "%" here would make String.format throw.
        css += String.format(Locale.ENGLISH, ".fin { display:block; width:100%%; font-size:%dpt; text-align:center; margin-top:10px; margin-bottom:%dpx; color:#ffe4c4; font-weight:600; }\n",
                baseFontSize * 90 / 100, marginSize);
        css += "</style>";
        css += "<style type='text/css' media='print'>\n";
        css += String.format(Locale.ENGLISH, "body { margin: 0px; padding:0px; font-family: Century; color:%s; background-color:white }\n", "#001050");
        css += String.format(Locale.ENGLISH, ".txt { font-family:'Century'; font-size:%dpt; text-align: justify; color:%s; font-weight:400; padding-left:%dpx; padding-right:%dpx }\n",
                baseFontSize, "#001050", paddingSize, paddingSize);
        css += String.format(Locale.ENGLISH, ".lst { font-family:'Century'; font-size:%dpt; text-align: justify; color:%s; font-weight:900; padding-left:%dpx; padding-right:%dpx }\n",
                baseFontSize, "#001050", paddingSize, paddingSize);
        css += String.format(Locale.ENGLISH, ".pvalue { font-family: Century; font-size:%dpt; text-align: left; color:%s; font-weight:800; padding-left:%dpx; padding-right:%dpx }\n",
                baseFontSize, "#001050", paddingSize, paddingSize);
        css += String.format(Locale.ENGLISH, ".svalue { font-family: Century; font-size:%dpt; text-align: left; color:%s; font-weight:300; padding-left:%dpx; padding-right:%dpx }\n",
                baseFontSize, "#001050", paddingSize, paddingSize);
        String title = context.getResources().getString(R.string.titre);
        css += String.format(Locale.ENGLISH, "H4 { font-family: Stencil; font-size:%dpt; text-align: left; color:%s; font-weight:900; }\n",
                titleFontSize, title);
        css += String.format(Locale.ENGLISH, "H5 { font-family: Stencil; font-size:%dpt; text-align: left; color:%s; font-weight:900; }\n",
                subtitleFontSize, title);
        css += ("</style>");
        return css;
    }

    /**
     * The sizes are written as fixed pixel values and rescaled at the end. The 28px row height is
     * not rescaled.
     */
    private String buildTableCss() {
        String css ="<style type='text/css'>\n" ;
        css += ".thtitle { font-family:Century; font-size:14px; font-weight:400; color:#ffc; background-color: #123; height:28px; }\n"+
               ".nb { width:25%; color:#ffc; }\n" +
               ".motcle { width:25%; font-family:Century; font-size: 11px; color: #e2e2a3; background-color:#001; font-weight:900; }\n" +
               "#tabelement { border: solid 3px #255575; background-color:#001; }\n" +
               " .element { width:25%; font-family:Century; font-size:12px; color:#e2e2a3; }\n";
        css += String.format(Locale.ENGLISH, ".avertir { border-left:5px solid #ff00ff; padding-left:10px; font-family:Century; font-size:%dpt; color:#ff00ff; font-style:italic; font-weight:500; }\n",
                warningFontSize);
        css += String.format(Locale.ENGLISH, ".fin { display:block; width:100%%; font-size:%dpt; text-align:center; margin-top:10px; margin-bottom:%dpx; color:#ffe4c4; font-weight:600; }\n",
                baseFontSize * 90 / 100, marginSize);
        css += "</style>";
        // Each pass rewrites every match in the whole block. baseFontSize is at most 13, so the
        // first pass never produces "14px", and the second pass only changes the original title
        // size.
        css = css.replaceAll("11px", String.format(Locale.ENGLISH, "%dpx", baseFontSize));
        css = css.replaceAll("14px", String.format(Locale.ENGLISH, "%dpx", warningFontSize));
        return css;
    }

    /**
     * Fixed pt and mm sizes, independent of the screen metrics.
     */
    private String buildPrintCss() {
        String css = "<style type='text/css' media='print'>\n" ;
        css += "body { margin: 5mm; padding:0mm; font-family:'Century'; color:#6000A0; font-size:12pt; background-color:#ffffff }\n";
        css += ".txt { font-family: 'Century'; font-size:13pt; line-height:110%; text-align:justify; font-weight:400; padding-left:10%; padding-right:10%; color:#001050 }\n";
        css += ".lst { font-family: 'Century'; font-size:13pt; line-height:110%; text-align:justify; font-weight:900; padding-left:10%; padding-right:10%; color:#001050  }\n";
        css += "H1 { font-family: 'Stencil'; font-size:20pt; text-align: left; color:#3B155B; font-weight:900; text-align:center }\n";
        css += "H2 { font-family: 'Stencil'; font-size:17pt; text-align: left; color:#3B155B; font-weight:900; text-align:center }\n";
        css += "H3 { font-family: 'Stencil'; font-size:16pt; text-align: left; color:#3B155B; font-weight:900; text-align:center }\n";
        css += "H4 { font-family: 'Stencil'; font-size:15pt; text-align: left; color:#3B155B; font-weight:900; }\n";
        css += "H5 { font-family: 'Stencil'; font-size:14pt; text-align: left; color:#3B155B; font-weight:900; }\n";
        css += "B { font-weight:600;  color: #001035; }\n";
        css += "I { font-weight:600; font-style: italic }\n";
        // The cover fills the first printed page and forces a page break after it.
        css += ".cover { position:absolute; display:block; top:0; left:0; width:100%; height:100%; text-align:center; margin-top:30mm; page-break-after:always  }\n";
        css += ".finpage { page-break-before: always }\n";
        css += ".aprespage { page-break-after: always }\n";
        css += "table { page-break-after:auto }\n";
        css += "tr    { page-break-inside:avoid; page-break-after:auto }\n";
        css += "td    { page-break-inside:avoid; page-break-after:auto }\n";
        // Lets a table's header and footer repeat on each printed page when the table spans pages.
        css += "thead { display:table-header-group }\n";
        css += "tfoot { display:table-footer-group }\n";
        css += "</style>\n";
        return css;
    }

    /**
     * Each string starts with a space so it can follow a tag name directly, as in "<p" + textStyle
     * + ">".
     */
    private void initStyleStrings() {

        String color_paragraph = context.getResources().getString(R.string.texte);
        textStyle = String.format(Locale.ENGLISH, " style='font-family:Century; font-size:%dpt; color:%s; text-align:justify; padding-bottom:10px; line-height:115%%; padding-left:2%%; padding-right:2%%'",
            baseFontSize, color_paragraph);
        String color_note = context.getResources().getString(R.string.note);
        noteStyle = String.format(Locale.ENGLISH, " style='font-family:Century; font-size:%dpt; font-style:italic; font-weight:500; color:%s; text-align:right; padding-bottom:4px'",
            baseFontSize * 86 / 100, color_note);
        // Double quotes around the attribute, because the font-family value inside uses single
        // quotes.
        quoteStyle = String.format(Locale.ENGLISH, " style=\"font-family:'Century'; font-size:%dpt; color:%s; font-style: italic; text-align:justify; padding-bottom:%dpx\"",
            baseFontSize, color_paragraph, paddingSize);
        String color_list = context.getResources().getString(R.string.liste);
        // Integer halving: a marginSize of 9 gives a 4px left margin.
        listStyle = String.format(Locale.ENGLISH, " style='font-family:Century; font-size:%dpt; color:%s; list-style-type: square; margin-left:%dpx'",
                baseFontSize, color_list, marginSize / 2);
        String color_indent = context.getResources().getString(R.string.texte);
        // The row height is 1.5 times the base size, in px. For example, base 11 gives 33/2 =
        // 16px.
        paragraphStyle = String.format(Locale.ENGLISH, " style=\"font-family:'Century'; font-size:%dpt; color:%s; text-align:left; padding-left: %dpx; height:%dpx\"",
            baseFontSize, color_indent, marginSize / 2, baseFontSize * 3 / 2);
        indentStyle = String.format(Locale.ENGLISH, " style=\"font-family:'Century'; font-size:%dpt; color:%s; text-align:left; margin-left:%dpx\"",
                baseFontSize * 100 / 100, color_indent, marginSize * 2);
    }

    /**
     * Leaves html, body and the wrapping div open. The caller appends the content and the closing
     * tags.
     */
    public String getScreenPageStart() {
        String pageStart = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">" + buildScreenCss() + "</head>";
        String pageTitleColor = context.getResources().getString(R.string.lightblue);
        pageStart += String.format(Locale.ENGLISH, "<body style='margin-left:10px; margin-right:14px; background-color:%s; padding:0px'>" +
            "<div style=\"width:100%%; margin:0px; padding-left:5px; padding-right:5px; padding-top:0px; padding-bottom:%dpx; background-color:%s; color:%s; font-family:'Century'\">",
            backgroundColor, paddingSize, backgroundColor, pageTitleColor);
        return pageStart;
    }

    /**
     * pageType 1 selects the table stylesheets and adds buildTableCss. Any other value selects the
     * plain stylesheet.
     */
    public String getPageStart(int pageType) {
        String pageStart;
        int padding;
        // The cast truncates. For example, 1200 px at density 2.0 is 600dp and selects the wide
        // sheets, while 1199 px gives 599dp.
        int widthDp =(int) (metrics.widthPixels / metrics.density);
        if (widthDp >= 600) {
            if (pageType == 1) {
                pageStart = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><link rel=\"stylesheet\" href=\"file:///android_asset/tab.css\">\n";
            } else {
                pageStart = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><link rel=\"stylesheet\" href=\"file:///android_asset/style.css\">\n";
            }
            padding = 8;
        } else {
            if (pageType == 1) {
                pageStart = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><link rel=\"stylesheet\" href=\"file:///android_asset/tab1.css\">\n";
            } else {
                pageStart = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><link rel=\"stylesheet\" href=\"file:///android_asset/style1.css\">\n";
            }
            padding = 4;
        }
        if (pageType == 1) pageStart += buildTableCss();
        pageStart += "</head>";
        final String backColor = context.getResources().getString(R.string.background);
        pageStart += String.format(Locale.ENGLISH,"<body style='margin-left:10px; margin-right:10px; background-color:%s; padding:0px'>" +
            "<div style=\"width:100%%; margin:0px; padding-left:5px; padding-right:5px; padding-top:0px; padding-bottom:%dpx; background-color:%s; font-family:'Century' \">",
            backColor, padding, backColor);
        return pageStart;
    }

    /**
     * Uses fixed colours only, with no resource lookups, so the printed output does not follow the
     * screen theme.
     */
    public String getPrintPageStart() {
        String pageStart = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">" + buildPrintCss() + "</head>";
        pageStart += "<body style='margin:0; background-color:#FFFAEE; color:#001550; padding:15mm'>" +
            "<div style=\"width:100%; margin:0px; padding-left:5px; padding-right:5px; padding-top:0px; font-family:'Century'\">";
        return pageStart;
    }

    /**
     * Replaces the screen-sized strings with relative sizes and one fixed colour, and drops
     * font-family. Only the constructor rebuilds the original strings.
     */
    public void resetStyles() {

        this.textStyle = " style='color:#001550; text-align:justify; padding-bottom:10px; line-height:115%; padding-left:2%; padding-right:2%; font-size:100%'";
        this.noteStyle = " style='color:#001550; text-align:justify; padding-bottom:10px; font-style:italic; line-height:110%; padding-left:2%; padding-right:2%; font-size:95%'";
        this.quoteStyle = " style='color:#001550; text-align:justify; padding-bottom:10px; line-height:115%; padding-left:2%; padding-right:2%; font-size:105%'";
        this.listStyle = " style='color:#001550; font-size:105%; list-style-type: square; margin-left:5%; font-weight:400'";
        this.paragraphStyle = " style='color:#001550; font-size:100%; text-align:left; padding-left:8%; height:30px'";
        this.indentStyle = " style='color:#001550; font-size:95%; text-align:left; margin-left:4%'";
    }
}
