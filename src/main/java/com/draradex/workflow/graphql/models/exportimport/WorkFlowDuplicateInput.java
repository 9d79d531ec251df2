/*
 * Mutable holder for a workflow duplication request, naming the source workflow by id and the
 * target environment.
 */
package com.draradex.workflow.graphql.models.exportimport;

import models.workflow.builder.WorkFlowEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkFlowDuplicateInput {

    private static final Logger log = LoggerFactory.getLogger(WorkFlowDuplicateInput.class);

    /**
     * Boxed Long, so an unset id stays null rather than zero, and callers must check it before
     * unboxing.
     */
    private Long workFlowId;
    private WorkFlowEnvironment env;

    public Long getWorkFlowId() {
        return workFlowId;
    }

    public WorkFlowEnvironment getEnv() {
        return env;
    }

    public void setWorkFlowId(Long workFlowId) {
        this.workFlowId = workFlowId;
    }

    public void setEnv(WorkFlowEnvironment env) {
        this.env = env;
    }
}
