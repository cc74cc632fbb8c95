package com.game.woodscrew

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : Activity() {

    enum class Screen { SPLASH, MENU, LEVEL_SELECT, GAME, BOX, BOX_SELECT, SHOP }

    lateinit var sound: SoundManager
    private lateinit var contentFrame: FrameLayout
    private lateinit var adView: AdView
    private var currentScreen: Screen = Screen.SPLASH
    private var resumed = false

    // 배너 광고 Ad Unit ID (production). 디버그 빌드에서는 Google 공식 테스트 id로 대체.
    private val PROD_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
    private val TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111" // Google 공식 배너 테스트

    // 광고 SDK 시작은 일회성.
    private val adsStarted = AtomicBoolean(false)

    // 마지막 session_start 이후 30분이 지난 onResume에서만 session_start 로그. 중복 방지.
    private var lastSessionAt: Long = 0L
    private val SESSION_GAP_MS = 30L * 60_000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.init(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        sound = SoundManager(this)

        Ads.attach(this)

        // Root layout: vertical split of content area + ad banner
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(root)

        contentFrame = FrameLayout(this)
        // Height 0 with weight 1 gives the content frame all space left after the banner.
        root.addView(contentFrame, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Example: 1080 px at density 2.625 gives 411 dp.
        val screenWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()

        // 화면 너비(dp)에 맞춘 앵커 적응형 배너 크기.
        val bannerSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenWidthDp)

        adView = AdView(this).apply {
            // Debug builds always use the test unit.
            adUnitId = if (isDebuggable()) TEST_AD_UNIT_ID else PROD_AD_UNIT_ID
            setAdSize(bannerSize)
            setBackgroundColor(android.graphics.Color.parseColor("#140A04"))
        }
        // The banner slot is fixed to the adaptive size's pixel height.
        root.addView(adView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            bannerSize.getHeightInPixels(this)))

        if (Ads.removed) {
            adView.visibility = View.GONE
        }

        requestConsentThenStartAds()

        // 디버그 빌드 한정 — 인텐트 extra로 BoxPerf.skip 설정.
        if (isDebuggable()) {
            BoxPerf.skip = intent.getIntExtra("skip", 0)
        }
        // skip 플래그 0x100이 켜져 있으면 배너 숨김.
        if ((BoxPerf.skip and 0x100) != 0) adView.visibility = View.GONE

        // 디버그 빌드: box_level extra가 있으면 해당 박스 레벨로 바로 진입.
        if (isDebuggable() && intent.hasExtra("box_level")) {
            val lvl = intent.getIntExtra("box_level", 0)
            val bot = intent.getBooleanExtra("bot", false)
            showBoxGame(lvl, bot)
            // Returning here skips the splash screen entirely.
            return
        }

        showSplash()
    }

    private fun isDebuggable(): Boolean =
        (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    // 클리어한 박스 레벨이 하나도 없으면 박스 레벨 0으로, 있으면 박스 레벨 선택으로.
    private fun openBoxMode() {
        val prefs = getSharedPreferences("woodscrew", Context.MODE_PRIVATE)
        // Only box levels 0 to 199 are scanned for stars.
        val anyCleared = (0 until 200).any { prefs.getInt("box_stars_$it", 0) > 0 }
        if (anyCleared) showBoxSelect() else showBoxGame(0)
    }

    private fun setScreen(view: View) {
        // Clearing first keeps contentFrame at a single child, which onBackPressed relies on.
        contentFrame.removeAllViews()
        contentFrame.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Subtle scale+alpha pop on entry.
        view.alpha = 0f
        view.scaleX = 1.04f
        view.scaleY = 1.04f
        view.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(260).start()
    }

    private fun showSplash() {
        currentScreen = Screen.SPLASH
        // 스플래시는 음악 없이 진행.
        setScreen(SplashView(this, sound) { showMenu() })
    }

    private fun showMenu() {
        currentScreen = Screen.MENU
        // 액티비티가 resumed 상태일 때만 메뉴 음악 시작.
        if (resumed) sound.startMusic(0)
        setScreen(MenuView(this, sound,
            onPlay = { showGame() },
            onSelectLevel = { showLevelSelect() },
            onPlayNew = { openBoxMode() },
            onShop = { showShop() }
        ))
    }

    private fun showLevelSelect() {
        currentScreen = Screen.LEVEL_SELECT
        // 뷰가 붙은 뒤 현재 레벨 위치로 스크롤.
        val currentLevel = getSharedPreferences("woodscrew", Context.MODE_PRIVATE).getInt("current_level", 0)
        val view = LevelSelectView(this, sound,
            onLevelSelected = { level -> showGame(level) },
            onBack = { showMenu() }
        )
        setScreen(view)
        // Posted so the scroll runs after the view has been attached and laid out.
        view.post { view.scrollToLevel(currentLevel) }
    }

    private fun showGame(level: Int = -1) {
        currentScreen = Screen.GAME
        sound.startMusic(1)
        setScreen(GameView(this, sound, level, onBack = { showLevelSelect() }))
    }

    private fun showBoxSelect() {
        currentScreen = Screen.BOX_SELECT
        sound.startMusic(5) // 박스모드 선택과 상점 모두 동일 트랙
        setScreen(BoxLevelSelectView(
            context = this,
            sound = sound,
            onLevelSelected = { level -> showBoxGame(level) },
            onBack = { showMenu() }
        ))
    }

    private fun showBoxGame(level: Int = -1, bot: Boolean = false) {
        currentScreen = Screen.BOX
        setScreen(BoxGameView(this, sound, level, bot, onMenu = { showBoxSelect() }))
    }

    private fun showShop() {
        currentScreen = Screen.SHOP
        sound.startMusic(5)
        setScreen(ShopView(this, sound, Meta(PrefsStore(this)),
            onClose = { showMenu() }))
    }

    // ---- 광고 초기화 (UMP / consent) ----

    /**
     * 광고 SDK 시작. daemon worker 스레드에서 실행.
     * `adsStarted`로 일회성 보장 — SDK 두 번 init되는 것 방지.
     */
    private fun startAds() {
        // Returns early on every call after the first; the consent flow can reach startAds up to
        // three times (stored consent, form dismissal, update failure).
        if (!adsStarted.compareAndSet(false, true)) return
        Thread { initMobileAds(this) }.apply { isDaemon = true; start() }
    }

    private fun requestConsentThenStartAds() {
        val consentInformation = UserMessagingPlatform.getConsentInformation(this)
        val paramsBuilder = ConsentRequestParameters.Builder()
        paramsBuilder.setTagForUnderAgeOfConsent(false)

        consentInformation.requestConsentInfoUpdate(this, paramsBuilder.build(),
            {
                // 필요하면 동의 폼을 로드·표시하고, 닫힌 뒤 광고 요청 가능 여부를 다시 확인.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) {
                    if (consentInformation.canRequestAds()) startAds()
                }
            },
            { if (consentInformation.canRequestAds()) startAds() })

        // Consent stored from an earlier run can already allow ads, so ads start without waiting
        // for the update; the later callbacks then hit the once-only guard.
        if (consentInformation.canRequestAds()) {
            startAds()
        }
    }

    private fun initMobileAds(activity: MainActivity) {
        // Google Mobile Ads SDK 광고 초기화
        MobileAds.initialize(activity) { initializationStatus ->
            activity.runOnUiThread {
                // Checked again at completion time because ads may have been removed while the SDK
                // was initialising.
                if (!Ads.removed) {
                    activity.adView.loadAd(AdRequest.Builder().build())
                }
                Ads.onSdkReady()
            }
        }
    }

    /**
     * 광고 제거 상태를 적용: UI 스레드에서 배너를 숨기고 일시정지한다.
     */
    fun applyAdsRemoved() {
        // May be called from any thread; view calls are moved to the UI thread.
        runOnUiThread {
            adView.visibility = View.GONE
            adView.pause()
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        when (currentScreen) {
            Screen.GAME -> showLevelSelect()
            Screen.BOX -> {
                // setScreen keeps exactly one child in contentFrame, so index 0 is the current
                // screen.
                val bgv = contentFrame.getChildAt(0) as? BoxGameView
                // When handleBack returns true, the box view has consumed the back press and the
                // screen stays.
                if (bgv != null && bgv.handleBack()) return
                showBoxSelect()
            }
            Screen.BOX_SELECT, Screen.SHOP, Screen.LEVEL_SELECT -> showMenu()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sound.release()
        adView.destroy()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        sound.pauseMusic()
        adView.pause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // 30분 gap 넘게 지났으면 신규 세션 간주. 첫 onResume(lastSessionAt=0)도 자연히 트리거.
        val now = System.currentTimeMillis()
        // lastSessionAt is an in-memory field and starts at 0, so the first onResume of each
        // activity instance always logs. With a 30-minute gap, a resume 31 minutes after the last
        // session_start logs again; one after 29 minutes does not.
        if (now - lastSessionAt > SESSION_GAP_MS) {
            lastSessionAt = now
            Analytics.log("session_start")
        }
        // 음악 재개.
        sound.resumeMusic()
        adView.resume()
    }
}
