package com.draradex.workflow.engine.core.events;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;

/**
 * Reports the end state of an iteration to its manager. A null status changes no counter, and a
 * totalSize left unset stays 0.
 */
@Builder
@Getter
@ToString
public class IterationFinishStateChangeEvent {

    /**
     * Id of the finished iteration; null when the builder doesn't set it.
     */
    private final String iterationId;
    private final WorkFlowExecutionIterationStatus status;
    private final long totalSize;

}
