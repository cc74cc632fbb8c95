package com.game.woodscrew;

import consent.ConsentClient;
import consent.ConsentResult;

public final class ResultHandler {
    public final ConsentClient client;
    public final MainActivity activity;

    public ResultHandler(MainActivity mainActivity, ConsentClient client) {
        this.client = client;
        this.activity = mainActivity;
    }

    /**
     * Passes the result on together with the client and activity stored when this handler was
     * built.
     */
    public final void handle(ConsentResult result) {
        MainActivity.onConsentInfoUpdated(this.client, this.activity, result);
    }
}
