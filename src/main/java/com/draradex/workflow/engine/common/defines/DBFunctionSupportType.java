/*
 * Defines support levels, each with a lowercase string that serves as both its JSON form and its
 * stored database value.
 */
package com.draradex.workflow.engine.common.defines;

import com.fasterxml.jackson.annotation.JsonValue;

import io.ebean.annotation.DbEnumValue;

public enum DBFunctionSupportType {
    ALL("all"), NONE("none"), PARTIAL("partial");

    final String dbValue;
    DBFunctionSupportType(String dbValue) {
        // Forces lowercase whatever case a constant passes.
        this.dbValue = dbValue.toLowerCase();
    }

    @JsonValue
    @DbEnumValue
    public String getValue() {
        return this.dbValue;
    }

}
