/*
 * Runnable that shows a short Toast on the shared GameActivity (duration 0 is Toast.LENGTH_SHORT)
 * saying the player has died and will be sent to the world map.
 */
package com.galvilin;

import android.widget.Toast;

import com.obvator.thor5.GameActivity;

final class DeathToastTask implements Runnable
{
    final MapScene owner;

    DeathToastTask(MapScene owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        Toast.makeText(
                GameActivity.getInstance(),
                "你已经死亡，将自动传送至大地图",
                0
        ).show();
    }
}
