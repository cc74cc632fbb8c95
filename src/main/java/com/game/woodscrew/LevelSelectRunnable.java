package com.game.woodscrew;

public final class LevelSelectRunnable implements Runnable {
    public final int kind;
    public final LevelSelectView view;
    public final int index;

    public LevelSelectRunnable(LevelSelectView levelSelectView, int index, int kind) {
        this.kind = kind;
        this.view = levelSelectView;
        this.index = index;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int index = this.index;
        LevelSelectView levelSelectView = this.view;
        // Kind 0 calls LevelSelectView.requestScrollToLevel; any other kind uses
        // MainActivity.scrollLevelSelectTo with the same index.
        switch (kind) {
            case 0:
                LevelSelectView.requestScrollToLevel(levelSelectView, index);
                break;
            default:
                MainActivity.scrollLevelSelectTo(levelSelectView, index);
                break;
        }
    }
}
