/*
 * Checked exception built from a message alone or from a message plus cause.
 */
package com.draradex.workflow.engine.core.exceptions;

public class IterationStartFailException extends Exception {

  private static final long serialVersionUID = 1L;

  public IterationStartFailException(String errMessage) {
    super(errMessage);
  }
  
  /**
   * Keeps the underlying throwable so its stack trace stays attached.
   */
  public IterationStartFailException(String errMessage, Throwable tr) {
    super(errMessage, tr);
  }

}
