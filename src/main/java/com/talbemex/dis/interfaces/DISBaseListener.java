package com.talbemex.dis.interfaces;

/**
 * The common type of the listeners that {@code DMSDetectorView.initialize} takes: a {@link DISListener}
 * or a {@link DISExtendedListener}.
 */
public interface DISBaseListener {
}
