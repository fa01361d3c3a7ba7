/*
 * Dialog button handler that reopens the purchase dialog for the slot given at construction,
 * passing true to showPurchaseDialog, where the waiting-dialog dismiss listener passes false.
 */
package com.obvator.thor5;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

    final GameActivity activity;
    private final int slot;

    RetryClickListener(GameActivity gameActivity, int slotId) {
        activity = gameActivity;
        slot = slotId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) { // 再试一次
        activity.showPurchaseDialog(slot, true);
    }

}
