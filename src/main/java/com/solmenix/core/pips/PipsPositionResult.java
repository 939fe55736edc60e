/*
 * Carries one position update: position, speed and confidence. The arrays are stored and returned
 * as the same references, not copies.
 */
package com.solmenix.core.pips;

public final class PipsPositionResult {
    private final double[] position;
    private final double[] speed;
    private final double confidence;

    public PipsPositionResult(double[] position, double[] speed, double confidence) {
        this.position = position;
        this.speed = speed;
        this.confidence = confidence;
    }

    public double getConfidence() {
        return confidence;
    }

    public double[] getPosition() {
        return position;
    }

    public double[] getSpeed() {
        return speed;
    }
}
