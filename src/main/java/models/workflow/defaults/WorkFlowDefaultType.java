/*
 * Kinds of workflow default, each stored by Ebean as the string from getValue rather than the
 * constant name or ordinal.
 */
package models.workflow.defaults;

import io.ebean.annotation.DbEnumValue;

public enum WorkFlowDefaultType {
	SYSTEM("system"),
	WORKFLOW("workflow"),
	USER("user"),
	DEFINED("defined"),
	/**
	 * Stored as "tmp", not "temp".
	 */
	TEMP("tmp");
	
	final String dbValue;

    WorkFlowDefaultType(String val) {
        this.dbValue = val;
    }

	@DbEnumValue
	public String getValue() {
		return dbValue;
	}
}
