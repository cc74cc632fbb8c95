package com.game.woodscrew;

public final class GameViewRunnable implements Runnable {
    public final int kind;
    public final GameView view;

    public GameViewRunnable(int kind, GameView gameView) {
        this.kind = kind;
        this.view = gameView;
    }

    @Override
    public final void run() {
        // Kinds 0 to 6 each run one GameView step such as a move, a win or level setup; any other
        // kind calls showInvalidMoveAction.
        switch (this.kind) {
            case 0:
                GameView.onPlayerMoved2(this.view);
                break;
            case 1:
                GameView.onWinStarted(this.view);
                break;
            case 2:
                GameView.onWinCheckPassed(this.view);
                break;
            case 3:
                GameView.invokeCheckWin(this.view);
                break;
            case 4:
                GameView.onWinFinished(this.view);
                break;
            case 5:
                GameView.runSetupLevel(this.view);
                break;
            case 6:
                GameView.invokeSetupLevel(this.view);
                break;
            default:
                GameView.showInvalidMoveAction(this.view);
                break;
        }
    }
}
