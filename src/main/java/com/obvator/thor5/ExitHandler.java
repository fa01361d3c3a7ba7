/*
 * Handler tied to a GameActivity: message code -999, which sendExitMessage posts, runs the
 * activity's onDestroy and then finish, while any other code only gets the base Handler handling.
 */
package com.obvator.thor5;

import android.os.Handler;
import android.os.Message;

final class ExitHandler extends Handler {
    final GameActivity activity;

    ExitHandler(GameActivity activity) {
        super();
        this.activity = activity;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case -999:
                activity.onDestroy();
                activity.finish();
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
