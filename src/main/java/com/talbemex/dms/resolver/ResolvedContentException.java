package com.talbemex.dms.resolver;

/**
 * Raised when the resolver's answer can't be turned into {@link ResolvedContent}.
 */
public class ResolvedContentException extends Exception {

    public ResolvedContentException(String message) {
        super(message);
    }
}
