package com.game.woodscrew;

import android.view.View;

public final class ViewRunnable implements Runnable {
    public final int kind;
    public final int index;
    public final View view;

    /**
     * This constructor always uses kind 1, so the runnable calls invokeBackgroundTick.
     */
    public ViewRunnable(int index, GameView gameView) {
        this.kind = 1;
        this.index = index;
        this.view = gameView;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int index = this.index;
        View view = this.view;
        switch (kind) {
            case 0:
                GameView.onWinStarReveal(index, (GameView) view);
                break;
            case 1:
                GameView.invokeBackgroundTick(index, (GameView) view);
                break;
            default:
                // The default case needs a BoxGameView; kinds 0 and 1 need a GameView, otherwise
                // run throws ClassCastException.
                BoxGameView.onSnap((BoxGameView) view, index);
                break;
        }
    }

    public ViewRunnable(View view, int index, int kind) {
        this.kind = kind;
        this.view = view;
        this.index = index;
    }
}
