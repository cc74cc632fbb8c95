/*
 * Loads, gates and shows interstitial and rewarded ads through the Google Mobile Ads SDK. `attach`
 * must run first: it stores the application context, picks test or release unit IDs from the
 * debuggable flag, and restores the ad-free flag. Until `attach` has run, every load returns
 * early. `onSdkReady` starts the first loads. Each ad type keeps at most one cached ad, with a
 * loading flag that blocks duplicate requests. A failed load retries after 30 seconds on the main
 * handler. Every show clears the cached ad and starts the next load. Interstitials are also
 * limited by win counts and by time since the last ad and the last loss.
 */
package com.game.woodscrew

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Reklam katmanı.
 *
 * Debuggable derlemede test ID'leri, aksi halde üretim ID'leri kullanılır.
 */
object Ads {

    // ===== Reklam birimi ID'leri =====
    // Debug derleme — Google'ın herkese açık test reklam birimi ID'leri.
    private const val INTERSTITIAL_ID_TEST = "ca-app-pub-3940256099942544/1033173712"
    private const val REWARDED_ID_TEST     = "ca-app-pub-3940256099942544/5224354917"

    // Üretim ID'leri. Boş kaldıkça üretim derlemesinde reklam yüklenmez.
    const val INTERSTITIAL_ID_RELEASE = ""
    const val REWARDED_ID_RELEASE     = ""

    // ===== Zamanlama politikaları =====
    /** İki interstitial arasında minimum süre. */
    private const val MIN_GAP_MS    = 90_000L
    /** Toplam zafer sayısı bunu aşmadıkça interstitial gösterilmez. */
    private const val MIN_WINS_BEFORE = 5
    /** Son interstitial'dan bu yana gereken minimum zafer sayısı. */
    private const val WINS_BETWEEN   = 3
    /** Kaybedişten sonra ilk interstitial için bekleme. */
    private const val AFTER_LOSS_MS  = 120_000L      // ~2 dk

    /** Reklamlar kaldırıldı mı (tercihlerde saklanır). */
    @JvmStatic
    var removed = false
        private set

    /**
     * Stays null until `attach`, and both load methods return early while it is null.
     */
    private var app: Context? = null
    private var debug = false
    private var sdkReady = false

    private var interstitial: InterstitialAd? = null
    private var rewarded: RewardedAd? = null
    /**
     * While true, a second load request for the same ad type returns early. The flag is cleared by
     * both SDK callbacks and by a thrown exception.
     */
    private var loadingI = false
    private var loadingR = false
    /**
     * Starts at zero, so the 90 s gap check passes on the first show as soon as the wall clock is
     * past the epoch.
     */
    private var lastInterstitialAt = 0L
    /**
     * Starting at minus the loss wait makes now minus lastLossAt at least 120000 for any
     * non-negative clock, so no loss delay applies before the first recorded loss.
     */
    private var lastLossAt = -AFTER_LOSS_MS
    /**
     * Kept only in memory, so it is zero after each process start. Even with more than 5 total
     * saved wins, three wins are needed again before an interstitial.
     */
    private var winsSinceAd = 0
    private val main = Handler(Looper.getMainLooper())

    private fun interstitialId(): String =
        if (debug) INTERSTITIAL_ID_TEST else INTERSTITIAL_ID_RELEASE

    private fun rewardedId(): String =
        if (debug) REWARDED_ID_TEST else REWARDED_ID_RELEASE

    private const val K_WINS = "ads_wins_total"
    private const val K_REMOVED = "ads_removed"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)

    /** Rewarded reklam birimi ID'si tanımlı mı. */
    @JvmStatic
    fun rewardedConfigured(): Boolean = rewardedId().isNotEmpty()

    fun attach(ctx: Context) {
        app = ctx.applicationContext
        // This flag picks the test or release unit IDs in `interstitialId` and `rewardedId`.
        debug = (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Returns false when the preference cannot be read.
        removed = runCatching { prefs(ctx).getBoolean(K_REMOVED, false) }.getOrDefault(false)
    }

    /** Kayıp zamanını kaydeder; interstitial bekleme penceresi buradan başlar. */
    fun onLevelLost() {
        lastLossAt = System.currentTimeMillis()
    }

    /** Zafer sayaçlarını artırır. */
    fun onLevelWon(ctx: Context) {
        winsSinceAd++
        runCatching {
            val p = prefs(ctx)
            // The total win count is saved, so the MIN_WINS_BEFORE check counts wins across
            // restarts.
            p.edit().putInt(K_WINS, p.getInt(K_WINS, 0) + 1).apply()
        }
    }

    fun onSdkReady() {
        sdkReady = true
        loadRewarded()
        loadInterstitial()
    }

    // ---------- Load ----------

    private fun loadInterstitial() {
        val ctx = app ?: return
        val id = interstitialId()
        // Interstitials are not loaded while ads are removed. A blank ID also stops the load, so
        // no request is made without a unit ID.
        if (!sdkReady || loadingI || interstitial != null || removed || id.isBlank()) return
        loadingI = true
        runCatching {
            InterstitialAd.load(ctx, id, AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        loadingI = false; interstitial = ad
                    }

                    override fun onAdFailedToLoad(e: LoadAdError) {
                        loadingI = false; interstitial = null
                        // Each failure schedules another attempt, which goes through the same
                        // guards, so retries continue until a load succeeds or a guard stops them.
                        retryLater { loadInterstitial() }
                    }
                }
            )
        }.onFailure { loadingI = false }
    }

    private fun loadRewarded() {
        val ctx = app ?: return
        val id = rewardedId()
        // Unlike interstitials, rewarded ads still load when ads are removed.
        if (!sdkReady || loadingR || rewarded != null || id.isBlank()) return
        loadingR = true
        runCatching {
            RewardedAd.load(ctx, id, AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        loadingR = false; rewarded = ad
                    }

                    override fun onAdFailedToLoad(e: LoadAdError) {
                        loadingR = false; rewarded = null
                        retryLater { loadRewarded() }
                    }
                }
            )
        }.onFailure { loadingR = false }
    }

    /** 30 sn sonra yeniden dener; hatalar yutulur. */
    private fun retryLater(r: () -> Unit) {
        // Exceptions thrown by the delayed retry are caught here, so they do not reach the main
        // looper.
        main.postDelayed({ runCatching { r() } }, 30_000L)
    }

    // ---------- Kapıyı kontrol et ----------

    fun isRewardedReady(): Boolean = rewarded != null

    // ---------- Interstitial ----------

    /** Koşullar uygunsa interstitial gösterir; her durumda [onDone] çağrılır. */
    fun showInterstitialIfDue(activity: Activity, onDone: () -> Unit) {
        // Posting to the main looper runs the checks and the show on the main thread.
        main.post {
            // onDone yalnızca bir kez çağrılır.
            var done = false
            // `finish` can be reached from the gate, from dismissal, from a failed show, or from a
            // thrown exception. The done flag keeps onDone to a single call.
            val finish = {
                if (!done) {
                    done = true; runCatching { onDone() }
                }
            }
            runCatching {
                val now = System.currentTimeMillis()
                val wins = prefs(activity).getInt(K_WINS, 0)
                val ad = interstitial
                // For example, with 6 saved wins, winsSinceAd at 3, the last ad 100 s ago and the
                // last loss 200 s ago, the ad is shown. With exactly 5 saved wins it is skipped,
                // because more than 5 are required.
                if (removed || ad == null ||
                    wins <= MIN_WINS_BEFORE ||
                    winsSinceAd < WINS_BETWEEN ||
                    now - lastInterstitialAt < MIN_GAP_MS ||
                    now - lastLossAt < AFTER_LOSS_MS
                ) {
                    if (!removed) {
                        // A skipped show still starts a load, so a later call may find an ad
                        // ready.
                        loadInterstitial()
                    }
                    finish()
                    return@runCatching
                }
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        interstitial = null; loadInterstitial(); finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(e: AdError) {
                        interstitial = null; loadInterstitial(); finish()
                    }
                }
                // The ad is cleared before `show`, so the same ad cannot be shown twice. The
                // counters reset when the ad is shown, not when it is dismissed.
                interstitial = null; winsSinceAd = 0; lastInterstitialAt = now
                ad.show(activity)
            }.onFailure { interstitial = null; finish() }
        }
    }

    // ---------- Rewarded ----------

    /**
     * Ödüllü reklam gösterimi.
     *  - [onReward] ödül dinleyicisi tetiklendiyse reklam kapanınca.
     *  - [onClosedWithoutReward] ödül kazanılmadan kapatıldığında.
     *  - [onUnavailable] reklam yoksa veya gösterilemediyse.
     *
     * Gösterim main thread'de yapılır.
     */
    fun showRewarded(
        activity: Activity,
        onReward: () -> Unit,
        onClosedWithoutReward: () -> Unit = {},
        onUnavailable: () -> Unit = {}
    ) {
        main.post {
            // An empty cache triggers a load and reports the ad as unavailable right away.
            val ad = rewarded
            if (ad == null) {
                loadRewarded()
                onUnavailable()
                return@post
            }
            // Set by the reward listener while the ad is showing, then read on dismissal to choose
            // between onReward and onClosedWithoutReward.
            var earned = false
            runCatching {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        rewarded = null; loadRewarded()
                        runCatching {
                            if (earned) onReward() else onClosedWithoutReward()
                        }
                    }

                    override fun onAdFailedToShowFullScreenContent(e: AdError) {
                        rewarded = null; loadRewarded(); onUnavailable()
                    }
                }
                // Cleared before the show, as with interstitials. Both content callbacks then
                // request the next rewarded ad.
                rewarded = null
                Analytics.log("ad_rewarded_shown")
                ad.show(activity) {
                    earned = true
                    Analytics.log("ad_rewarded_completed")
                }
            }.onFailure { rewarded = null; loadRewarded(); onUnavailable() }
        }
    }

    // ---------- Reklamları kaldır ----------

    /** Reklamsız durumu ayarlar ve kaydeder. */
    fun setRemoved(ctx: Context, removed: Boolean) {
        // Updates the in-memory flag first, so gating uses it at once even if the write to
        // preferences fails.
        this.removed = removed
        runCatching {
            prefs(ctx).edit().putBoolean(K_REMOVED, removed).apply()
        }
    }
}
