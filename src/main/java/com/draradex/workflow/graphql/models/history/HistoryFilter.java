package com.draradex.workflow.graphql.models.history;

import java.time.LocalDate;

import lombok.Data;

import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;

/**
 * Filter for the iterations history. Zero ids and null status or dates mean no restriction; page is
 * 1-based.
 */
@Data
public class HistoryFilter {
    private int executedById;
    private WorkFlowExecutionIterationStatus status;
    private long workFlowId;
    private LocalDate from;
    private LocalDate to;
    /**
     * 1-based, so the first page is 1, not 0.
     */
    private int page = 1;
    /**
     * No default is set here; it stays zero unless the input gives it.
     */
    private int limit;
}
