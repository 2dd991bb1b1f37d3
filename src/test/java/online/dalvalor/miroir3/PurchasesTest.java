package online.dalvalor.miroir3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static int purchases() {
        // The purchase count Main and Achats keep under "achats".
        return RuntimeEnvironment.getApplication().getSharedPreferences("miroir3", 0).getInt("achats", 0);
    }

    /** Opens the buy tab of Main and clicks "2 studies" once the store has answered. */
    private static Activity buyTwo(Main main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.id_achat);
        Activity shop = AppFlow.openStarted(main);
        // Moves the main looper on by 4 s, so the store's answers arrive before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shop.findViewById(R.id.the2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shop;
    }

    @Test
    public void paidPurchaseAddsItsStudiesAndEnablesTheForm() {
        BillingClient.addProduct(RuntimeEnvironment.getApplication(), "the2", "2.00 EUR");
        BillingClient.approvePurchase(RuntimeEnvironment.getApplication(), "the2");
        Main main = AppFlow.startWithNative(0);
        // One native is saved and nothing is bought yet, so the form is disabled.
        assertTrue(!main.findViewById(R.id.id_coordonnees).isEnabled());

        Activity shop = buyTwo(main);
        assertEquals("2 studies (2.00 EUR)", ((Button) shop.findViewById(R.id.the2)).getText().toString());
        // The "the2" product adds 2 studies.
        assertEquals(2, purchases());
        assertEquals("Thank you! 2 studies have been added.", ((TextView) shop.findViewById(R.id.info)).getText().toString());
        shop.findViewById(R.id.id_ok).performClick();
        Intent result = shadowOf(shop).getResultIntent();
        assertEquals(20, result.getIntExtra("returnCode", 0));

        // Main gets returnCode 20 as the answer to the shop it started; it then enables the form
        // and hides id_free.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertTrue(main.findViewById(R.id.id_coordonnees).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.id_free).getVisibility());
    }

    @Test
    public void unpaidPurchaseAddsNothing() {
        BillingClient.addProduct(RuntimeEnvironment.getApplication(), "the2", "2.00 EUR");
        // Without approvePurchase the purchase stays unpaid.
        Activity shop = buyTwo(AppFlow.startWithNative(0));
        assertEquals(0, purchases());
        assertEquals("The purchase could not be completed.", ((TextView) shop.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void purchaseHistoryIsRestoredAtStart() {
        BillingClient.addPurchaseHistory(RuntimeEnvironment.getApplication(), "the1");
        BillingClient.addPurchaseHistory(RuntimeEnvironment.getApplication(), "the3");
        Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // "the1" and "the3" give 1 + 3 = 4 studies.
        assertEquals(4, purchases());
        assertEquals("4 previous purchases have been restored.", ShadowToast.getTextOfLatestToast());
    }
}
