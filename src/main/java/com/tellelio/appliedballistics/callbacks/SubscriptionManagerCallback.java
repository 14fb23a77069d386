/*
 * Declares callbacks that mark the user as grandfathered or switch the subscription to a product
 * given by id and name.
 */
package com.tellelio.appliedballistics.callbacks;

public interface SubscriptionManagerCallback {
    void setGrandfathered();

    void changeSubscriptionLevel(String productID, String productName);
}
