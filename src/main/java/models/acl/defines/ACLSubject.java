package models.acl.defines;

/**
 * The rights an {@link models.acl.ACLContainer} can grant.
 */
public enum ACLSubject {
    /**
     * getSystemDefault grants every constant here, so a newly added one is granted by default too.
     */
    B2DATA_READ,
    B2DATA_MOD,
    B2DATA_EXECUTE,
    B2DATA_DEV,
    B2DATA_DEPLOY,
    B2DATA_IMPORT,
    B2DATA_EXPORT,
    B2DATA_CHGPERM,
    B2DATA_REPORTS_ACCESS
}
