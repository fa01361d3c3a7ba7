package com.galvilin;

/**
 * Holds program-wide switches as static fields; nothing here needs an instance.
 */
public class GameConfig {
    /**
     * Whether the title menu carries the "more games" entry (menu text strings[0] instead of
     * strings[11]). Its link is empty, so it stays off.
     */
    public static boolean moreGamesEnabled = false;
}
