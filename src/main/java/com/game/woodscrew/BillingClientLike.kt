/*
 * Lets callers request the remove-ads purchase and receive a success flag.
 */
package com.game.woodscrew

import android.app.Activity

// ===== Мост покупок =====
interface BillingClientLike {
    fun purchaseRemoveAds(activity: Activity, onResult: (ok: Boolean) -> Unit = {})
}
