/*
 * Runnable that asks the shared GameActivity instance to confirm exiting; it only stores its
 * owner.
 */
package com.galvilin;

import com.obvator.thor5.GameActivity;

final class RefreshTask implements Runnable
{
    final GameScreen owner;

    RefreshTask(GameScreen owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        GameActivity.getInstance().confirmExit();
    }
}
