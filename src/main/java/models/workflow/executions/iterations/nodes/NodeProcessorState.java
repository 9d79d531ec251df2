/*
 * Records one node's runtime progress: processed input and output counts, string sets of
 * dependencies and successors, a progress value and message, and a transaction id fixed when the
 * object is created. It is used as an Ebean modify-aware value, so every setter and increment
 * raises markedDirty.
 */
package models.workflow.executions.iterations.nodes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.draradex.noms.app.modules.SequenceGeneratorLong;

import io.ebean.ModifyAwareType;

import java.io.Serializable;
import java.util.HashSet;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Getter
@ToString
@Slf4j
public class NodeProcessorState implements Serializable, ModifyAwareType {

    /**
     * Transient and JSON-ignored, so neither Java serialization nor Jackson carries it, and a
     * rebuilt instance starts with it false.
     */
    @JsonIgnore
    private transient boolean markedDirty;

    /**
     * Each new instance draws a fresh value from SequenceGeneratorLong.nextIdString(); the field
     * is final and this class gives it no setter.
     */
    private final String transactionId = SequenceGeneratorLong.nextIdString();

    private int processedInputs = 0;
    private int processedOutputs = 0;
    private HashSet<String> dependencies;
    private HashSet<String> successors;
    private Double progress = 0.0;
    private String progressMessage = "Initialized.";
    
    /**
     * Starts both sets empty. Fields missing from the JSON keep these defaults, and a fresh
     * instance is not dirty.
     */
    @JsonCreator
	public NodeProcessorState() {
		this.dependencies = new HashSet<>();
		this.successors = new HashSet<>();
	}

	/**
	 * Keeps a reference to the given set rather than a copy, so later edits to that set leave
	 * markedDirty unchanged.
	 */
	public void setDependencies(HashSet<String> dependencies) {
		this.dependencies = dependencies;
        markedDirty = true;
	}
	public void setSuccessors(HashSet<String> successors) {
		this.successors = successors;
        markedDirty = true;
	}

	/**
	 * Adds a batch count: with 3 inputs already counted, incProcessedInputs(2) gives 5. A negative
	 * total lowers the count.
	 */
	public void incProcessedInputs(int total) {
		this.processedInputs += total;
		markedDirty = true;
    }
    
    @JsonIgnore
	public void incProcessedInputs() {
        this.processedInputs ++ ;
        markedDirty = true;
    }
    
    @JsonIgnore
	public void incProcessedOutputs() {
        this.processedOutputs ++ ;
        markedDirty = true;
	}

	/**
	 * Reset hook for ModifyAwareType; unlike the other setters, it does not itself mark the object
	 * dirty.
	 */
	public void setMarkedDirty(boolean markedDirty) {
		this.markedDirty = markedDirty;
	}

	public void setProcessedInputs(int i) {
        this.processedInputs = i;
        markedDirty = true;
    }
    
    public void setProcessedOutputs(int i) {
		this.processedOutputs = i;
		markedDirty = true;
    }
    
	public void setProgress(Double progress) {
		this.progress = progress;
        markedDirty = true;
	}

	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
        markedDirty = true;
	}
}
