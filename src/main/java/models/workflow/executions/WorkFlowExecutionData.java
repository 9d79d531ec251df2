/*
 * Holds flags and a status message for one workflow execution as an Ebean modify-aware value. Each
 * hand-written setter raises markedDirty so that Ebean treats the value as changed.
 */
package models.workflow.executions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.ebean.ModifyAwareType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@JsonIgnoreProperties(ignoreUnknown=true)
@EqualsAndHashCode
@ToString
public class WorkFlowExecutionData implements ModifyAwareType {

    /**
     * Transient and JSON-ignored, so it is never serialized. Lombok leaves transient fields out of
     * equals and hashCode, so two values that differ only in this flag compare equal.
     */
    @JsonIgnore
    private transient boolean markedDirty;
	
	private boolean debug = false;
	
	private boolean paused = false;

	private String statusMessage = "";

	public void setDebug(boolean debug) {
		this.debug = debug;
		markedDirty = true;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		markedDirty = true;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
		markedDirty = true;
	}
}
