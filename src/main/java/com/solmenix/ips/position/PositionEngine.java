/*
 * Joins region locking and prediction in one type, which PositionWrapper implements.
 */
package com.solmenix.ips.position;

public interface PositionEngine extends RegionLockInterface, Predictor {
}
