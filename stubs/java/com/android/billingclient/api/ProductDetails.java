/* Stand-in for the Google Play Billing client (not served here); only the members the project calls. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Made by the stand-in client only. Subscriptions carry their offers in order: monthly base plan,
 * then yearly base plan; products whose id contains "pro" get a "trial-yearly" offer (free week,
 * then the yearly price) between the two.
 */
public final class ProductDetails {
    private final String productType;
    private final String name;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails = new ArrayList<>();

    ProductDetails(String productId, String productType) {
        this.productType = productType;
        String last = productId.substring(productId.lastIndexOf('_') + 1);
        this.name = last.isEmpty() ? productId : Character.toUpperCase(last.charAt(0)) + last.substring(1);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, "monthly", null,
                    new PricingPhase("$9.99")));
            if (productId.contains("pro")) {
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, "yearly", "trial-yearly",
                        new PricingPhase("Free"),
                        new PricingPhase("$99.99")));
            }
            subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, "yearly", null,
                    new PricingPhase("$99.99")));
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return name + " subscription";
    }

    /**
     * Null for one-time products, as in the library.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType) ? subscriptionOfferDetails : null;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, String basePlanId, String offerId, PricingPhase... phases) {
            this.offerId = offerId;
            this.offerToken = productId + ":" + basePlanId + (offerId == null ? "" : ":" + offerId);
            this.pricingPhases = new PricingPhases(phases);
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(PricingPhase... phases) {
            for (PricingPhase phase : phases) {
                pricingPhaseList.add(phase);
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
