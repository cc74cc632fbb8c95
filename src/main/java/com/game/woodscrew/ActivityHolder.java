/*
 * Holds one fixed reference to a MainActivity, set when it is constructed.
 */
package com.game.woodscrew;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
