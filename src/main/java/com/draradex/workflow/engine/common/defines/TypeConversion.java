/*
 * Lists conversion targets by constant name: NONE plus seven To-prefixed targets.
 */
package com.draradex.workflow.engine.common.defines;

public enum TypeConversion {
    NONE,
    ToString,
    ToLong,
    ToInteger,
    ToShort,
    ToDouble,
    ToInstant,
    ToLocalDateTime;

}
