/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package com.draradex.workflow.engine.core.exceptions;

public class WorkflowNodeNoOutputsException extends Exception {

  private static final long serialVersionUID = 1L;

  public WorkflowNodeNoOutputsException(String errorMessage) {
    super(errorMessage);
  }

}
