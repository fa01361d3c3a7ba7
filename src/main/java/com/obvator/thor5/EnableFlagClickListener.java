/*
 * Dialog button handler that sets the static hasRated flag and then calls savePayFlags, so the new
 * value is already set when it is saved.
 */
package com.obvator.thor5;

import android.content.DialogInterface;

final class EnableFlagClickListener implements DialogInterface.OnClickListener {

    final GameActivity activity;

    EnableFlagClickListener(GameActivity gameActivity) {
        activity = gameActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	
        GameActivity.hasRated = true;
        GameActivity.savePayFlags();
        
    }

}
