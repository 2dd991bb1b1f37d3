// Stand-in for the Google Play Billing library (a store service not rebuilt here): see README.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import billing.AcknowledgeRequest;
import billing.AcknowledgeResponseListener;
import billing.ConsumeListener;
import billing.ConsumeRequest;
import billing.PurchaseUpdateListener;

/**
 * Answers unpaid: the connection succeeds, the store has no products, no purchases and no history,
 * and a purchase flow ends cancelled. Only a test's own call (addProduct, approvePurchase,
 * addPurchaseHistory) gives the store of an application a product, a purchase or a history.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** What the store of one application holds. */
    private static final class Store {
        final List<SkuDetails> products = new ArrayList<>();
        final List<String> approved = new ArrayList<>();
        final List<Purchase> owned = new ArrayList<>();
        final List<PurchaseHistoryRecord> history = new ArrayList<>();
    }

    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private static Store store(Context context) {
        Context application = context.getApplicationContext();
        if (!STORES.containsKey(application)) STORES.put(application, new Store());
        return STORES.get(application);
    }

    /** Test only: the store offers this product at this price. */
    public static void addProduct(Context context, String sku, String price) {
        store(context).products.add(new SkuDetails(sku, price));
    }

    /** Test only: the next purchase flow of this product is paid. */
    public static void approvePurchase(Context context, String sku) {
        store(context).approved.add(sku);
    }

    /** Test only: this product was bought before. */
    public static void addPurchaseHistory(Context context, String sku) {
        store(context).history.add(new PurchaseHistoryRecord(sku));
    }

    public static final class Builder {
        private final Context context;
        private PurchaseUpdateListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchaseUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder b() {
            return enablePendingPurchases();
        }

        public BillingClient build() {
            return new BillingClient(store(context), listener);
        }

        public BillingClient a() {
            return build();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final Store store;
    private final PurchaseUpdateListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private int orders;

    private BillingClient(Store store, PurchaseUpdateListener listener) {
        this.store = store;
        this.listener = listener;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response " + code);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public boolean c() {
        return ready;
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> history = new ArrayList<>(store.history);
        handler.post(() -> historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), history));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : store.products) if (params.skus.contains(product.c())) found.add(product);
        handler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(store.owned));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.c();
        if (store.approved.remove(sku)) {
            orders++;
            Purchase purchase = new Purchase(sku, "order-" + orders, System.currentTimeMillis(), "token-" + sku + "-" + orders);
            store.owned.add(purchase);
            store.history.add(new PurchaseHistoryRecord(sku));
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    private Purchase owned(String token) {
        for (Purchase purchase : store.owned) if (purchase.e().equals(token)) return purchase;
        return null;
    }

    public void consumeAsync(ConsumeRequest request, ConsumeListener consumeListener) {
        Purchase purchase = owned(request.purchaseToken);
        store.owned.remove(purchase);
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        handler.post(() -> consumeListener.onConsumeResponse(result(code), request.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgeRequest request, AcknowledgeResponseListener acknowledgeListener) {
        Purchase purchase = owned(request.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        handler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(result(code)));
    }
}
