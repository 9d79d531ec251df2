package com.draradex.noms.acls;

/**
 * Thrown when a user is not granted a subject on an object or on the system.
 */
public class ACLNoPermissionException extends Exception {

    /**
     * Checked, so callers of permCheck must catch or declare a denial.
     */
    public ACLNoPermissionException(String message) {
        super(message);
    }
}
