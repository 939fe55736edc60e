/*
 * Callback through which the wrapper delivers newly computed position results.
 */
package com.solmenix.core.pips;

public interface PositionUpdateListener {
    void onUpdate(PipsPositionResult pipsOutput);
}
