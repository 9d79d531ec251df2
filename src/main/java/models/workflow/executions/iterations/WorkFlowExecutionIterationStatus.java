/*
 * States of one execution iteration, each stored by Ebean as the plain lowercase string from
 * getValue.
 */
package models.workflow.executions.iterations;

import io.ebean.annotation.DbEnumValue;

public enum WorkFlowExecutionIterationStatus {
	
	LOADING("loading"),
	RUNNING("running"),
	COMPLETED("completed"),
	FAILED("failed"),
	STOPPING("stopping"),
	ABORTED("aborted"),
	QUEUED("queued");
	
	final String dbValue;

    WorkFlowExecutionIterationStatus(String val) {
        this.dbValue = val;
    }

	@DbEnumValue
	public String getValue() {
		return dbValue;
	}
}
