/*
 * Names string functions by constant: NONE plus trim, upper- and lower-casing.
 */
package com.draradex.workflow.engine.common.defines;

public enum TablesawFunctions {
    NONE,
    TRIM,
    UPPERCASE,
    LOWERCASE
}
