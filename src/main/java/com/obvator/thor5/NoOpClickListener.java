/*
 * Dialog button handler for a choice that needs no action: its click body is empty, so nothing in
 * the game activity changes.
 */
package com.obvator.thor5;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

    final GameActivity activity;

    NoOpClickListener(GameActivity gameActivity) {
        activity = gameActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) { // 空实现
    }

}
