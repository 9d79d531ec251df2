package com.draradex.workflow.engine.core.exceptions;

/**
 * Signals that the workflow is not running.
 */
public class WorkflowNotRunningException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * No message and no cause; getMessage() returns null.
   */
  public WorkflowNotRunningException() {
  }

}
