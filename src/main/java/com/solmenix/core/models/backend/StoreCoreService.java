package com.solmenix.core.models.backend;

/**
 * Base of the store REST service interfaces built on the shared rest adapter.
 */
public interface StoreCoreService {
}
