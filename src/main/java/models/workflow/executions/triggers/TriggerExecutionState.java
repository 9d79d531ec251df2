/*
 * Holds a trigger's runtime state as an Ebean modify-aware JSON value: the last action, an
 * auto-disable flag, a message, deprecated counters and a next-run time. The constructor starts at
 * INIT with the message "Initialized." and leaves the object dirty. Every setter and increment
 * also raises markedDirty, and unknown JSON properties are ignored.
 */
package models.workflow.executions.triggers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.ebean.ModifyAwareType;

import java.io.Serializable;
import java.time.Instant;

import lombok.Getter;

@Getter
@JsonIgnoreProperties(ignoreUnknown=true)
public class TriggerExecutionState implements Serializable, ModifyAwareType {

    @JsonIgnore
    private transient boolean markedDirty;

    private boolean autoDisabled;
    private TriggerAction lastAction;

    @Deprecated
    private int successCount;
    @Deprecated
    private int failedCount;
    @Deprecated
    private Instant nextRun;
    private String lastMessage;
    
    /**
     * Jackson builds through this constructor as well, so a state read back from JSON is dirty
     * until setMarkedDirty(false) is called.
     */
    @JsonCreator
	public TriggerExecutionState() {
        this.setLastAction(TriggerAction.INIT);
		this.setLastMessage("Initialized.");
		markedDirty = true;
    }

    public void setMarkedDirty(boolean markedDirty) {
        this.markedDirty = markedDirty;
    }

    /**
     * Only sets the message to "Cleared."; the action, auto-disable flag, counters and next run
     * keep their values.
     */
    public void clearAll() {
        this.setLastMessage("Cleared.");
		markedDirty = true;
	}
	
    /**
     * Flags the change just as the setters do. There is no bound, so the int wraps past
     * Integer.MAX_VALUE.
     */
    public void incSuccessCount() {
        successCount++;
		markedDirty = true;
    }
    public void incFailedCount() {
        failedCount++;
        markedDirty = true;
    }

    public void setAutoDisabled(boolean autoDisabled) {
        this.autoDisabled = autoDisabled;
        markedDirty = true;
    }
    
    public void setLastAction(TriggerAction lastAction) {
        this.lastAction = lastAction;
        markedDirty = true;
    }
    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
        markedDirty = true;
    }
    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
        markedDirty = true;
    }
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
        markedDirty = true;
    }
    public void setNextRun(Instant nextRun) {
        this.nextRun = nextRun;
        markedDirty = true;
    }

    /**
     * Values recorded in lastAction; INIT is set by the constructor before any START or STOP is
     * stored.
     */
    public enum TriggerAction{
    	INIT,
    	START,
    	STOP;
	}
}
