/*
 * BattleUnit for the hero, keeping the game's screen as map; resetState copies the player's
 * bossPhase into state[13] and then recomputes stats.
 */
package com.galvilin;

public final class HeroPanel extends BattleUnit
{
    public GameScreen map;

    public HeroPanel(GameState2 gameState)
    {
        super(gameState);
        this.map = gameState.screen;
        allocate(true);
    }

    @Override
    final void resetState()
    {
        this.state[13] = this.game.player.bossPhase;
        updateStats(1, 1, false);
    }
}
