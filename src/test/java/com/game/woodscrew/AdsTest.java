/*
 * Robolectric tests for the Ads singleton. They cover interstitial gating (win counts, time since
 * the last show and since a loss, removal, a loaded ad), rewarded-ad outcomes, and a banner that
 * depends on the removed flag. Ads keeps its state in static fields, read and set here by
 * reflection, so each test builds its starting state itself and every assertion depends on the
 * steps before it. idle drives the main looper, which also moves the app's clock forward.
 */
package com.game.woodscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Instrumenting the app's package makes its System.currentTimeMillis follow the paused looper's
// clock (which starts near 0), so idleFor moves time for the 90 s / 120 s gates.
@Config(instrumentedPackages = "com.game.woodscrew")
public class AdsTest {
    /**
     * Counts how many times onDone runs for one interstitial call.
     */
    private int done;

    private static void idle(long ms) {
        // Runs the tasks due on the main looper and advances its clock by ms; idle(0) runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Finds private fields declared directly on c, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** An activity of a debuggable build with the SDK ready and both test ads loaded. */
    private static Activity activity(boolean debug) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is set before attach, because attach reads it; rewardedOutcomes shows a
        // non-debuggable attach loading no ads.
        if (debug) a.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Ads.INSTANCE.attach(a);
        Ads.INSTANCE.onSdkReady();
        // Runs the load callbacks that onSdkReady posted, so both ads are in place on return.
        idle(0);
        return a;
    }

    /** One showInterstitialIfDue call run to its end: onDone once; true when the ad was shown. */
    private boolean interstitial(Activity a) throws Exception {
        // The ad is read before the call, so the check looks at the ad present when the call
        // started.
        InterstitialAd ad = (InterstitialAd) field(Ads.class, "interstitial").get(null);
        done = 0;
        Ads.INSTANCE.showInterstitialIfDue(a, () -> { done++; return Unit.INSTANCE; });
        idle(0);
        assertEquals(1, done);
        // With no ad there was nothing to show. A shown ad has a full-screen callback set.
        return ad != null && ad.getFullScreenContentCallback() != null;
    }

    private static void wins(Activity a, int n) {
        for (int i = 0; i < n; i++) Ads.INSTANCE.onLevelWon(a);
    }

    @Test
    public void interstitialGates() throws Exception {
        Activity a = activity(true);
        // The clock starts near 0, so it is moved past both time gates before the first check.
        idle(120_000);
        wins(a, 5);
        assertFalse(interstitial(a));   // only 5 total wins
        wins(a, 1);
        // Clearing the field leaves no loaded ad.
        field(Ads.class, "interstitial").set(null, null);
        assertFalse(interstitial(a));   // no ad loaded
        assertNotNull(field(Ads.class, "interstitial").get(null));   // the blocked call preloaded
        // Removal blocks the ad even though one is loaded.
        Ads.INSTANCE.setRemoved(a, true);
        assertFalse(interstitial(a));
        Ads.INSTANCE.setRemoved(a, false);
        assertTrue(interstitial(a));    // 6 wins, all gates open

        wins(a, 3);
        idle(89_999);
        assertFalse(interstitial(a));   // 90 s since the last one not yet reached
        // A loss starts a separate 120 s gate, counted from the loss.
        Ads.INSTANCE.onLevelLost();
        idle(1);
        assertFalse(interstitial(a));   // the gap is over, the loss was just now
        // 119 999 ms after the loss the ad is still blocked, and the next millisecond opens it, so
        // the gate is inclusive at 120 000.
        idle(119_998);
        assertFalse(interstitial(a));
        idle(1);
        assertTrue(interstitial(a));    // 120 s since the loss

        // Both time gates are cleared here, so only the win count since the last show matters.
        idle(120_000);
        wins(a, 2);
        assertFalse(interstitial(a));   // 2 wins since the last one
        // The third win since the last show opens the gate.
        wins(a, 1);
        assertTrue(interstitial(a));
    }

    /**
     * Logs callback names in the order they fire.
     */
    private static void rewarded(Activity a, List<String> log) {
        Ads.INSTANCE.showRewarded(a,
            () -> { log.add("reward"); return Unit.INSTANCE; },
            () -> { log.add("closed"); return Unit.INSTANCE; },
            () -> { log.add("unavailable"); return Unit.INSTANCE; });
    }

    @Test
    public void rewardedOutcomes() throws Exception {
        Activity a = activity(true);
        assertTrue(Ads.INSTANCE.isRewardedReady());
        List<String> log = new ArrayList<>();
        // Back to back: the first call shows the ad to its end; the second finds no ad to reuse.
        rewarded(a, log);
        // The second call's onUnavailable lands in the log before the first ad's reward. A
        // rewarded show logs only "reward", never "closed".
        rewarded(a, log);
        idle(0);
        assertEquals(Arrays.asList("unavailable", "reward"), log);
        assertTrue(Ads.INSTANCE.isRewardedReady());   // a fresh ad was loaded

        // A viewer who closes the ad before the reward.
        field(Ads.class, "rewarded").set(null, new RewardedAd() {
            // The stub fires dismissal through the callback Ads set before show and never calls
            // the reward listener.
            @Override
            public void show(Activity activity, OnUserEarnedRewardListener listener) {
                getFullScreenContentCallback().onAdDismissedFullScreenContent();
            }
        });
        log.clear();
        rewarded(a, log);
        idle(0);
        assertEquals(Arrays.asList("closed"), log);

        // A release build has empty ad ids: no ad loads, so the caller hears onUnavailable.
        a.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Attaching again makes Ads read the cleared debuggable flag.
        Ads.INSTANCE.attach(a);
        field(Ads.class, "rewarded").set(null, null);
        log.clear();
        rewarded(a, log);
        // Gives 30 s of looper time; the log still holds only the one unavailable.
        idle(30_000);
        assertEquals(Arrays.asList("unavailable"), log);
        assertFalse(Ads.INSTANCE.isRewardedReady());
    }

    private static AdView banner(Activity a) {
        // Expects the content root's first child to be a ViewGroup whose second child is the
        // banner.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (AdView) root.getChildAt(1);
    }

    /** Lets the SDK start on its worker thread and runs what it posts back to the main looper. */
    private static Object loadedRequest(AdView banner) throws Exception {
        Object request = null;
        // Polls up to 100 × 10 ms. Sleeping lets the worker thread run, and idle runs what it
        // posted; the result is null if no request appears within that time.
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(10);
            idle(0);
            request = field(AdView.class, "request").get(banner);
        }
        return request;
    }

    @Test
    public void consentStartsBannerUnlessRemoved() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdView banner = banner(a);
        assertNotNull(loadedRequest(banner));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // applyAdsRemoved hides the live banner at once.
        a.applyAdsRemoved();
        assertEquals(View.GONE, banner.getVisibility());

        // The removed state is read back from prefs by the next start: no banner is shown or loaded.
        Ads.INSTANCE.setRemoved(a, true);
        // The new activity reads the flag that setRemoved stored in prefs.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ads.getRemoved());
        assertEquals(View.GONE, banner(b).getVisibility());
        // The full polling time passes with no request on the new banner.
        assertNull(loadedRequest(banner(b)));
    }
}
