/*
 * Mutable parameters for listing executions, filled through setters.
 */
package com.draradex.workflow.graphql.models.execution;

import models.workflow.builder.WorkFlowEnvironment;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExecutionListInput {

    /**
     * Boxed, so it stays null until a workflow id is set, while the primitive page and limit
     * fields read 0 when never set.
     */
    private Long workFlowId;
    private WorkFlowEnvironment env;
    private int page;
    private int limit;

    public Long getWorkFlowId() {
        return workFlowId;
    }

    public WorkFlowEnvironment getEnv() {
        return env;
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public void setWorkFlowId(Long workFlowId) {
        this.workFlowId = workFlowId;
    }

    public void setEnv(WorkFlowEnvironment env) {
        this.env = env;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
