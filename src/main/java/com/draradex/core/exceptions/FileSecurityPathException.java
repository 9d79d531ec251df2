package com.draradex.core.exceptions;

/**
 * Thrown when a file path lies outside the folders the program may serve or browse.
 */
public class FileSecurityPathException extends Exception {

    /**
     * Checked, so every caller of a path check must handle or declare it.
     */
    public FileSecurityPathException(String message) {
        super(message);
    }
}
