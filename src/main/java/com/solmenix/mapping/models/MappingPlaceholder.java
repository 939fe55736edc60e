/*
 * Declares an empty final class with no fields or methods.
 */
package com.solmenix.mapping.models;

public final class MappingPlaceholder {}
