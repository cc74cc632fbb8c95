package com.game.woodscrew;

public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Kind 0 starts mobile ads and kind 1 reacts to the ads SDK being ready; any other kind
        // hides the ad view.
        switch (this.kind) {
            case 0:
                MainActivity.initMobileAds(this.activity);
                break;
            case 1:
                MainActivity.onAdsSdkReady(this.activity);
                break;
            default:
                MainActivity.hideAdViewAfterRemoval(this.activity);
                break;
        }
    }
}
