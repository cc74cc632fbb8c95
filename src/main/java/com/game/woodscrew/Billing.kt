package com.game.woodscrew

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.widget.Toast

/** Покупки: в отладочной сборке эмулируются локально. */
object Billing : BillingClientLike {
        /** Покупка "убрать рекламу". */
        override fun purchaseRemoveAds(activity: Activity, onResult: (ok: Boolean) -> Unit) {
            // Debug builds grant the removal locally with no payment. Other builds only show a
            // toast and report false.
            val debug = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            if (debug) {
                // Отладка: покупка локально эмулируется, реклама сразу убирается.
                Ads.setRemoved(activity, true)
                Toast.makeText(activity, activity.getString(R.string.ads_removed_test), Toast.LENGTH_SHORT).show()
                (activity as? MainActivity)?.applyAdsRemoved()
                onResult(true)
            } else {
                Toast.makeText(activity, activity.getString(R.string.ads_soon), Toast.LENGTH_SHORT).show()
                onResult(false)
            }
        }

        /** Покупки доступны только в отладочной сборке (эмуляция). */
        fun available(ctx: Context): Boolean =
            (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
