package com.elrora;

public class UsageReporter {
}
