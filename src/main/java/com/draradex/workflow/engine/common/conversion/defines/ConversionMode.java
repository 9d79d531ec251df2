/*
 * Lists the two conversion modes; each carries the string Ebean persists for it and the string
 * Jackson writes to JSON, both equal to the constant's name here.
 */
package com.draradex.workflow.engine.common.conversion.defines;

import com.fasterxml.jackson.annotation.JsonValue;

import io.ebean.annotation.DbEnumValue;

public enum ConversionMode {
    Excel("Excel", "Excel"),
    Tabular("Tabular", "Tabular");
    
    final String dbValue;
    final String jsonValue;
    
    private ConversionMode(String dbValue, String jsonValue) {
        this.dbValue = dbValue;
        this.jsonValue = jsonValue;
    }
    
    @DbEnumValue
    public String getValue() {
        return dbValue;
    }
    
    @JsonValue
    public String getJsonValue() {
        return jsonValue;
    }
}
