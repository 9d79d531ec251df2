/*
 * Mutable execution request carrying an input set, a raw JSON configs tree, a revision number and
 * a debug flag.
 */
package com.draradex.workflow.graphql.models.execution;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WorkFlowExecutionInput {
    private WorkFlowInputSet input;
    private JsonNode configs;
    /**
     * A primitive int, so the revision reads 0 when it is never set.
     */
    private int revision;
    /**
     * Debug stays off unless setDebug(true) is called.
     */
    private boolean debug = false;

    public WorkFlowInputSet getInput() {
        return input;
    }

    public JsonNode getConfigs() {
        return configs;
    }

    public int getRevision() {
        return revision;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setInput(WorkFlowInputSet input) {
        this.input = input;
    }

    public void setConfigs(JsonNode configs) {
        this.configs = configs;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
