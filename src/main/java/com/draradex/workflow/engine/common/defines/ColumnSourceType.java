/*
 * Names the kinds of source a column can be built from.
 */
package com.draradex.workflow.engine.common.defines;

import java.io.Serializable;

public enum ColumnSourceType implements Serializable {
    CUSTOM, QUERY_FIELD, VIRTUAL_FIELD, COLUMN, SPLIT_COL;
}
