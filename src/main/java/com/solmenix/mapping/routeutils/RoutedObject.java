/*
 * Declares what routing needs from a target: map X and Y coordinates plus a string-to-string
 * metadata map.
 */
package com.solmenix.mapping.routeutils;

import java.util.Map;

public interface RoutedObject {
    double getX();
    double getY();
    Map<String, String> getMetaData();
}
