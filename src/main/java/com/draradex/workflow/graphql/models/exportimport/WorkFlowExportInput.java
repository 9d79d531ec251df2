/*
 * Mutable holder for a workflow export request: which workflow, in which environment, whether to
 * include history, how many iterations, and whether to export as a template. Setters store values
 * as given with no validation.
 */
package com.draradex.workflow.graphql.models.exportimport;

import models.workflow.builder.WorkFlowEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkFlowExportInput {

    private static final Logger log = LoggerFactory.getLogger(WorkFlowExportInput.class);

    private Long workFlowId;
    private WorkFlowEnvironment env;
    /**
     * Primitive flags and the count default to false and 0 when never set, unlike the boxed id,
     * which stays null.
     */
    private boolean includeHistory;
    private int iterationsCount;
    private boolean template;

    public Long getWorkFlowId() {
        return workFlowId;
    }

    public WorkFlowEnvironment getEnv() {
        return env;
    }

    public boolean isIncludeHistory() {
        return includeHistory;
    }

    public int getIterationsCount() {
        return iterationsCount;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setWorkFlowId(Long workFlowId) {
        this.workFlowId = workFlowId;
    }

    public void setEnv(WorkFlowEnvironment env) {
        this.env = env;
    }

    public void setIncludeHistory(boolean includeHistory) {
        this.includeHistory = includeHistory;
    }

    public void setIterationsCount(int iterationsCount) {
        this.iterationsCount = iterationsCount;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }
}
