package com.galvilin;

public class GameState2 {
    public GameScreen screen;
    public MapScene player;
}
