/*
 * Tells whether a data key means a node's input, output or neither.
 */
package com.draradex.workflow.engine.core.storage.models.inout;

import java.io.Serializable;

public enum NodeDataDirection implements Serializable {
  NONE,
  INPUT,
  OUTPUT
}
