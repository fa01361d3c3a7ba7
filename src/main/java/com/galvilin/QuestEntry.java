package com.galvilin;

public class QuestEntry {
}
