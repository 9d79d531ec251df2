package com.draradex.workflow.engine.core.exceptions;

/**
 * Signals that a node was aborted.
 */
@SuppressWarnings("WeakerAccess")
public class NodeAbortException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Always carries the fixed message "Node aborted"; no cause is recorded.
   */
  public NodeAbortException() {
    super("Node aborted");
  }
}
