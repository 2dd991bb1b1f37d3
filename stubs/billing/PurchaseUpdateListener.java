// Stand-in piece of the Google Play Billing library, under the name Achats uses: see README.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** What BillingClient.Builder.setListener takes: the result of a purchase flow. */
public interface PurchaseUpdateListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
