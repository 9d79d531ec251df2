/*
 * Mutable holder carrying only a workflow input set for a trigger initialisation request; the
 * value starts null and is stored and returned as given.
 */
package com.draradex.workflow.graphql.models.execution.trigger;

import com.draradex.workflow.graphql.models.WorkFlowInputSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggersInitInput {

    private static final Logger log = LoggerFactory.getLogger(TriggersInitInput.class);

    private WorkFlowInputSet input;

    public WorkFlowInputSet getInput() {
        return input;
    }

    public void setInput(WorkFlowInputSet input) {
        this.input = input;
    }
}
