package com.game.woodscrew;

import callback.AnimationEndCallback;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        // Kind 0 runs Ads.runSafely and kind 1 opens the analytics panel; any other kind calls
        // SoundManager.runScheduled. The target must match that cast.
        switch (kind) {
            case 0:
                Ads.runSafely((AnimationEndCallback) target);
                break;
            case 1:
                BoxLevelSelectView.openAnalyticsPanel((BoxLevelSelectView) target);
                break;
            default:
                SoundManager.runScheduled((SoundManager) target);
                break;
        }
    }
}
