package com.draradex.workflow.engine.core.storage.models.inout;

/**
 * Port kind for a node's inputs, kept in NodeInputs as inputPortType.
 */
public enum NodePortType {
    MULTIPLE, SINGLE
}
