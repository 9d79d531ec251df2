/*
 * Unchecked exception with a message only, so callers need not declare or catch it.
 */
package com.draradex.workflow.engine.core.exceptions;

public class IterationRunningException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public IterationRunningException(String errMessage) {
    super(errMessage);
  }

}
