/*
 * Constructing one stores it in the static instance, creates the shared GameScreen again if it was
 * set to null, and sets GameScreen.paused to true.
 */
package com.galvilin;

public final class GameSession
{
    public static GameSession instance;
    public static boolean ready;
    public static GameScreen state = new GameScreen();

    public GameSession()
    {
        if (state == null) {
            state = new GameScreen();
        }
        instance = this;
        ready = true;
        ready = false;
        GameScreen.paused = true;
    }
}
