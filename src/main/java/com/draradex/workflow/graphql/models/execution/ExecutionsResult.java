package com.draradex.workflow.graphql.models.execution;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import models.workflow.executions.WorkFlowExecution;

/**
 * One page of executions with the total count over all pages.
 */
@Getter
@AllArgsConstructor
public class ExecutionsResult {
    private final List<WorkFlowExecution> list;
    /**
     * The count over all pages, so it can exceed list.size().
     */
    private final int total;
}
