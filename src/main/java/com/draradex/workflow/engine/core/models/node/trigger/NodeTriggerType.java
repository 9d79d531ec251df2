package com.draradex.workflow.engine.core.models.node.trigger;

/**
 * How a node starts iterations. NONE: not a trigger. THREAD: polled by the triggers pool on a
 * schedule. REACTIVE: fired from outside, by an HTTP request, through fireTrigger.
 */
public enum NodeTriggerType {
  NONE,
  THREAD,
  REACTIVE
}
