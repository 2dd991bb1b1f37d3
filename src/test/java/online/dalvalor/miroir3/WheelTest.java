package online.dalvalor.miroir3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h800dp")
public class WheelTest {
    private static int drawnPixels(Activity wheel) {
        View view = ((android.view.ViewGroup) wheel.findViewById(android.R.id.content)).getChildAt(0);   // the wheel's own view
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        int drawn = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 4) {
            for (int y = 0; y < bitmap.getHeight(); y += 4) {
                if (bitmap.getPixel(x, y) != Color.WHITE) drawn++;
            }
        }
        return drawn;
    }

    @Test
    public void mapChoiceIsStoredAndBothWheelsAreDrawn() {
        Main main = AppFlow.startWithNative(0);
        Activity european = AppFlow.open(main, R.id.id_carte);
        assertTrue(drawnPixels(european) > 1000);

        shadowOf(main).clickMenuItem(R.id.carte_americaine);
        assertEquals(2, main.getSharedPreferences("miroir3", 0).getInt("type_carte", 0));
        main.findViewById(R.id.id_carte).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(2, intent.getIntExtra("type_carte", 0));
        assertTrue(intent.getStringExtra("data").endsWith(":Alice:F"));
        Activity american = AppFlow.openStarted(main);
        assertTrue(drawnPixels(american) > 1000);
        assertEquals("Chart", american.getTitle().toString());
    }
}
