/*
 * Declares callbacks that launch a billing purchase dialog for a product and offer token, or show
 * all options.
 */
package com.tellelio.appliedballistics.callbacks;

import com.android.billingclient.api.ProductDetails;

public interface SubscriptionPurchaseCallback {
    void launchPurchaseDialog(ProductDetails product, String offerToken);
    void displayAllOptions();
}
