package com.draradex.core.exceptions;

import lombok.Getter;

/**
 * Thrown when a user's desktop client is needed but not connected.
 */
@Getter
public class ClientOfflineException extends Exception {

    private final String username;
    private final int code;

    public ClientOfflineException(String message, String username, int code) {
        super(message);
        this.username = username;
        this.code = code;
    }
}
