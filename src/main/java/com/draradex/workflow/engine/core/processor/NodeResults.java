/*
 * Immutable outcome of one node run: the should-execute check, plus whether the node finished and
 * whether it executed. Lombok @Data supplies getters, equals, hashCode and toString.
 */
package com.draradex.workflow.engine.core.processor;

import java.io.Serializable;

import lombok.Data;

@Data
public class NodeResults implements Serializable {
    private final ShouldExecuteResult check;
    private final boolean finished;
    private final boolean executed;

    public NodeResults(ShouldExecuteResult check, boolean finished, boolean executed) {
        this.check = check;
        this.finished = finished;
        this.executed = executed;
    }
}
