/*
 * Builds MainActivity under Robolectric on a fixed screen size and density, checks that the splash
 * view is the first screen, and checks that the menu has replaced it once Start.untilMenu returns.
 */
package com.game.woodscrew;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStartTest {
    @Test
    public void startsWithSplashThenShowsMenu() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Start.screen(a) instanceof SplashView);
        Start.untilMenu(a);
        assertTrue(Start.screen(a) instanceof MenuView);
    }
}
