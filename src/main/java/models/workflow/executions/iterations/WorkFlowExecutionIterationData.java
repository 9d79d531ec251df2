/*
 * Holds the progress of one execution iteration as an Ebean modify-aware JSON value: a progress
 * number, a completed count, a message and a list of node property definitions. Each mutator
 * raises markedDirty so that the change is noticed. setMarkedDirty and the Lombok getter complete
 * the ModifyAwareType contract.
 */
package models.workflow.executions.iterations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDefinition;

import io.ebean.ModifyAwareType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
@JsonIgnoreProperties(ignoreUnknown=true)
public class WorkFlowExecutionIterationData implements ModifyAwareType{

    @JsonIgnore
    private transient boolean markedDirty;
	
	private Double progress = 0.0;
	
	private int totalCompleted = 0;

	private String progressMsg = "";
	
	/**
	 * Changes made through clearProps and addProps are flagged dirty. The getter hands out this
	 * same live list, and edits made through it do not touch markedDirty.
	 */
	private final List<NodePropertyDefinition> definedProps = new ArrayList<>();
	
	/**
	 * Alias for getDefinedProps; returns the same live list.
	 */
	public List<NodePropertyDefinition> definedProperties(){
		return getDefinedProps();
	}

	public void setMarkedDirty(boolean markedDirty) {
		this.markedDirty = markedDirty;
	}

	public void clearProps() {
		definedProps.clear();
		markedDirty = true;
	}

	/**
	 * Appends to the list without removing duplicates, so call clearProps first to replace it. A
	 * null argument throws from addAll.
	 */
	public void addProps(List<NodePropertyDefinition> props) {
		definedProps.addAll(props);
		markedDirty = true;
	}

	public void setProgress(Double progress) {
		this.progress = progress;
		markedDirty = true;
	}

	public void setTotalCompleted(int totalCompleted) {
		this.totalCompleted = totalCompleted;
		markedDirty = true;
	}

	public void setProgressMsg(String progressMsg) {
		this.progressMsg = progressMsg;
		markedDirty = true;
	}
	
	
}
