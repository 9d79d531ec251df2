package com.draradex.core.defines;

/**
 * What an uploaded (stored) file belongs to. B2DATA: a file used by a workflow (an asset).
 */
public enum StoredFileLabel {
    /**
     * NONE labels a stored file that belongs to nothing.
     */
    NONE,
    B2DATA
}
