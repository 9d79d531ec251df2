/*
 * Checked exception with a fixed message saying the trigger processor cannot run manually or from
 * other triggers.
 */
package com.draradex.workflow.engine.core.exceptions;

public class TriggerRunTimeException extends Exception {

  private static final long serialVersionUID = 1L;

  public TriggerRunTimeException() {
    super("Trigger can't run manually or using other triggers, This processor should be annotated with @NodeProcessor.triggerType = NONE or Thread");
  }

}
