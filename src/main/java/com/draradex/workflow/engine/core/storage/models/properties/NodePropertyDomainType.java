/*
 * Domains a property definition can belong to; only WORKFLOW and EXECUTION count as global.
 */
package com.draradex.workflow.engine.core.storage.models.properties;

import java.io.Serializable;

public enum NodePropertyDomainType implements Serializable {
  WORKFLOW,
  EXECUTION,
  ITERATION,
  NODE,
  NODE_INPUT,
  INPUT;

  public boolean isGlobal() {
    return equals(WORKFLOW) || equals(EXECUTION);
  }
}
