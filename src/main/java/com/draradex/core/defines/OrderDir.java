package com.draradex.core.defines;

/**
 * Sort direction of a list.
 */
public enum OrderDir {
    /**
     * Only two directions exist: ASC is smallest first, DESC is largest first.
     */
    ASC,
    DESC
}
