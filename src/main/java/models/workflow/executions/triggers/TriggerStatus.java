/*
 * States of a trigger, each stored by Ebean as the lowercase string from getValue. The deprecated
 * PAUSED still maps to "paused", so that value can still be read back.
 */
package models.workflow.executions.triggers;

import io.ebean.annotation.DbEnumValue;

public enum TriggerStatus {
	@Deprecated
    PAUSED("paused"),
    RUNNING("running"),
    STOPPING("stopping"),
    FAILED("failed"),
    STOPPED("stopped");
	
    private final String dbValue;

	TriggerStatus(String dbValue) {
        this.dbValue = dbValue;
    }

	@DbEnumValue
	public String getValue() {
        return dbValue;
    }
}
