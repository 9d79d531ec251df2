/*
 * Carries the outcome of running editor code: a success flag, inputs, the computed value and its
 * type, used variables, timing and the error position. It is built through Lombok's builder, and
 * asJson, inputVars and dataType render it for the client, turning gaps or failures into fallback
 * values instead of throwing.
 */
package com.draradex.workflow.graphql.models.codeeditor;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.helpers.JsonHelper;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import play.libs.Json;

import tech.tablesaw.api.Table;

@Getter
@Builder
public class CodeExecuteResults {
    private final boolean success;
    private final List<CodeExecutionInput>       inputs;
    private final Object         computedValue;
    private final FlowDataType   dataType;
    private final Set<String>    usedVariables;
    private String               executionTime;
    private final String         errorMsg;

    private final int            errorLine;
    private final int            errorStartCol;
    private final int            errorEndCol;

    public JsonNode asJson() {
        try {
            // A Table is not serialized; only a one-line summary is returned, for example "Table:
            // sales, Columns: 3, Rows: 120".
            if(dataType != null && dataType.equals(FlowDataType.Table)) {
                Table table = (Table)computedValue;
                return Json.toJson("Table: "+table.name()+", Columns: "+table.columnCount() + ", Rows: " + table.rowCount());
            } else {
                return JsonHelper.toJson(computedValue);
            }

        } catch (Exception e) {
            // Any failure, including a failed cast or a failed serialization, becomes a JSON
            // string that holds the error message.
            return JsonHelper.toJson("Failed to display a preview for object, error: " + e.getMessage());
        }
    }
    public JsonNode inputVars() {
        // Null inputs and empty inputs both yield null rather than an empty array.
        if (getInputs() != null && !getInputs().isEmpty())
            return JsonHelper.toJson(getInputs());
        return null;
    }
    /**
     * Uses the explicit type first, then infers it from the value; it falls back to String when
     * both are null and to JsonNode if inference throws.
     */
    public FlowDataType dataType() {
        try {
            if (dataType != null) {
                return dataType;
            } else if (computedValue != null) {
                return FlowDataType.javaObjectType(computedValue);
            }
            return FlowDataType.String;
        } catch (Exception e) {
            return FlowDataType.JsonNode;
        }
    }


    @Builder
    @Getter
    public static class CodeExecutionInput {
        private final String         var;
        private final FlowDataType   dataType;
        private final JsonNode       value;
        private final String         comment;
    }


}
