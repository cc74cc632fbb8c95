package com.game.woodscrew;

import android.animation.ValueAnimator;

public final class ScrewAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final GameView view;
    public final Object target;

    public ScrewAnimListener(Screw screw, GameView gameView, int kind) {
        this.kind = kind;
        this.target = screw;
        this.view = gameView;
    }

    /**
     * Kind 2 keeps a second animator as target; onParticleLoopUpdate receives both that animator
     * and the one that is updating.
     */
    public ScrewAnimListener(GameView gameView, ValueAnimator valueAnimator) {
        this.kind = 2;
        this.view = gameView;
        this.target = valueAnimator;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Kinds 0 and 1 cast target to Screw, so they need the Screw constructor.
        switch (this.kind) {
            case 0:
                GameView.onScrewSelectAnimation((Screw) this.target, this.view, valueAnimator);
                break;
            case 1:
                GameView.invokeLandPop((Screw) this.target, this.view, valueAnimator);
                break;
            default:
                GameView.onParticleLoopUpdate(this.view, (ValueAnimator) this.target, valueAnimator);
                break;
        }
    }
}
