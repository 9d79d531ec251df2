package com.draradex.workflow.engine.core.storage.models.inout;

import java.io.Serializable;

/**
 * Java serializes enum constants by name, so stored values survive reordering but not renaming.
 */
public enum OutputType implements Serializable {
    SPLIT, COPY, EMPTY;
}
