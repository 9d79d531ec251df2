package com.draradex.workflow.engine.core.exceptions;

/**
 * Signals that no matching data was found.
 */
@SuppressWarnings("WeakerAccess")
public class NoDataFoundException extends Exception {

  /**
   * No-arg form leaves the message null; use the other constructor for detail.
   */
  public NoDataFoundException() {}

  public NoDataFoundException(String message) {
    super(message);
  }
}
