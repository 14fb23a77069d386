package com.telradex.common.billing

import com.android.billingclient.api.Purchase

/**
 * Told by ABBillingImpl.acknowledge once a purchase is acknowledged.
 */
interface ABBilling {
    fun onAcknowledged(purchase: Purchase)
}
