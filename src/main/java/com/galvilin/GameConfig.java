package com.galvilin;

public class GameConfig {
    /**
     * Whether the title menu carries the extra "more games" entry (menu text strings[0] instead
     * of strings[11], five touch items instead of four). Its link is empty, so it stays off.
     */
    public static boolean moreGamesEnabled = false;
}
