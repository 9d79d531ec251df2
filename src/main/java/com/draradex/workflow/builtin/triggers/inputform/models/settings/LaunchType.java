/*
 * Where a launch opens: in the browser or in a client.
 */
package com.draradex.workflow.builtin.triggers.inputform.models.settings;

public enum LaunchType {
  BROWSER,
  CLIENT
}
