package com.codecorp.decoder;

import com.codecorp.symbology.SymbologyType;

/**
 * Stand-in for Code Corp's Cortex decode callback (com.codecorp, not served): a decoded code.
 */
public interface CortexDecoderLibraryCallback {
    void receivedDecodedData(String data, SymbologyType type);
}
