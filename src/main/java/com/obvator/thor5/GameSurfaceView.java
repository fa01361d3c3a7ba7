/*
 * SurfaceView that owns the GameThread, built with its surface holder and a TextMessageHandler. It
 * passes touches to the thread and pauses or unpauses it as window focus changes. surfaceChanged
 * turns drawing on, then either unpauses a thread that has already started or sets the screen size
 * and starts it.
 */
package com.obvator.thor5;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public GameThread gameThread;
    TextView statusText;

    public GameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // register our interest in hearing about changes to our surface
        final SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // The thread is created here but not started until the first surfaceChanged.
        gameThread = new GameThread(holder, context,
                new TextMessageHandler(this));

        setFocusable(true); // make sure we get key events
    }

    public final GameThread getGameThread() {
        return this.gameThread;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gameThread.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing focus pauses the thread and regaining focus unpauses it. Together with
        // GameActivity.onPause and onResume, both paths can run for a single switch.
        if (!hasWindowFocus) {
            gameThread.pause();
        } else {
            gameThread.unpause();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.v(this.getClass().getName(), "surfaceChanged()");
        gameThread.setDrawing(true);
        // A non-null thread field means the thread has already started. Only the first start
        // passes width and height, so later surface size changes never reach the thread.
        if (gameThread.thread != null) {
            // the game thread is already running
            Log.v(this.getClass().getName(), "unpause gameThread");
            gameThread.unpause();
        } else {
            Log.v(this.getClass().getName(), "start gameThread");
            gameThread.setScreenSize(width, height);
            gameThread.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(this.getClass().getName(), "surfaceCreated()");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(this.getClass().getName(), "surfaceDestroyed");
    }

}
