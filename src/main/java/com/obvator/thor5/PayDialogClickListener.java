/*
 * Dialog button handler that calls sendExitMessage on the game activity it was built with,
 * whichever button is pressed.
 */
package com.obvator.thor5;

import android.content.DialogInterface;

final class PayDialogClickListener implements DialogInterface.OnClickListener {

    final GameActivity activity;

    PayDialogClickListener(GameActivity gameActivity) {
        activity = gameActivity;
    }//构造方法

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.sendExitMessage();
    }

}
