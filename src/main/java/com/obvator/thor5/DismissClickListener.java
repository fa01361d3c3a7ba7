/*
 * Dialog button handler whose click body is empty; it keeps a reference to the game activity but
 * makes no call on it.
 */
package com.obvator.thor5;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    final GameActivity activity;

    DismissClickListener(GameActivity gameActivity) {
        activity = gameActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) { // 空实现
    }

}
