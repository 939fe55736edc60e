package com.codecorp.symbology;

/**
 * Stand-in for Code Corp's Cortex symbology names (com.codecorp, not served): those the Tachyoniq
 * scanner enables.
 */
public enum SymbologyType {
    EAN13,
    UPCA,
    UPCE,
    Code128,
    Interleaved2of5,
    EAN8,
    DataMatrix,
    GS1DataBar14,
    Code39,
    QR,
    MicroQR
}
