/*
 * Kinds of query field: table or virtual, each plain or aggregated.
 */
package com.draradex.workflow.engine.common.defines;

public enum QueryFieldType {
    TABLEFIELD,
    VIRTUALFIELD,
    AGGTABLEFIELD,
    AGGVIRTUALFIELD;
}
