/*
 * Checked exception, without the usual Exception suffix, carrying only a caller-supplied message.
 */
package com.draradex.workflow.engine.core.exceptions;

public class NodeProcessorMissingProperty extends Exception {

  private static final long serialVersionUID = 1L;

  public NodeProcessorMissingProperty(String errorMessage) {
    super(errorMessage);
  }

}
