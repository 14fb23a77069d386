/*
 * Wraps a Google Play BillingClient. Each constructor that takes a Context builds a client with
 * pending purchases enabled, routes purchase updates either to this class's empty handler or to a
 * caller's listener, and starts connecting at once. connect fills in a do-nothing state listener
 * when none was given. acknowledge reports a purchase to an ABBilling only once it is known to be
 * acknowledged.
 */
package com.telradex.common.billing

import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ABBillingImpl: PurchasesUpdatedListener {
    /**
     * Stays null only after the no-argument constructor, in which case connect does nothing and
     * acknowledge never reports an unacknowledged purchase.
     */
    var billingClient: BillingClient? = null
    private var billingListener: BillingClientStateListener? = null

    constructor()

    /**
     * Registers this object as the purchase listener, so purchase updates reach
     * onPurchasesUpdated, which ignores them.
     */
    constructor(context: Context) {
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        connect()
    }

    constructor(context: Context, listener: PurchasesUpdatedListener) {
        billingClient = BillingClient.newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases()
            .build()
        connect()
    }

    constructor(context: Context, listener: PurchasesUpdatedListener, billingListener: BillingClientStateListener) {
        billingClient = BillingClient.newBuilder(context)
            .setListener(listener)
            .enablePendingPurchases()
            .build()
        // Stored before connect so that connect uses this listener rather than creating its
        // default one.
        this.billingListener = billingListener
        connect()
    }

    fun connect() {
        // The default listener ignores the setup result and any disconnect, so nothing reconnects
        // a dropped client.
        if (billingListener == null) {
            billingListener = object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                }

                override fun onBillingServiceDisconnected() {
                }
            }
        }
        if (billingClient != null) {
            billingClient!!.startConnection(billingListener!!)
        }
    }


    fun acknowledge(purchase: Purchase, listener: ABBilling) {
        when(purchase.isAcknowledged) {
            false -> {
                // The scope is created per call and tied to no lifecycle, so acknowledge returns
                // before the request is sent.
                CoroutineScope(Dispatchers.IO).launch {
                    val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    // The listener runs only on an OK response; any other response code ends
                    // without a callback.
                    billingClient?.acknowledgePurchase(params) { result ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            listener.onAcknowledged(purchase)
                        }
                    }
                }
            }

            true -> {
                // Already acknowledged: reported synchronously on the caller's thread.
                listener.onAcknowledged(purchase)
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    }
}
