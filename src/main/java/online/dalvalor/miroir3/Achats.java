/*
 * Activity that sells four products and keeps a running count of units bought, stored in private
 * shared preferences. onCreate loads the saved total, starts the billing connection and wires the
 * buttons. Once setup succeeds, it queries product details, which relabel the buttons, and earlier
 * held purchases. A click records the unit count and launches the billing flow. The purchase
 * callback then consumes or acknowledges each purchase, and the matching listener adds the count
 * to the stored total and swaps the main screen for the result screen. While purchaseInProgress is
 * true, the back button does nothing.
 */
package online.dalvalor.miroir3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import androidx.appcompat.app.AppCompatActivity;

import billing.AcknowledgeRequest;
import billing.AcknowledgeResponseListener;
import billing.BillingConnectionListener;
import billing.ConsumeListener;
import billing.ConsumeRequest;
import billing.PurchaseUpdateListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Achats extends AppCompatActivity implements
        PurchaseUpdateListener,
        AcknowledgeResponseListener {

    /**
     * Starts at zero, so the 3-second guard in launchPurchase measures the first click against
     * boot time.
     */
    private long lastPurchaseTime = 0;
    private BillingClient billingClient;

    /**
     * Total number of units across sessions, loaded from the "achats" preference and increased by
     * purchaseCount in saveAchats.
     */
    private int totalAchats;
    /**
     * Units for the button just clicked: 1, 2, 3 or 5.
     */
    private int pendingCount;
    /**
     * Units credited by the last completed purchase; saveAchats adds this value to the total.
     */
    private int purchaseCount;
    /**
     * Units of an earlier held purchase found at billing setup. When above zero, the consume
     * listener credits this value instead of pendingCount.
     */
    private int previousCount;
    /**
     * Set by the first successful consume; every later consume response then returns early, so at
     * most one consume credit happens per activity instance.
     */
    private boolean purchaseConsumed;
    private boolean purchaseInProgress;

    private final List<String> skuIds = new ArrayList<>();
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * Same order as skuIds: index 0 is the button for "the1", and index 3 is the button for
     * "the5".
     */
    private final int[] skuButtonIds = new int[]{R.id.the1,R.id.the2,R.id.the3,R.id.the5};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_achats);
        purchaseConsumed = false;
        purchaseInProgress = false;
        totalAchats = 0;
        pendingCount = 0;
        previousCount = 0;
        purchaseCount = 0;

        loadTotalAchats();
        skuIds.add("the1");
        skuIds.add("the2");
        skuIds.add("the3");
        skuIds.add("the5");
        // Starts on the main screen; showResult later hides it and shows the result screen.
        findViewById(R.id.resultat).setVisibility(View.GONE);
        findViewById(R.id.screen_main).setVisibility(View.VISIBLE);
        // Product details arrive asynchronously, so until they do, skuDetailsList is empty and
        // launchPurchase finds nothing to launch.
        connectBillingClient();

        for (int id : skuButtonIds) {
            findViewById(id).setOnClickListener(this::onSkuButtonClick);
        }
        findViewById(R.id.id_ok).setOnClickListener(this::returnResult);
    }

    @Override
    public void onBackPressed() {
        if (purchaseInProgress) {
            // Ne pas autoriser un retour tant qu'un achat est en cours
            return;
        }
        Intent si = new Intent();
        // Hands the total back to the caller under result code 20.
        si.putExtra("total_achats", totalAchats);
        setResult(20, si);
        finish();
        super.onBackPressed();
    }

    private void showResult(String message) {
        findViewById(R.id.screen_main).setVisibility(View.GONE);
        findViewById(R.id.resultat).setVisibility(View.VISIBLE);
        TextView tv = findViewById(R.id.info);
        tv.setText(message);
    }

    private void loadSkuDetails() {
        // Queries only when billingClient.c() returns true; otherwise no details are requested and
        // the buttons keep their labels.
        if (billingClient.c()) {
            SkuDetailsParams params = SkuDetailsParams.c()
                    .setSkusList(skuIds)
                    .setType("inapp")
                    .a();
            billingClient.querySkuDetailsAsync(params, this::onSkuDetailsResponse);
        }
    }

    /**
     * On an OK result, replaces skuDetailsList. For each entry, finds the button whose product
     * name equals the entry's c() value and appends b() in parentheses, so label "X" with b() "Y"
     * becomes "X (Y)". Entries matching no name leave button null and are skipped.
     */
    private void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuList) {
        if (result.b() == BillingClient.BillingResponseCode.OK) {
            skuDetailsList = skuList;

            if (skuList != null) {
                for (SkuDetails details : skuList) {
                    final String skuId = details.b();
                    final String skuTitle = details.c();
                    Button button = null;

                    if (skuTitle.equals("the1")) {
                        button = findViewById(skuButtonIds[0]);
                        String btTitle = button.getText().toString();
                        btTitle = String.format(Locale.getDefault(), "%s (%s)", btTitle, skuId);
                        button.setText(btTitle);
                    } else if (skuTitle.equals("the2")) {
                        button = findViewById(skuButtonIds[1]);
                        String btTitle = button.getText().toString();
                        btTitle = String.format(Locale.getDefault(), "%s (%s)", btTitle, skuId);
                        button.setText(btTitle);
                    } else if (skuTitle.equals("the3")) {
                        button = findViewById(skuButtonIds[2]);
                        String btTitle = button.getText().toString();
                        btTitle = String.format(Locale.getDefault(), "%s (%s)", btTitle, skuId);
                        button.setText(btTitle);
                    } else if (skuTitle.equals("the5")) {
                        button = findViewById(skuButtonIds[3]);
                        String btTitle = button.getText().toString();
                        btTitle = String.format(Locale.getDefault(), "%s (%s)", btTitle, skuId);
                        button.setText(btTitle);
                    }
                    if (button != null) button.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                }
            }
        }
    }

    /**
     * Maps the clicked button to its product name and unit count before starting the flow; for
     * example, the third button gives "the3" and 3.
     */
    private void onSkuButtonClick(View view) {
        final String sku;

        Log.i("ACHAT", "btClicked(" + view.getId() + ")");
        purchaseInProgress = true;

        if (view.getId() == R.id.the1) {
            sku = "the1";
            pendingCount = 1;
        } else if (view.getId() == R.id.the2) {
            sku = "the2";
            pendingCount = 2;
        } else if (view.getId() == R.id.the3) {
            sku = "the3";
            pendingCount = 3;
        } else if (view.getId() == R.id.the5) {
            sku = "the5";
            pendingCount = 5;
        } else {
            return;
        }
        launchPurchase(sku);
    }

    /**
     * Unlike onBackPressed, returns RESULT_OK with a returnCode extra of 20 and no total extra.
     */
    private void returnResult(View view) {
        Intent resultIntent = new Intent();
        final int RETURN = 20;
        resultIntent.putExtra("returnCode", RETURN);
        final int flag = 1;
        // Intent.removeFlags exists only from API 26, hence the version check; on older versions
        // the flags are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            resultIntent.removeFlags(flag);
            final int flag2 = 2;
            resultIntent.removeFlags(flag2);
        }
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void loadTotalAchats() {
        SharedPreferences sharedPref = getSharedPreferences("miroir3", Context.MODE_PRIVATE);
        // A missing preference yields 0.
        totalAchats = sharedPref.getInt("achats", 0);
        Log.i("ACHAT", "Loaded data: total_achats = " + totalAchats);
    }

    /**
     * Adds purchaseCount to totalAchats in memory, then persists the new total together with the
     * current date. For example, a total of 4 with purchaseCount 3 stores 7. The log line is built
     * before the addition, so it shows both the old and the new value.
     */
    private void saveAchats() {
        SharedPreferences.Editor editor;
        SharedPreferences sharedPref = getSharedPreferences("miroir3", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        Log.d("ACHAT", String.format(Locale.ENGLISH, "Saved data: mAchats = %d - total_achat %s ---> %d"
                , purchaseCount, totalAchats, totalAchats + purchaseCount));
        totalAchats = totalAchats + purchaseCount;
        editor.putInt("achats", totalAchats);
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, hence the +1, giving month values 1 to 12.
        final String dc = String.format(Locale.ENGLISH, "%d/%d/%d",
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
        editor.putString("paiement", dc);
        Log.i("ACHAT", "paiement = [" + dc + "]");
        // apply commits the in-memory change at once and writes to disk asynchronously.
        editor.apply();
    }

    private void connectBillingClient() {
        // The activity itself is registered as listener, so results of launchBillingFlow arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .b()
                .setListener(this)
                .a();
        billingClient.startConnection(new BillingConnectionListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                if (setupResult.b() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    loadSkuDetails();

                    // Donne la liste des achats deja effectues - s'il y en a
                    Purchase.PurchasesResult purchasesResult_inApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // Each matching held purchase overwrites previousCount, so the last one in the
                    // list wins: held "the2" then "the5" gives 5.
                    if (purchasesResult_inApp.a() != null) {
                        for (Purchase purchase : purchasesResult_inApp.a()) {
                            if (purchase.g().equals("the1")) {
                                previousCount = 1;
                            } else if (purchase.g().equals("the2")) {
                                previousCount = 2;
                            } else if (purchase.g().equals("the3")) {
                                previousCount = 3;
                            } else if (purchase.g().equals("the5")) {
                                previousCount = 5;
                            }
                        }

                        if (previousCount > 0) {
                            Log.i("ACHAT", "Olds = " + previousCount);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Passed to acknowledgePurchase in handlePurchase2. On OK it credits pendingCount, unblocks
     * the back button, saves and shows the success text; otherwise it shows the error text.
     */
    final AcknowledgeResponseListener acknowledgeListener = billingResult -> {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            purchaseCount = pendingCount;
            purchaseInProgress = false;
            saveAchats();

            String message = getApplication().getResources().getText(R.string.info_achat).toString();
            showResult(message);
        } else {
            String message = getText(R.string.error_achat).toString();
            showResult(message);
        }
    };

    final ConsumeListener consumeListener = new ConsumeListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            String debugMsg = "onConsumeResponse() - debugMesage[" + billingResult.a() + "]";
            Log.i("ACHAT", debugMsg);
            // Ignores every response after the first successful consume.
            if (purchaseConsumed) return;

            String message;
            int oneAchat = R.string.info_achat;
            int multipleAchats = R.string.info_achats;

            if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                Log.d("ACHAT", "Consumption successful. Provisioning.");
                purchaseConsumed = true;
                // A purchase held from before this session takes precedence: its count is credited
                // and reported, and the pendingCount from the click is not used.
                if (previousCount > 0) {
                    // L'utilisateur avait deja des achats qui n'etaient pas encore consommes
                    if (previousCount == 1) {
                        message = getApplication().getResources().getText(R.string.old_achat).toString();
                    } else {
                        message = getApplication().getResources().getText(R.string.old_achats).toString();
                        // The plural text carries an XX placeholder that is replaced by the count,
                        // so 5 turns "XX" into "5".
                        message = message.replace("XX", String.format(Locale.ENGLISH, "%d", previousCount));
                    }
                    purchaseCount = previousCount;
                } else {
                    // L'utilisateur vient d'acheter
                    purchaseCount = pendingCount;
                    if (purchaseCount == 1) {
                        message = getApplication().getResources().getText(oneAchat).toString();
                    } else {
                        message = getApplication().getResources().getText(multipleAchats).toString();
                        message = message.replace("XX", String.format(Locale.ENGLISH, "%d", purchaseCount));
                    }
                }
                ((TextView) findViewById(R.id.info)).setText(message);
                // Saved after purchaseCount is set in either branch, so the total grows by exactly
                // the credited count.
                saveAchats();
                findViewById(R.id.screen_main).setVisibility(View.GONE);
                findViewById(R.id.resultat).setVisibility(View.VISIBLE);
            } else {
                String errorMessage = getText(R.string.error_achat).toString();
                final int responseCode = billingResult.b();
                // A failure leaves purchaseConsumed false, so a later consume response can still
                // credit.
                showBillingError(errorMessage, responseCode);
            }
        }
    };

    /**
     * Shows a fixed English prefix followed by the localized error text in parentheses.
     */
    void showBillingError(String errorMessage, int responseCode) {
        String message = "The Google Play service is inaccessible. Please make the necessary connections and / or start again in a moment. (";
        message += errorMessage + ")";
        showResult(message);
    }


    /**
     * Three outcomes. Code 0, which the log treats as OK, hands each purchase to handlePurchase2.
     * alreadyOwned shows a toast with the purchase details and consumes each purchase, so the
     * consume listener credits it. Any other code, or a null list, clears purchaseInProgress and
     * shows the error screen.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final int singlePurchase = 0;
        final int alreadyOwned = 7;

        int responseCode = billingResult.b();
        if (responseCode == singlePurchase && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.i("ACHAT", "on lance handlePurchase(" + purchase.g() + ")");
                handlePurchase2(purchase);
            }
        } else if (responseCode == alreadyOwned && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.i("ACHAT", "on lance handle(" + purchase.g() + ")");
                final String state = "already_owned " + purchase.g() + "] orderId [" + purchase.a() + "] time [" + purchase.d() + "]";
                Toast.makeText(this, state, Toast.LENGTH_LONG).show();

                ConsumeRequest consumeParams2 =
                        ConsumeRequest.newBuilder()
                                .setPurchaseToken(purchase.e())
                                .build();
                this.billingClient.consumeAsync(consumeParams2, consumeListener);
            }
        } else {
            Log.i("ACHAT", "responseCode() != OK !!!  = " + responseCode + " (ok devrait être = 0)");
            purchaseInProgress = false;
            Log.i("ACHAT", "on affiche le message d'erreur ");
            showResult(getText(R.string.error_achat).toString());
        }
    }

    /**
     * Acts only when c() equals purchased and h() is false: "no_ads" is acknowledged and every
     * other product is consumed. A pending state shows the pb_achat message; any other state does
     * nothing.
     */
    void handlePurchase2(Purchase purchase) {
        final int purchased = 1;
        final int pending = 2;

        Log.i("ACHAT", "on entre dans handlePurchase(" + purchase.g() + ") purchaseState = " + purchase.c() + " (purchased = " + purchased + ")");

        if (purchase.c() == purchased) {
            Log.i("ACHAT", "purchase.state = " + purchase.c());
            if (!purchase.h()) {
                Log.i("ACHAT", "purchase.isAcknowledged() = false");
                if (purchase.g().equals("no_ads")) {
                    Log.i("ACHAT", "purchase.getSku = [" + purchase.g() + "] == 'no_ads'");
                    AcknowledgeRequest acknowledgePurchaseParams =
                            AcknowledgeRequest.newBuilder()
                                    .setPurchaseToken(purchase.e())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                } else {
                    Log.i("ACHAT", "Il n'a pas été consommé! On va lancer consumeAsync()");
                    // Consume the purchase.
                    ConsumeRequest consumeParams2 =
                            ConsumeRequest.newBuilder()
                                    .setPurchaseToken(purchase.e())
                                    .build();
                    billingClient.consumeAsync(consumeParams2, consumeListener);
                }
            }
        } else if (purchase.c() == pending) {
            String message = getApplication().getResources().getText(R.string.pb_achat).toString();
            showResult(message);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // On OK, credits pendingCount, saves, unblocks the back button and shows the success text;
        // a non-OK result changes nothing.
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            Log.d("ACHAT", "onAcknowledgePurchaseResponse() OK");

            purchaseCount = pendingCount;
            saveAchats();

            // Permet a nouveau de sortir de cette page
            purchaseInProgress = false;

            String message = getApplication().getResources().getText(R.string.info_achat).toString();
            showResult(message);

        }
    }

    public void launchPurchase(String sku) {
        Log.i("ACHAT", "on entre dans purchase(" + sku + ")");

        // Rejects a click within 3000 ms of the last accepted one. With an accepted click at 10000
        // ms, a click at 11500 ms gives 1500 < 3000, so the error screen is shown and
        // lastPurchaseTime is not updated.
        if ((SystemClock.elapsedRealtime() - lastPurchaseTime) < 3000) {
            String msg = getText(R.string.error_achat).toString();
            showResult(msg);
            return;
        }
        lastPurchaseTime = SystemClock.elapsedRealtime();

        SkuDetails productDetails_inApp = null;

        // Launches the flow for the first entry whose c() equals the product name; if no entry
        // matches, nothing is launched.
        for (SkuDetails skuDetails : skuDetailsList) {
            // On verifie si c'est l'un de nos produits qui a ete demande par l'utilisateur
            Log.i("ACHAT", "verif [" + sku + "] == [" + skuDetails.c() + "] ????");
            if (sku.equals(skuDetails.c()) ) {
                productDetails_inApp = skuDetails;
                // Ok, SKU trouve, on peut lancer le purchase avec le SkuDetails adequat
                Log.i("ACHAT", "SKU trouvé [" + sku + "] - On lance mBillingClient.launchBillingFlow()");
                BillingFlowParams purchaseParams_inApp = BillingFlowParams.e()
                        .setSkuDetails(productDetails_inApp)
                        .a();
                billingClient.launchBillingFlow(this, purchaseParams_inApp);
                break;
            }
        }
    }
}
