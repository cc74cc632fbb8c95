package com.game.woodscrew;

import android.animation.ValueAnimator;

public final class GameAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final GameView view;

    public GameAnimListener(int kind, GameView gameView) {
        this.kind = kind;
        this.view = gameView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Kinds 0 to 4 pick one GameView animation handler; any other kind calls invokeStartShine.
        // Every handler gets the same view and the animator that is currently updating.
        switch (this.kind) {
            case 0:
                GameView.onConfettiSpawnUpdate(this.view, valueAnimator);
                break;
            case 1:
                GameView.onShakeBoardUpdate(this.view, valueAnimator);
                break;
            case 2:
                GameView.onSelectAnimationUpdate(this.view, valueAnimator);
                break;
            case 3:
                GameView.onEnterAnimationUpdate(this.view, valueAnimator);
                break;
            case 4:
                GameView.onHintAnimationUpdate(this.view, valueAnimator);
                break;
            default:
                GameView.invokeStartShine(this.view, valueAnimator);
                break;
        }
    }
}
