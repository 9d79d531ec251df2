/*
 * Ebean persists GLOBAL as "glb" and USER as "usr" through the @DbEnumValue getter.
 */
package models.workflow.menus;

import io.ebean.annotation.DbEnumValue;

public enum ReportViewType {
    
    GLOBAL("glb"),
    USER("usr");

    final String dbValue;

    ReportViewType(String _dbValue) {
        this.dbValue = _dbValue;
    }

    @DbEnumValue
    public String getValue() {
        return this.dbValue;
    }
}
