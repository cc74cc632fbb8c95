package com.game.woodscrew;

import binding.BindingSource;

public final class ActivityBinding {
    public final Object source;
    public final Object activity;

    public ActivityBinding(Object activity, BindingSource source) {
        this.activity = activity;
        this.source = source;
    }

    /**
     * Both constructors set the same fields; they differ only in overload resolution.
     */
    public ActivityBinding(MainActivity mainActivity, BindingSource source) {
        this.source = source;
        this.activity = mainActivity;
    }
}
