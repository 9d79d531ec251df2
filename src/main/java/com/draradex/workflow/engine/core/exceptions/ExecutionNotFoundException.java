/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package com.draradex.workflow.engine.core.exceptions;

public class ExecutionNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ExecutionNotFoundException(String errorMessage) {
    super(errorMessage);
  }

}
