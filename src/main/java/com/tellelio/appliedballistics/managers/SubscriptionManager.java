/*
 * Wraps the Play Billing client for the app's subscriptions. The constructor builds ABBillingImpl
 * with this object as the purchase listener. Once setup reports OK, querySkuDetails caches details
 * for four subscription products, which getSubscriptionLevels returns. getPurchases runs two
 * independent async queries: in-app purchase history, which can flag the user as grandfathered,
 * and current subscriptions, whose purchased entries go to the callback with a computed expiration
 * string and are acknowledged if needed. launchPurchaseFlow first queries owned subscriptions so
 * an existing one can be replaced. The grandfathered flag, history records and expiration string
 * are static, so all instances share them.
 */
package com.tellelio.appliedballistics.managers;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.tellelio.appliedballistics.callbacks.SubscriptionManagerCallback;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.Utilities;
import com.telradex.common.billing.ABBilling;
import com.telradex.common.billing.ABBillingImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SubscriptionManager implements PurchasesUpdatedListener {

    /**
     * Pattern for the expiration strings sent to the callback: date, a literal T, time with
     * milliseconds, then a numeric zone offset such as +0000 from the Z letter.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * One static formatter with a fixed US locale, so the digits and separators do not follow the
     * device locale; every instance shares it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

    private Context context;
    private SubscriptionManagerCallback callback;

    /**
     * Created in the constructor and used for every query, launch, acknowledge and consume call;
     * getPurchases returns early while it is null.
     */
    public ABBillingImpl billing;

    /**
     * Last in-app purchase history stored by getPurchases; it is null until a history query
     * returns OK, and static so getPurchaseHistoryRecords sees it from any instance.
     */
    private static List<PurchaseHistoryRecord> purchaseHistoryRecords;
    /**
     * Once true, getPurchases skips the history scan; it is set by that scan or by
     * setGrandfathered.
     */
    public static boolean isGrandfathered = false;

    public static final String EXTRA_EXPIRATION_STRING = "EXTRA_EXPIRATION_STRING";        // bundle key for date in string format of subscription expiration
    /**
     * Written by setExpirationDate and read by isExpired.
     */
    private static String expirationString = "";

    /**
     * Filled by querySkuDetails; it stays null until a non-empty response arrives, and an empty
     * response keeps the previous list.
     */
    private List<ProductDetails> productDetails;

    /**
     * Set true when getPurchases starts and false once the subscription query callback has run,
     * whatever its result.
     */
    boolean awaitingBillingResponse = true;

    /**
     * Cutoff taken when this instance is constructed: any in-app history record with an earlier
     * purchase time marks the user grandfathered.
     */
    private long grandfatheredDateMillis = new Date().getTime();

    private final long currentTimeMillis = System.currentTimeMillis();

    public SubscriptionManager(Context context, SubscriptionManagerCallback callback) {
        this.context = context;
        this.callback = callback;

        // This object is passed as the PurchasesUpdatedListener, so purchase-flow results arrive
        // in onPurchasesUpdated; product details are queried only after setup reports OK, and a
        // disconnect is only logged here.
        billing = new ABBillingImpl(context, SubscriptionManager.this, new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    querySkuDetails();

                Log.d("BILLING", "Finished");
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("BILLING", "Disconnect");
            }
        });
    }

    /**
     * Decided only by Preferences.subscription_level: 0 or below gives false, 1 or more gives
     * true.
     */
    public boolean isEliteSubAndNotGrandfathered() {
        return Preferences.subscription_level >= 1;
    }

    public void setExpirationDate(String dateText) {
        expirationString = dateText;
    }

    public void setGrandfathered(boolean set) {
        isGrandfathered = set;
    }

    /**
     * Joins each record's toString with a blank line after each one; returns an empty string when
     * no history has been loaded or the list is empty.
     */
    public String getPurchaseHistoryRecords() {
        String details = "";
        if (purchaseHistoryRecords != null && !purchaseHistoryRecords.isEmpty()) {
            for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                details += record.toString() + "\n\n";
            }
        }

        return details;
    }

    /**
     * Asks for details of four subscription product ids in one asynchronous call; the listener
     * keeps the list in productDetails. Called from billing setup once it reports OK.
     */
    public void querySkuDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("quantum_abx")
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("quantum_elite")
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("quantum_pro")
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("quantum_upgrade")
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billing.getBillingClient().queryProductDetailsAsync(
                params,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // Process the result
                        Log.i("BillingManager", String.format(Locale.US, "Products: %d", productDetailsList.size()));

                        if (!productDetailsList.isEmpty()) {
                            productDetails = productDetailsList;
                        }
                    }
                });
    }

    /**
     * Needs product details and a non-empty offer token, otherwise it shows a toast and returns.
     * It then queries owned subscriptions and builds the flow inside that callback, so the billing
     * screen opens only after the query answers.
     */
    public void launchPurchaseFlow(Activity activity, ProductDetails details, String offerToken) {
        if (details == null || offerToken == null || offerToken.isEmpty()) {
            Utilities.showExternalToast(activity, "Unable to process subscriptions at this time. Please try again later.");
            return;
        }

        // add listener for callback then create purchase params
        billing.getBillingClient()
                .queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        (billingResult, purchases) -> {
                            // Logic from ProductDetails to produce a ProductDetailsParams.
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(details)
                                            .setOfferToken(offerToken)
                                            .build()
                            );

                            BillingFlowParams.Builder builder = BillingFlowParams
                                    .newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList);

                            // Only an OK query with at least one owned subscription adds
                            // replacement parameters, and only the first owned purchase is
                            // replaced, with prorated charging; otherwise the flow is a plain new
                            // purchase.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (purchases != null && !purchases.isEmpty()) {
                                    // Upgrade existing subscription if needed
                                    Purchase oldPurchase = purchases.get(0);
                                    BillingFlowParams.SubscriptionUpdateParams updateParams =
                                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                    .setOldPurchaseToken(oldPurchase.getPurchaseToken())
                                                    .setSubscriptionReplacementMode(
                                                            BillingFlowParams.SubscriptionUpdateParams
                                                                    .ReplacementMode.CHARGE_PRORATED_PRICE)
                                                    .build();
                                    builder.setSubscriptionUpdateParams(updateParams);
                                }
                            }

                            BillingFlowParams billingFlowParams = builder.build();

                            // Launch the billing flow
                            BillingResult result = billing.getBillingClient().launchBillingFlow(activity, billingFlowParams);
                        }
                );
    }

    /**
     * Starts two asynchronous queries that may finish in either order: in-app history for
     * grandfathering, and active subscriptions for the level and acknowledgement.
     */
    public void getPurchases() {
        if (billing == null) {
            return;
        }

        awaitingBillingResponse = true;

        billing.getBillingClient()
                .queryPurchaseHistoryAsync(
                        BillingClient.ProductType.INAPP,
                        new PurchaseHistoryResponseListener() {
                            public void onPurchaseHistoryResponse(
                                    BillingResult billingResult,
                                    List<PurchaseHistoryRecord> purchasesList) {
                                if (billingResult.getResponseCode()
                                        == BillingClient.BillingResponseCode.OK) {
                                    // Process the result.
                                    purchaseHistoryRecords = purchasesList;
                                    // The scan runs only while the user is not yet grandfathered,
                                    // and it stops at the first qualifying record, so the callback
                                    // is told at most once per scan.
                                    if (!isGrandfathered) {
                                        for (int i = 0; i < purchasesList.size(); i++) {
                                            // With grandfatheredDateMillis at construction time T,
                                            // a record bought one hour before T matches, and the
                                            // return skips the remaining records.
                                            if (purchasesList.get(i).getPurchaseTime() < grandfatheredDateMillis) {
                                                isGrandfathered = true;
                                                callback.setGrandfathered();
                                                Log.i("SubscriptionManager", "Setting grandfathered true");
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        });

        billing.getBillingClient().queryPurchasesAsync(
                BillingClient.ProductType.SUBS,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult, List<Purchase> purchases) {
                        // check billingResult and process the returned purchase list
                        try {
                            // For each PURCHASED subscription, the callback gets the formatted
                            // expiration and the first product id; purchases in any other state
                            // are skipped.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (int i = 0; i < purchases.size(); i++) {
                                    Purchase purchase = purchases.get(i);
                                    // Do something based on what SKU they have
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        // A purchase time of 1,000,000,000,000 ms gives an
                                        // expiration of 1,002,592,000,000 ms, which is 30 days
                                        // later.
                                        Date expirationDate = getSubscriptionExpirationDate(purchase);
                                        if (expirationDate != null) {
                                            String expiration = dateFormat.format(expirationDate);
                                            callback.changeSubscriptionLevel(expiration, purchase.getProducts().get(0));
                                        }

                                        // Acknowledgement goes through ABBillingImpl only for
                                        // purchases not yet acknowledged; the level callback above
                                        // runs either way.
                                        if (!purchase.isAcknowledged()) {
                                            billing.acknowledge(purchase, new ABBilling() {
                                                @Override
                                                public void onAcknowledged(Purchase purchase) {
                                                    List<String> skus = purchase.getSkus();

                                                    if (skus.size() > 0) {
                                                        String subLevel = skus.get(0);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception while processing the list is logged here, so the
                            // awaitingBillingResponse reset below still runs.
                            Log.e("BillingManager", ex);
                        }

                        if (awaitingBillingResponse) {
                            awaitingBillingResponse = false;
                        }

                    }
                }
        );
    }

    public List<ProductDetails> getSubscriptionLevels() {
        return productDetails;
    }

    /**
     * Receives the results of flows started by launchPurchaseFlow; on OK each purchase goes to
     * handlePurchase, while errors, cancellations and a null list do nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // errors and cancelled purchase flows are ignored
            billingResult.getResponseCode();
        }
    }

    /**
     * Builds a consume request from the purchase token and sends it asynchronously; the listener
     * reads the response code without acting on it.
     */
    void handlePurchase(Purchase purchase) {
        // Purchase delivered to the PurchasesUpdatedListener.

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // This is the callback for the token consumed acknowledgment
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                billingResult.getResponseCode();
            }
        };

        billing.getBillingClient().consumeAsync(consumeParams, listener);

    }

    public boolean isExpired(Purchase purchase) {
        try {
            new Date(expirationString);
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Static, so the subscription query can call it without an instance. Returns null for a null
     * or non-PURCHASED purchase; otherwise returns the purchase time plus the length of the fixed
     * period.
     */
    public static Date getSubscriptionExpirationDate(Purchase purchase) {
        if (purchase == null) {
            return null;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Long purchaseTimeMillis = purchase.getPurchaseTime();
            if (purchaseTimeMillis == null) {
                return null;
            }

            // The period is fixed here, so every expiration falls 30 days after purchase.
            String period = "P1M";
            long durationMillis = getDurationMillis(period);
            long expirationMillis = purchaseTimeMillis + durationMillis;

            return new Date(expirationMillis);
        }
        return null;
    }

    /**
     * Maps a period code to a fixed number of milliseconds: P1M is 30 days, or 2,592,000,000 ms,
     * and P1Y is 365 days, or 31,536,000,000 ms. A null, empty or unknown code gives 0, which
     * makes the expiration equal to the purchase time.
     */
    private static long getDurationMillis(String period) {
        if (period == null || period.isEmpty()) return 0;

        switch (period) {
            case "P1M":
                return 30L * 24 * 60 * 60 * 1000; // 1 month
            case "P1Y":
                return 365L * 24 * 60 * 60 * 1000; // 1 year
            default:
                return 0;
        }
    }

    /**
     * True only when expirationTime is strictly later than the current instant; a null argument
     * throws NullPointerException.
     */
    public boolean hasActiveSubscription(Date expirationTime) {
        Date nowGmt = new Date(); // on Android new Date() returns time in GMT
        return expirationTime.after(nowGmt);
    }
}
