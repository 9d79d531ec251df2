/*
 * Unchecked exception carrying a message, able to leave methods without a throws clause.
 */
package com.draradex.workflow.engine.core.exceptions;

public class LicenseExpiredException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public LicenseExpiredException(String message) {
    super(message);
  }
}
