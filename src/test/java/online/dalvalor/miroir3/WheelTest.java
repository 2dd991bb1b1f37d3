package online.dalvalor.miroir3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h800dp")
public class WheelTest {
    /** Keeps the colour and place of each planet's glyph (a letter a-m) and the colours of the lines drawn solid and dashed. */
    private static class Recorder extends Canvas {
        final Map<Character, Integer> colours = new HashMap<>();
        final Map<Character, Double> angles = new HashMap<>();   // degrees around the wheel's centre
        final Set<Integer> solid = new HashSet<>();
        final Set<Integer> dashed = new HashSet<>();
        final float centre;
        int drawnPixels;

        Recorder(Bitmap bitmap) {
            super(bitmap);
            centre = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only single letters a-m drawn with the FILL style count as planet glyphs.
            if (text.matches("[a-m]") && paint.getStyle() == Paint.Style.FILL) {
                colours.put(text.charAt(0), paint.getColor());
                // 0° is to the right of the centre and counter-clockwise angles are positive,
                // since y is flipped. Values run from -180 to 180; a glyph 10 px straight above
                // the centre gives 90°.
                angles.put(text.charAt(0), Math.toDegrees(Math.atan2(centre - y, x - centre)));
            }
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            (paint.getPathEffect() == null ? solid : dashed).add(paint.getColor());
            super.drawLine(startX, startY, stopX, stopY, paint);
        }
    }

    private static Recorder draw(Activity wheel) {
        View view = ((android.view.ViewGroup) wheel.findViewById(android.R.id.content)).getChildAt(0);   // the wheel's own view
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // A white background lets the loop below count drawn pixels as non-white ones.
        bitmap.eraseColor(Color.WHITE);
        Recorder canvas = new Recorder(bitmap);
        view.draw(canvas);
        // Every 4th pixel in each direction is sampled. Each sample stands for 16 pixels, so more
        // than 1000 samples means about 16000 drawn pixels.
        for (int x = 0; x < bitmap.getWidth(); x += 4) {
            for (int y = 0; y < bitmap.getHeight(); y += 4) {
                if (bitmap.getPixel(x, y) != Color.WHITE) canvas.drawnPixels++;
            }
        }
        return canvas;
    }

    @Test
    public void mapChoiceIsStoredAndBothWheelsAreDrawn() {
        Main main = AppFlow.startWithNative(0);
        Recorder european = draw(AppFlow.open(main, R.id.id_carte));
        assertTrue(european.drawnPixels > 1000);
        assertEquals(Color.rgb(255, 215, 0), (int) european.colours.get('a'));      // the Sun in gold
        assertEquals(Color.rgb(255, 255, 0), (int) european.colours.get('b'));      // the Moon in yellow

        shadowOf(main).clickMenuItem(R.id.carte_americaine);
        // The menu stores map type 2, and the next click passes it to the wheel.
        assertEquals(2, main.getSharedPreferences("miroir3", 0).getInt("type_carte", 0));
        main.findViewById(R.id.id_carte).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(2, intent.getIntExtra("type_carte", 0));
        assertTrue(intent.getStringExtra("data").endsWith(":Alice:F"));
        Activity american = AppFlow.openStarted(main);
        Recorder wheel = draw(american);
        assertTrue(wheel.drawnPixels > 1000);
        assertEquals("Chart", american.getTitle().toString());
        // house X holds Pluto (251.5°), the Part of Fortune (253.8°) and the Black Moon (263.3°), in that order
        assertTrue(wheel.angles.get('j') < wheel.angles.get('l') && wheel.angles.get('l') < wheel.angles.get('m'));
        assertTrue(wheel.solid.contains(Color.rgb(0, 0, 180)));                    // trines and sextiles
        assertFalse(wheel.dashed.contains(Color.rgb(0, 0, 180)));                  // stay solid after a dashed square
    }
}
