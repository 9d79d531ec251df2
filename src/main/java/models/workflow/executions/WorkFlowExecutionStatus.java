/*
 * Lifecycle states of a workflow execution, stored as prefixed strings whose numeric prefixes sort
 * in declaration order.
 */
package models.workflow.executions;

import io.ebean.annotation.DbEnumValue;

public enum WorkFlowExecutionStatus {
	
	LIVE("1-live"),
	LOADING("2-loading"),
	STOPPING("3-stopping"),
	FAILED("4-failed"),
	@Deprecated
	PAUSED("5-paused"),
	/**
	 * Shares the "5-" prefix with the deprecated PAUSED but stores a different string.
	 */
	OFFLINE("5-offline");
	
	final String dbValue;

    WorkFlowExecutionStatus(String val) {
        this.dbValue = val;
    }

	@DbEnumValue
	public String getValue() {
		return dbValue;
	}
}
