package online.dalvalor.miroir3;

import java.util.Locale;

/** The profile, the left and right percentages of its 17 traits, as an HTML table for print. */
class ProfileTableBuilder {
    String buildHeader(int titleSize, int headerSize, int cellSize) {
        return String.format(Locale.ENGLISH, "<div id='profil'><h3 style='font-size:%dpt'>PROFILE</h3>"
                + "<style>#profil th { font-size:%dpt } #profil td { font-size:%dpt }</style>", titleSize, headerSize, cellSize);
    }

    String buildTable(int[] left, int[] right, int widthDp) {
        StringBuilder table = new StringBuilder(String.format(Locale.ENGLISH,
                "<table width='%d' border='1' cellspacing='0' align='center'><tr><th>Trait</th><th>Left</th><th>Right</th></tr>", widthDp * 9 / 10));
        for (int i = 0; i < left.length; i++) {
            table.append(String.format(Locale.ENGLISH, "<tr><td>%d</td><td>%d %%</td><td>%d %%</td></tr>", i + 1, left[i], right[i]));
        }
        return table.append("</table>").toString();
    }
}
