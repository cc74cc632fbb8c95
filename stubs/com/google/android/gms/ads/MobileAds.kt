// Plain local stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members
// the app calls. It contacts nothing and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.view.View
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    /** Nothing to start: the listener is called at once, on the calling thread. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(InitializationStatus())
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(private val heightDp: Int) {
    fun getHeightInPixels(context: Context): Int =
        Math.round(heightDp * context.resources.displayMetrics.density)

    /**
     * The real SDK's adaptive banner height depends on the width, but here the width is ignored.
     */
    companion object {
        /** A phone banner: 50 dp high at any width. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(50)
    }
}

/** A plain View that keeps its size and background colour; a loaded request is only kept. */
class AdView(context: Context) : View(context) {
    var adUnitId = ""
    private var adSize: AdSize? = null
    private var request: AdRequest? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        this.request = request
    }

    /**
     * These are empty, whereas the real AdView pauses, resumes and releases its ad.
     */
    fun pause() {}

    fun resume() {}

    fun destroy() {}
}

open class AdError

class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
