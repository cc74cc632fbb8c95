/*
 * Launches MainActivity on a 411 x 891 dp xxhdpi screen, lets the splash hand over to the menu and
 * saves both screens as screenshots; MenuShopTest reuses screen and untilMenu. Time moves by
 * stepping the paused main looper while sleeping alongside, so a splash that counts wall-clock
 * time advances as well.
 */
package com.game.woodscrew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher: starts MainActivity under Robolectric on a phone-sized screen, lets the splash hand
 * over to the menu and writes target/screenshots/splash.png and menu.png.
 * Not part of the normal test run; run with  mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    /** The view MainActivity shows in its content frame (root LinearLayout, first child). */
    static View screen(Activity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The view tree must nest this way; otherwise a cast or a missing child throws here.
        return ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    /** Runs the paused main looper for ms, in step with the wall clock that the splash counts. */
    static void step(int ms) throws InterruptedException {
        // The time is rounded up to whole 100 ms slices: step(150) runs and sleeps for 200 ms.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The splash lasts 2.6 s, then hands over to the menu; waits for that at most 20 s. */
    static void untilMenu(Activity a) throws InterruptedException {
        // This takes at most 200 slices; if the menu never shows, it simply returns, and only the
        // caller's own checks will notice.
        for (int t = 0; t < 20_000 && !(screen(a) instanceof MenuView); t += 100) step(100);
    }

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second in is still within the 2.6 s splash, so splash.png shows the splash.
        step(1000);
        File splash = Screens.save(Screens.render(a.getWindow().getDecorView()), "splash.png");
        untilMenu(a);
        step(1500); // the menu's entry animation
        File menu = Screens.save(Screens.render(a.getWindow().getDecorView()), "menu.png");
        System.out.println("START: " + screen(a).getClass().getSimpleName() + " shown; wrote "
                + splash.getAbsolutePath() + " and " + menu.getAbsolutePath());
    }
}
