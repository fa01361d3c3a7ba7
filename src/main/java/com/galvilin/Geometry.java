package com.galvilin;

public class Geometry {
}
