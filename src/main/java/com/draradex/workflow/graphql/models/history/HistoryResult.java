package com.draradex.workflow.graphql.models.history;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;

/**
 * One page of history iterations with the total count over all pages.
 */
@Getter
@AllArgsConstructor
public class HistoryResult {
    private final List<WorkFlowExecutionIteration> list;
    /**
     * The count over all pages; it can be larger than list.size().
     */
    private final int total;
}
