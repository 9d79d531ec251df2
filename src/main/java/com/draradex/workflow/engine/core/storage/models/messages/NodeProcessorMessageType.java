/*
 * Message kinds that decide which id fields a NodeProcessorMessage fills.
 */
package com.draradex.workflow.engine.core.storage.models.messages;

import java.io.Serializable;

public enum NodeProcessorMessageType implements Serializable {
    Execution,
    Iteration,
    Trigger,
    Node
}
