package com.draradex.noms.acls;

import models.acl.ACLContainer;
import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlowParent;

/**
 * Permission checks: an object's rights come from its ACLContainer (the system default when it
 * has none), the system rights from {@link ACLContainer#getSystemDefault()}.
 */
public class ACLPermissionCheck {

    private ACLPermissionCheck() {
    }

    /**
     * Throws when the user is not granted the subject on the object.
     *
     * @return true (when granted)
     */
    public static boolean permCheck(WorkFlowParent obj, User user, ACLSubject subject) throws ACLNoPermissionException {
        return permCheck(obj, user, subject, false);
    }

    /**
     * With silent set, returns false instead of throwing when the subject is not granted.
     */
    public static boolean permCheck(WorkFlowParent obj, User user, ACLSubject subject, boolean silent) throws ACLNoPermissionException {
        // A null object is denied outright, never checked against the system default.
        if (obj == null) {
            return deny(silent, "No object to check " + subject + " on.");
        }
        // An object without its own ACL gets the system default rights.
        ACLContainer acl = obj.getAcl() != null ? obj.getAcl() : ACLContainer.getSystemDefault();
        return check(acl, user, subject, silent, "workflow #" + obj.getId());
    }

    /**
     * Checks the subject against the system default rights. With silent set, returns false
     * instead of throwing.
     */
    public static boolean permSystemCheck(User user, ACLSubject subject, boolean silent) throws ACLNoPermissionException {
        return check(ACLContainer.getSystemDefault(), user, subject, silent, "the system");
    }

    private static boolean check(ACLContainer acl, User user, ACLSubject subject, boolean silent, String on) throws ACLNoPermissionException {
        // Checked before the ACL, so a null user is denied even a subject the ACL grants.
        if (user == null) {
            return deny(silent, "No user signed in, permission " + subject + " on " + on + " denied.");
        }
        if (!acl.isGranted(subject)) {
            return deny(silent, "User " + user.getUsername() + " has no permission " + subject + " on " + on + ".");
        }
        return true;
    }

    /**
     * Returns false only when silent, otherwise throws; the boolean return lets callers write
     * "return deny(...)".
     */
    private static boolean deny(boolean silent, String message) throws ACLNoPermissionException {
        if (silent) {
            return false;
        }
        throw new ACLNoPermissionException(message);
    }
}
