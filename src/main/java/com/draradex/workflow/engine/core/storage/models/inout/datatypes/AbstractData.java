/*
 * Base for payloads carried inside node data wraps, holding an id and a schema id with Lombok
 * getters. updateUuidFromData overwrites both from a wrap, so the payload's identity follows the
 * wrap it is placed in.
 */
package com.draradex.workflow.engine.core.storage.models.inout.datatypes;

import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;

import java.io.Serializable;

import lombok.Getter;
import org.jetbrains.annotations.NotNull;

@Getter
public abstract class AbstractData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private NodeDataSchemaId schemaId;

    public AbstractData(String id, NodeDataSchemaId schemaId) {
        this.id = id;
        this.schemaId = schemaId;
    }

    /**
     * Leaves the id and schema id null until updateUuidFromData copies them from a wrap.
     */
    public AbstractData() {
        this.id = null;
    }

    public void updateUuidFromData(@NotNull NodeDataWrap<? extends AbstractData> fromData) {
        this.id = fromData.getId();
        this.schemaId = fromData.getSchemaId();
    }

}
