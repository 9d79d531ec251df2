/*
 * Checked exception carrying a message plus a flag, read through isForceStop, that tells handlers
 * whether the stop was forced.
 */
package com.draradex.workflow.engine.core.exceptions;

public class WorkflowStoppingException extends Exception {

  private static final long serialVersionUID = 1L;

  private final boolean forceStop;

  public WorkflowStoppingException(String errorMessage, boolean force) {
    super(errorMessage);
    this.forceStop = force;
  }

  public boolean isForceStop() {
    return forceStop;
  }

}
