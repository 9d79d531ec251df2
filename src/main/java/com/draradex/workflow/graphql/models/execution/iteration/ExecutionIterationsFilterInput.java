/*
 * Mutable filter bean that a caller fills through setters to select an execution's iterations by
 * page, limit and optional status.
 */
package com.draradex.workflow.graphql.models.execution.iteration;

import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionIterationsFilterInput {
  private static final Logger log = LoggerFactory.getLogger(ExecutionIterationsFilterInput.class);

  private String executionId;
  /**
   * Primitive fields default to 0 when never set, so an unset page and limit both read as 0.
   */
  private int page;
  private int limit;
  /**
   * Stays null unless set, which callers can take as no status filter.
   */
  private WorkFlowExecutionIterationStatus status;

  public String getExecutionId() {
    return executionId;
  }

  public int getPage() {
    return page;
  }

  public int getLimit() {
    return limit;
  }

  public WorkFlowExecutionIterationStatus getStatus() {
    return status;
  }
  public void setExecutionId(String executionId) {
    this.executionId = executionId;
  }

  public void setPage(int page) {
    this.page = page;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public void setStatus(WorkFlowExecutionIterationStatus status) {
    this.status = status;
  }
}
