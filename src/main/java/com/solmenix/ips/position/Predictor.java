package com.solmenix.ips.position;

/**
 * Marker interface for position predictors.
 */
public interface Predictor {
}
