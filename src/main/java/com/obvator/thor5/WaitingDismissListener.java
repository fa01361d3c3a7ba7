/*
 * Dismiss listener that, when the waiting dialog closes, logs the dismissal and then reopens the
 * purchase dialog for the current pendingDialogId, passing false as the second argument.
 */
package com.obvator.thor5;

import android.content.DialogInterface;
import android.util.Log;

final class WaitingDismissListener implements DialogInterface.OnDismissListener {

    final GameActivity activity;

    WaitingDismissListener(GameActivity gameActivity) {
        activity = gameActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Log.d("onDismiss", "onDismiss: DIALOG_WAITING_FOR_FIRST_SMS");
        activity.showPurchaseDialog(GameActivity.pendingDialogId, false);
    }

}
