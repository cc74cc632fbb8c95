package com.game.woodscrew;

public final class BoxActionRunnable implements Runnable {
    public final int kind;
    public final BoxGameView view;

    public BoxActionRunnable(BoxGameView boxGameView, int kind) {
        this.kind = kind;
        this.view = boxGameView;
    }

    @Override
    public final void run() {
        // Kinds 0 to 8 each select one BoxGameView action; any other value, negatives included,
        // falls through to runTick. Callers that create these runnables must keep using the same
        // numbers as this switch.
        switch (this.kind) {
            case 0:
                BoxGameView.tick(this.view);
                break;
            case 1:
                BoxGameView.onResDrop(this.view);
                break;
            case 2:
                BoxGameView.runAlert(this.view);
                break;
            case 3:
                BoxGameView.onBoxClose(this.view);
                break;
            case 4:
                BoxGameView.runPlankFall(this.view);
                break;
            case 5:
                BoxGameView.onLose(this.view);
                break;
            case 6:
                BoxGameView.onCoinReward(this.view);
                break;
            case 7:
                BoxGameView.runWinHap(this.view);
                break;
            case 8:
                BoxGameView.onTick(this.view);
                break;
            default:
                BoxGameView.runTick(this.view);
                break;
        }
    }
}
