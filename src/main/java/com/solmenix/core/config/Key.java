/*
 * Names a setting key and the class name its values must have.
 */
package com.solmenix.core.config;

public interface Key {
    String getName();
    String getTypeName();
}
