package com.draradex.workflow.engine.core.storage.models.inout.datatypes;

import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;

import lombok.EqualsAndHashCode;
import org.jetbrains.annotations.NotNull;

/**
 * Data of any kind: the generic port class, and the base of the concrete data types (DataFrame,
 * NodeFile, WebUrl, DataObject, EmptyData). It carries only the id and schema id of AbstractData.
 * Equality ignores both, so all Any are equal: the subclasses' equals (callSuper = true) rests on
 * this to compare by their own fields rather than by identity.
 */
@EqualsAndHashCode(callSuper = false)
public class Any extends AbstractData {

  private static final long serialVersionUID = 1L;

  /**
   * Every Any equals every other whatever its uuid, so tell data apart by id, not by equals.
   */
  @NotNull
  public static Any create(String uuid, NodeDataSchemaId schemaId) {
    return new Any(uuid, schemaId);
  }

  public Any() {
    super();
  }

  public Any(String id, NodeDataSchemaId schemaId) {
    super(id, schemaId);
  }

}
