package com.draradex.workflow.engine.core.models.node;

/**
 * Side of a node a port sits on: INPUT ports receive data from connections, OUTPUT ports send it.
 */
public enum NodePortDirection {
  INPUT,
  OUTPUT
}
