/*
 * Serializable result of an input form run, gathering the iteration status and data, files to
 * download, launch URLs, an archive link, per-node states and processor messages, plus flags for
 * actions and whether the run is still going. Fields are set one by one through setters, and the
 * collection getters return the stored lists themselves, so a caller that adds to them changes
 * this object.
 */
package com.draradex.workflow.graphql.models.inputform;

import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import models.workflow.executions.iterations.WorkFlowExecutionIterationData;
import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;

public class InputFormFinishResults implements Serializable {
    /**
     * Starts as QUEUED, so a freshly built result reports a queued status before any iteration
     * data is set.
     */
    private WorkFlowExecutionIterationStatus status = WorkFlowExecutionIterationStatus.QUEUED;
    private WorkFlowExecutionIterationData executionData;

    /**
     * Collections start empty rather than null, but the setters accept any value, including null,
     * so readers cannot assume non-null after a set.
     */
    private List<NodeFile> downloadFiles = new ArrayList<>();
    private List<String> launchUrls = new ArrayList<>();
    /**
     * Null until set, meaning no archive link is available.
     */
    private String downloadArchiveLink = null;
    private List<InputFormFinishMessages> nodeStates = new ArrayList<>();
    private Collection<NodeProcessorMessage> messages = new ArrayList<>();
    private boolean hasActions;

    /**
     * The explicit false matches the default of hasActions above; both are plain flags with no tie
     * to status.
     */
    private boolean running = false;

    public WorkFlowExecutionIterationStatus getStatus() {
        return status;
    }

    public WorkFlowExecutionIterationData getExecutionData() {
        return executionData;
    }

    public List<NodeFile> getDownloadFiles() {
        return downloadFiles;
    }

    public List<String> getLaunchUrls() {
        return launchUrls;
    }

    public String getDownloadArchiveLink() {
        return downloadArchiveLink;
    }

    public List<InputFormFinishMessages> getNodeStates() {
        return nodeStates;
    }

    public Collection<NodeProcessorMessage> getMessages() {
        return messages;
    }

    public boolean isHasActions() {
        return hasActions;
    }

    public boolean isRunning() {
        return running;
    }

    public void setStatus(WorkFlowExecutionIterationStatus status) {
        this.status = status;
    }

    public void setExecutionData(WorkFlowExecutionIterationData executionData) {
        this.executionData = executionData;
    }

    public void setDownloadFiles(List<NodeFile> downloadFiles) {
        this.downloadFiles = downloadFiles;
    }

    public void setLaunchUrls(List<String> launchUrls) {
        this.launchUrls = launchUrls;
    }

    public void setDownloadArchiveLink(String downloadArchiveLink) {
        this.downloadArchiveLink = downloadArchiveLink;
    }

    public void setNodeStates(List<InputFormFinishMessages> nodeStates) {
        this.nodeStates = nodeStates;
    }

    public void setMessages(Collection<NodeProcessorMessage> messages) {
        this.messages = messages;
    }

    public void setHasActions(boolean hasActions) {
        this.hasActions = hasActions;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
