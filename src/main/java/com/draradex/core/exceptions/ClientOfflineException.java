package com.draradex.core.exceptions;

/**
 * Thrown when a user's desktop client is needed but not connected.
 */
public class ClientOfflineException extends Exception {

    /**
     * Extends Exception, so it is checked and callers must handle or declare it.
     */
    public ClientOfflineException(String message, String username, int code) {
        super(message);
    }
}
