package com.draradex.workflow.engine.core.storage.models.inout.datatypes;

import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.NotNull;

/**
 * Data with no payload, sent by nodes that only signal that something happened (a trigger fired,
 * a source ran). It is the default input and output type of a processor.
 */
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class EmptyData extends Any {

  private static final long serialVersionUID = 1L;

  @NotNull
  public static EmptyData create(String uuid, NodeDataSchemaId schemaId) {
    return new EmptyData(uuid, schemaId);
  }

  /**
   * EmptyData has no fields of its own and Any ignores the ids, so all EmptyData instances are
   * equal.
   */
  private EmptyData(String uuid, NodeDataSchemaId schemaId) {
    super(uuid, schemaId);
  }

}
