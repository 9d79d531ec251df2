/*
 * Holds one workflow together with its parent and an optional execution, immutably, through
 * factory methods over a Lombok builder. Its nested Key pairs the parent id with the workflow's
 * environment, so callers can match instances by value.
 */
package com.draradex.workflow.engine.core.manager;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NonNull;

import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.executions.WorkFlowExecution;

@Builder(toBuilder = true)
@Getter
public class WorkFlowBase {
    /**
     * Lombok's NonNull makes the builder throw NullPointerException when parent or workFlow is
     * missing; execution may stay null.
     */
    @NonNull private final WorkFlowParent parent;
    @NonNull private final WorkFlow workFlow;
    private final WorkFlowExecution execution;

    public static WorkFlowBase build(WorkFlowParent parent, WorkFlowEnvironment env) {
        // If parent.current(env) returns null, the NonNull check on workFlow throws.
        return build(parent, parent.current(env));
    }
    
    public static WorkFlowBase build(WorkFlowParent parent, WorkFlow workFlow) {
        return WorkFlowBase.builder()
                .parent(parent)
                .workFlow(workFlow)
                .build();
    }
    
    public static WorkFlowBase build(WorkFlowParent parent, WorkFlow workFlow, WorkFlowExecution execution) {
        return WorkFlowBase.builder()
                .parent(parent)
                .workFlow(workFlow)
                .execution(execution)
                .build();
    }
    
    public static Key buildKey(Long workFlowId, WorkFlowEnvironment env) {
        return Key.builder()
                .workFlowId(workFlowId)
                .env(env)
                .build();
    }
    
    public Key key() {
        // The environment comes from the workflow itself, so the key always matches the stored
        // workflow.
        return buildKey(parent.getId(), getEnv());
    }
    
    public WorkFlowEnvironment getEnv() {
        return workFlow.getEnv();
    }

    public boolean hasExecution() {
        return execution != null;
    }

    @Override
    public String toString() {
        // An absent execution prints as an empty id.
        String executionStr = execution != null ? execution.getId() : "";
        return "WorkFlowBase{" +
                "parent=" + parent.getId() +
                ", workFlow=" + workFlow.getId() +
                ", env=" + getEnv() +
                ", execution=" + executionStr +
                '}';
    }

    /**
     * Data generates equals and hashCode over both fields, so two keys built from the same id and
     * environment compare equal.
     */
    @Data
    @Builder
    public static class Key {
        private final Long workFlowId;
        private final WorkFlowEnvironment env;
    }
}
