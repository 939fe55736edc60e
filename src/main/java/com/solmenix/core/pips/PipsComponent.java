package com.solmenix.core.pips;

/**
 * Marker interface for PIPS components
 */
public interface PipsComponent {
}
