/*
 * Message severities; NodeProcessorMessage builders use only ERROR, WARNING and INFO.
 */
package com.draradex.workflow.engine.core.storage.models.messages;

import java.io.Serializable;

public enum NodeProcessorMessageStatus implements Serializable {
    PENDING,
    ERROR,
    SUCCESS,
    WARNING,
    INFO,
}
