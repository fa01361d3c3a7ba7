package com.galvilin;

public class GameConfig {
}
