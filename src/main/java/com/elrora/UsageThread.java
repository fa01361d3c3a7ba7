/*
 * Runs one UsageReporter call away from the calling thread. Each constructor fixes a mode number,
 * and run() switches on that number to choose the call. Any exception the call throws is caught
 * and logged rather than left to end the thread with an error.
 */
package com.elrora;

import android.content.Context;
import android.util.Log;

/**
 * Runs one usage-recording call on a separate thread. The call is chosen by
 * the mode that the constructor sets.
 */
public final class UsageThread extends Thread {

    private int mode;

    private Context context;

    private String event = "";

    private String label = "";

    /**
     * Mode 6 makes run() call sendUsage.
     */
    UsageThread(Context context) {
        this.context = context;
        this.mode = 6;
    }

    /**
     * Mode 2 makes run() call recordLabeledEvent, which is passed the event field together with
     * this label.
     */
    UsageThread(Context context, String label) {
        this.context = context;
        this.mode = 2;
        this.label = label;
    }

    /** Performs the recording call for the current mode. */
    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 1: {
                    UsageReporter.recordEvent(this.context, this.event);
                    break;
                }
                case 2: {
                    UsageReporter.recordLabeledEvent(this.context, this.event, this.label);
                    break;
                }
                case 3:
                    UsageReporter.recordSessionStart(this.context);
                    break;
                case 4:
                    UsageReporter.recordSessionEnd(this.context, null);
                    break;
                case 6:
                    UsageReporter.sendUsage(this.context);
                    break;
                case 8:
                    UsageReporter.flushUsage(this.context);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Catching Exception here means a failing reporter call only ends this thread's own
            // work; the error is logged under the MobileAgent tag and its stack trace is printed.
            Log.e("MobileAgent", "Exception occurred when recording usage.");
            e.printStackTrace();
        }
    }

}
