/*
 * Mutable holder for a trigger start or stop request: a workflow input set plus a list of trigger
 * identifiers, filled through setters and read back through getters with no checks or defaults.
 */
package com.draradex.workflow.graphql.models.execution.trigger;

import com.draradex.workflow.graphql.models.WorkFlowInputSet;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerStartStopInput {

    private static final Logger log = LoggerFactory.getLogger(TriggerStartStopInput.class);

    private WorkFlowInputSet input;
    private List<String> triggers;
    /**
     * Defaults to false when never set; it and its accessor pair are deprecated, so new callers
     * should not rely on it.
     */
    @Deprecated
    private boolean keepAutoDisable;

    public WorkFlowInputSet getInput() {
        return input;
    }

    public List<String> getTriggers() {
        return triggers;
    }

    @Deprecated
    public boolean isKeepAutoDisable() {
        return keepAutoDisable;
    }

    public void setInput(WorkFlowInputSet input) {
        this.input = input;
    }

    public void setTriggers(List<String> triggers) {
        this.triggers = triggers;
    }

    @Deprecated
    public void setKeepAutoDisable(boolean keepAutoDisable) {
        this.keepAutoDisable = keepAutoDisable;
    }
}
