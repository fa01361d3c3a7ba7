package com.obvator.thor5;

import android.content.DialogInterface;

/**
 * Cancel handler for purchase dialogs; it always resumes the game.
 */
final class DialogClickListener implements DialogInterface.OnClickListener {
    final GameActivity activity;
    private final int productIndex;

    DialogClickListener(GameActivity activity, int productIndex) {
        this.activity = activity;
        this.productIndex = productIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Product 1 is the revive row; cancelling it saves the game before it resumes.
        if (productIndex == 1) {
            GameActivity instance = GameActivity.getInstance();
            instance.surfaceView.gameThread.game.advanceChapter();
        }

        GameActivity instance = GameActivity.getInstance();
        instance.surfaceView.gameThread.game.resume();
    }
}
