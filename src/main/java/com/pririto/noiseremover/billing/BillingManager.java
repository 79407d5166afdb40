/*
 * Sells credit packs and a monthly subscription through Play Billing and credits them through the
 * app's server. The one instance connects on creation, then loads product details into a map and
 * re-checks owned purchases. Every purchased item, from the update listener or from reconcile,
 * goes through handlePurchase. That needs a valid sign-in token, calls the server on a worker
 * thread, and only on a normal return consumes a pack or acknowledges the subscription. A purchase
 * whose server call throws stays unconsumed or unacknowledged, so a later reconcile submits it
 * again. A set of in-flight tokens stops one purchase being verified twice at once.
 */
package com.pririto.noiseremover.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pririto.noiseremover.auth.AuthManager;
import com.pririto.noiseremover.net.ServerClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Google Play Billing for cloud-processing credits.
 *
 *  - Consumables (minutes/credit pack top-ups) are verified server-side with the
 *    purchase token; only after the server confirms is the purchase consumed on Play.
 *  - The Pro subscription is verified the same way and then acknowledged.
 */
public final class BillingManager {

    /**
     * Play product IDs; the four one-time ones are queried as INAPP, and P_UNLIMITED alone as
     * SUBS.
     */
    public static final String P_MIN60 = "minutes_60";
    public static final String P_MIN300 = "minutes_300";
    public static final String P_CREDITS_SMALL = "credits_small";
    public static final String P_CREDITS_LARGE = "credits_large";
    public static final String P_UNLIMITED = "unlimited_monthly";

    private static final List<String> INAPP = Collections.unmodifiableList(Arrays.asList(
            P_CREDITS_SMALL, P_CREDITS_LARGE, P_MIN60, P_MIN300));

    /**
     * Created lazily under the class lock in get() and bound to the application context, so no
     * Activity is retained.
     */
    private static BillingManager instance;

    private final Context app;
    private final BillingClient client;
    /**
     * Filled by stash from asynchronous query callbacks; empty until they return, so buy and
     * priceOf degrade gracefully early on.
     */
    private final Map<String, ProductDetails> products = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Purchase tokens whose server check is in progress; every access synchronizes on the set
     * because worker threads and billing callbacks both touch it.
     */
    private final Set<String> verifying = new HashSet<>();

    /**
     * Set from the connection callbacks; true only after a successful setup and until a
     * disconnect.
     */
    private boolean ready;
    /**
     * Read when the post runs, so the most recently set callback is the one invoked.
     */
    private Runnable onAccountChanged;

    public static synchronized BillingManager get(Context ctx) {
        if (instance == null) instance = new BillingManager(ctx.getApplicationContext());
        return instance;
    }

    /** Fired on the main thread after a purchase was verified by the server. */
    public void setOnAccountChanged(Runnable cb) { this.onAccountChanged = cb; }

    private BillingManager(Context ctx) {
        this.app = ctx;
        this.client = BillingClient.newBuilder(ctx)
                .setListener((result, purchases) -> {
                    // Only an OK result with a list is handled. Each purchase is treated as new
                    // (restored=false), which picks the toast wording.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) handlePurchase(purchase, false);
                    }
                    // USER_CANCELED and anything else: nothing to credit
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                ready = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // Products and reconcile wait for a ready connection; reconcile also returns early
                // without a valid sign-in.
                if (ready) { queryProducts(); reconcile(); }
            }
            @Override public void onBillingServiceDisconnected() { ready = false; }
        });
    }

    public boolean available() { return ready; }

    /** Localized one-time price / subscription price for a product, or "". */
    public String priceOf(String productId) {
        // An unknown product, or details not loaded yet, gives "".
        ProductDetails pd = products.get(productId);
        if (pd == null) return "";
        if (pd.getOneTimePurchaseOfferDetails() != null) {
            return pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            // Uses the first offer's last pricing phase, which is the recurring price when an
            // introductory phase comes first; for example, phases [free trial, $4.99] give
            // "$4.99/month".
            List<ProductDetails.PricingPhase> phases =
                    offers.get(0).getPricingPhases().getPricingPhaseList();
            if (!phases.isEmpty()) {
                return phases.get(phases.size() - 1).getFormattedPrice() + "/month";
            }
        }
        return "";
    }

    /**
     * One-time and subscription products go in separate requests, one per product type; both
     * results land in the same map.
     */
    private void queryProducts() {
        List<QueryProductDetailsParams.Product> inApp = new ArrayList<>();
        for (String id : INAPP) {
            inApp.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(inApp).build(),
                (r, q) -> stash(q));
        List<QueryProductDetailsParams.Product> subs = new ArrayList<>();
        subs.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(P_UNLIMITED).setProductType(BillingClient.ProductType.SUBS).build());
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(subs).build(),
                (r, q) -> stash(q));
    }

    private void stash(QueryProductDetailsResult q) {
        // The response code is not checked; whatever details come back are stored by product ID,
        // replacing earlier entries.
        if (q == null) return;
        for (ProductDetails pd : q.getProductDetailsList()) products.put(pd.getProductId(), pd);
    }

    /**
     * Re-handles unconsumed in-app purchases and unacknowledged subscriptions
     * when billing is ready and the user is signed in.
     */
    public void reconcile() {
        // Without a connection or a valid token there is nothing to do; a later call after sign-in
        // picks up the same purchases.
        if (!ready || AuthManager.get().bearer() == null) return;
        try {
            client.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (r, purchases) -> {
                        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            // Play returns consumed items as no longer owned, so each one-time
                            // purchase listed here has not been consumed and is resubmitted.
                            for (Purchase p : purchases) handlePurchase(p, true);
                        }
                    });
            // For subs we only need to handle unacknowledged ones.
            client.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    (r, purchases) -> {
                        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            // Acknowledged subscriptions were already credited, so only
                            // unacknowledged ones are resubmitted.
                            for (Purchase p : purchases) if (!p.isAcknowledged()) handlePurchase(p, true);
                        }
                    });
        } catch (Throwable ignored) { }
    }

    /** Launch the Play purchase sheet for a product. */
    public void buy(Activity act, String productId) {
        // Not ready means setup failed, is still running, or the service disconnected.
        if (!ready) {
            Toast.makeText(act, "Purchases need the Google Play version of this app", Toast.LENGTH_LONG).show();
            return;
        }
        ProductDetails pd = products.get(productId);
        if (pd == null) {
            Toast.makeText(act, "This product isn't available yet \u2014 try again shortly", Toast.LENGTH_LONG).show();
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder p = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pd);
        // Subscriptions need an offer token and the first offer is used; one-time products have no
        // subscription offers and skip this.
        if (pd.getSubscriptionOfferDetails() != null && !pd.getSubscriptionOfferDetails().isEmpty()) {
            // Subscription: pass the first offer's token.
            p.setOfferToken(pd.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(p.build());
        // The outcome is delivered to the purchase listener, not returned here.
        client.launchBillingFlow(act, BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build());
    }

    /** Verify on the server, then consume (consumables) / acknowledge (subs) a purchase. */
    private void handlePurchase(Purchase purchase, boolean restored) {
        // Pending and unspecified states are skipped without crediting anything.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        String bearer = AuthManager.get().bearer();
        if (bearer == null) return; // wait for sign-in; reconcile() picks it up later
        // Only the first product in the purchase is sent; an empty list sends "".
        String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        String token = purchase.getPurchaseToken();
        // add returns false when the token is already being checked. For example, if the listener
        // and reconcile report the same purchase, the second call stops here.
        synchronized (verifying) { if (!verifying.add(token)) return; } // de-dupe in-flight
        // The server call blocks, so it runs on its own thread using the bearer captured above.
        Thread t = new Thread(() -> {
            try {
                // Success is signalled by returning; any exception counts as not verified.
                ServerClient.verifyPurchase(bearer, productId, token);
                if (P_UNLIMITED.equals(productId)) {
                    // Acknowledge and consume results are ignored. If consuming fails, the pack
                    // stays owned and reconcile sends it to the server again.
                    if (!purchase.isAcknowledged()) {
                        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(token).build(), r -> { });
                    }
                } else {
                    client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                            (r, t2) -> { });
                }
                // The toast and the account callback run on the main thread.
                main.post(() -> {
                    Toast.makeText(app, restored ? "A purchase was credited to your account \u2713"
                            : "Purchase added to your account \u2713", Toast.LENGTH_LONG).show();
                    Runnable callback = onAccountChanged;
                    if (callback != null) callback.run();
                });
            } catch (Exception e) {
                // Left un-consumed / un-acknowledged: reconcile() retries later.
                if (!restored) {
                    main.post(() -> Toast.makeText(app,
                            "Purchase made but not verified yet \u2014 it will be credited when you reopen the app",
                            Toast.LENGTH_LONG).show());
                }
            } finally {
                // Released in finally, so a later listener event or reconcile can retry the same
                // token.
                synchronized (verifying) { verifying.remove(token); }
            }
        }, "verify-purchase");
        t.setDaemon(true);
        t.start();
    }
}
