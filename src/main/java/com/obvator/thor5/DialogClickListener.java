package com.obvator.thor5;

import android.content.DialogInterface;

/**
 * Cancel handler for purchase dialogs; it always calls onExit on the game.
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
        // Product 1 is the revive row; cancelling it saves the store data before onExit.
        if (productIndex == 1) {
            GameActivity instance = GameActivity.getInstance();
            instance.surfaceView.gameThread.game.data.store.save();
        }

        GameActivity instance = GameActivity.getInstance();
        instance.surfaceView.gameThread.game.onExit();
    }
}
