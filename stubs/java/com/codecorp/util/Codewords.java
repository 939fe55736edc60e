package com.codecorp.util;

/**
 * Stand-in for Code Corp's Cortex raw codewords result (com.codecorp, not served); the stand-in
 * decoder never gives one.
 */
public class Codewords {
}
