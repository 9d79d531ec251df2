package com.draradex.workflow.engine.core.exceptions;

/**
 * Thrown when a requested property doesn't exist.
 */
public class PropertyNotFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so lookups can fail without every caller declaring it.
   */
  public PropertyNotFoundException(String errMessage) {
    super(errMessage);
  }

}
