package com.draradex.workflow.engine.core.models.node;

/**
 * Why the builder marked a node invalid. CONFIGURATION means the node's own settings are
 * incomplete; such nodes are still kept in DEV so they stay editable.
 */
public enum NodeValidationCauseType {
  CONFIGURATION
}
