package com.game.woodscrew;

import callback.AnimationEndCallback;

import android.view.View;

import java.util.List;

public final class HintRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object owner;
    public final int index;

    /**
     * Kind 2 swaps roles: owner holds the BoxState and payload holds the view.
     */
    public HintRunnable(BoxState boxState, BoxGameView boxGameView, int index) {
        this.kind = 2;
        this.owner = boxState;
        this.payload = boxGameView;
        this.index = index;
    }

    /**
     * Kind 0 needs a GameView owner and kind 1 a BoxGameView owner; payload is the hint list.
     */
    public HintRunnable(View view, int index, List list, int kind) {
        this.kind = kind;
        this.owner = view;
        this.index = index;
        this.payload = list;
    }

    public HintRunnable(AnimationEndCallback callback, GameView gameView, int index) {
        this.kind = 3;
        this.payload = callback;
        this.owner = gameView;
        this.index = index;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int index = this.index;
        Object owner = this.owner;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                GameView$showHint$3.postHintResult((GameView) owner, index, (List) payload);
                break;
            case 1:
                BoxGameView.forwardHintPath((BoxGameView) owner, index, (List) payload);
                break;
            case 2:
                BoxGameView.requestHintStep((BoxState) owner, (BoxGameView) payload, index);
                break;
            // The default case covers kind 3 and any kind not listed above; it needs an
            // AnimationEndCallback payload.
            default:
                GameView.runBackgroundBlock((AnimationEndCallback) payload, (GameView) owner, index);
                break;
        }
    }
}
