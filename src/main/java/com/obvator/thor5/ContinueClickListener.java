/*
 * Dialog button handler that forwards any click to the game activity's orderProduct call,
 * whichever button was pressed.
 */
package com.obvator.thor5;

import android.content.DialogInterface;

final class ContinueClickListener implements DialogInterface.OnClickListener {

    final GameActivity activity;
    private final int slot;

    ContinueClickListener(GameActivity gameActivity, int slotId) {
        activity = gameActivity;
        slot = slotId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) { // 执行继续操作
        activity.orderProduct();
    }

}
