/*
 * Runnable whose run asks the shared GameActivity instance to order a product; the constructor
 * only stores its two arguments.
 */
package com.galvilin;

import com.obvator.thor5.GameActivity;

final class ActivityTask implements Runnable
{
    final GameState2 owner;
    private final int code;

    ActivityTask(GameState2 owner, int code)
    {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public final void run()
    {
        GameActivity.getInstance().orderProduct();
    }
}
