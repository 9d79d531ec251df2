/*
 * Enumerates seven aggregation choices by name, with no extra data attached.
 */
package com.draradex.workflow.engine.common.defines;

public enum AggregateType {
    NONE,
    AVG,
    COUNT,
    MAX,
    MIN,
    SUM,
    CON
}
