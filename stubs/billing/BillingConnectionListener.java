// Stand-in piece of the Google Play Billing library, under the name Achats uses: see README.
package billing;

import com.android.billingclient.api.BillingClientStateListener;

public interface BillingConnectionListener extends BillingClientStateListener {
}
