/*
 * Holds one sort criterion and renders it as an ORDER BY style text fragment.
 */
package com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class DataFrameFilterOrderBy implements Serializable {
    /**
     * Joins fieldId with ASC or DESC and an optional NULLS LAST, e.g. fieldId price, desc true and
     * nullsLast true give "price DESC NULLS LAST"; the order field plays no part here.
     */
    public String orderStr () {
        String orderStr = this.fieldId + " " + (this.desc ? "DESC" : "ASC");
        if (isNullsLast()) {
            orderStr += " NULLS LAST";
        }
        return orderStr;
    }
    @Getter
    @Setter
    private int order;
    @Setter
    @Getter
    private String fieldId;
    @Setter
    @Getter
    private boolean desc;
    @Setter
    @Getter
    private boolean nullsLast;
}
