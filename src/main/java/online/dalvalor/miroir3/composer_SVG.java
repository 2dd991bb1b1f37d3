package online.dalvalor.miroir3;

import java.util.Locale;

/** Draws the profile, the left and right percentages of its 17 traits, as an inline SVG of bars. */
class composer_SVG {
    String render(int[] left, int[] right, int widthDp) {
        int width = widthDp * 9 / 10, row = 20, barWidth = width - 60;
        StringBuilder svg = new StringBuilder(String.format(Locale.ENGLISH,
                "<svg xmlns='http://www.w3.org/2000/svg' width='%d' height='%d'>", width, row * left.length));
        for (int i = 0; i < left.length; i++) {
            int y = i * row, split = barWidth * left[i] / 100;
            svg.append(String.format(Locale.ENGLISH,
                    "<text x='0' y='%d' font-size='12' fill='#add8e6'>%d</text>"
                    + "<rect x='30' y='%d' width='%d' height='14' fill='#24649e'/>"
                    + "<rect x='%d' y='%d' width='%d' height='14' fill='#b52c31'/>"
                    + "<text x='%d' y='%d' font-size='10' fill='#ffffff'>%d%% / %d%%</text>",
                    y + 12, i + 1, y, split, 30 + split, y, barWidth - split, 34, y + 11, left[i], right[i]));
        }
        return svg.append("</svg>").toString();
    }
}
