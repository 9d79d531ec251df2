/*
 * Ties one database connection type and a version span to a support level, and is loaded from JSON
 * that may carry unknown properties.
 */
package com.draradex.workflow.engine.common.defines;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.ToString;
import models.system.db.DBConnectionType;

@JsonIgnoreProperties (ignoreUnknown = true)
@Data
@ToString
public class DBFunctionSupportRange {

    private DBConnectionType dbType;
    private String fromVersion;
    private String toVersion;
    private DBFunctionSupportType supportType;

    // Jackson calls this first, so JSON that omits supportType keeps ALL.
    public DBFunctionSupportRange() {
        setSupportType(DBFunctionSupportType.ALL);
    }

}
