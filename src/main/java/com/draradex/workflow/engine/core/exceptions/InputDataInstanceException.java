/*
 * Checked exception that wraps a caught exception as its cause, taking its message from it.
 */
package com.draradex.workflow.engine.core.exceptions;

public class InputDataInstanceException extends Exception {

  private static final long serialVersionUID = 1L;

  public InputDataInstanceException(Exception e) {
    super(e);
  }

}
