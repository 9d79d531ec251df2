package com.draradex.workflow.graphql.models.execution.iteration;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;

/**
 * One page of an execution's iterations with the total count over all pages.
 */
@Getter
@AllArgsConstructor
public class ExecutionIterationsResult {
    private final List<WorkFlowExecutionIteration> list;
    /**
     * The count over every page, not just this one, so it can exceed list.size().
     */
    private final int total;
}
