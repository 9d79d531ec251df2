/*
 * Describes one formula function as read from JSON: its text for display and description,
 * parameter count and per-parameter properties, and the database version ranges that support it.
 */
package com.draradex.workflow.engine.common.defines;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.engine.common.formula.FormulaFunctionParamProperties;

import lombok.Data;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties (ignoreUnknown = true)
@Data
@ToString
public class FunctionDef {

    private String part;
    private String display;
    private String desc;
    private int paramNum;
    private List<FormulaFunctionParamProperties> paramProperties;
    private List<DBFunctionSupportRange> dbSupportList;

    // Both lists start empty rather than null, so an entry that omits them still yields usable
    // lists.
    public FunctionDef() {
        setParamProperties(new ArrayList<>());
        setDbSupportList(new ArrayList<>());
    }

}
