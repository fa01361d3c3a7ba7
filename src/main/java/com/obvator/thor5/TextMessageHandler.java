/*
 * Handler that takes the string stored under the key "text" in each message's data bundle and
 * shows it in the surface view's statusText widget.
 */
package com.obvator.thor5;

import android.os.Handler;
import android.os.Message;

final class TextMessageHandler extends Handler {

    final GameSurfaceView view;

    TextMessageHandler(GameSurfaceView surfaceView) {
        super();
        view = surfaceView;
    }

    @Override
    public final void handleMessage(Message msg) {
        String text = msg.getData().getString("text");
        view.statusText.setText(text);
    }

}
