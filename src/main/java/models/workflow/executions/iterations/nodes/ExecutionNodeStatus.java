/*
 * States of one node within an execution iteration, each stored by Ebean as the lowercase string
 * from getValue instead of the constant name.
 */
package models.workflow.executions.iterations.nodes;

import io.ebean.annotation.DbEnumValue;

public enum ExecutionNodeStatus {
	NEW("new"),
	QUEUED("queued"),
	SKIPPED("skipped"),
	RUNNING("running"),
	COMPLETED("completed"),
	STOPPING("stopping"),
	ABORTED("aborted"),
	FAILED("failed");
	
	final String dbValue;
    ExecutionNodeStatus(String val) {
        this.dbValue = val;
    }

	@DbEnumValue
	public String getValue() {
		return dbValue;
	}

}
