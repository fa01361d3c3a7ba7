/*
 * Runnable that asks the shared GameActivity instance to show its rate prompt; it only stores its
 * owner.
 */
package com.galvilin;

import com.obvator.thor5.GameActivity;

final class RespawnTask implements Runnable
{
    final MapScene owner;

    RespawnTask(MapScene owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        GameActivity.getInstance().showRatePrompt();
    }
}
