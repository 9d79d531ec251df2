package models.acl.defines;

/**
 * The kinds of objects that carry an ACL.
 */
public enum ACLObjectType {
    B2DATA
}
