/*
 * Carries a single JSON value as node data, adding only the data field to the id and schema id
 * inherited from Any. Because Any's equality ignores those ids, two instances holding equal data
 * are equal.
 */
package com.draradex.workflow.engine.core.storage.models.inout.datatypes;

import com.esotericsoftware.kryo.kryo5.serializers.FieldSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects.JsonNodeSerializer;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.jetbrains.annotations.NotNull;

/**
 * A JSON value passed between nodes. Kryo stores data as JSON text through JsonNodeSerializer, so
 * objects, arrays and plain values all round-trip.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataObject extends Any {

  private static final long serialVersionUID = 1L;

  /**
   * Kryo writes this field with JsonNodeSerializer instead of its default handling for the
   * declared JsonNode type.
   */
  @FieldSerializer.Bind(valueClass = JsonNode.class, serializer = JsonNodeSerializer.class)
  private JsonNode data;

  @NotNull
  public static DataObject create(String uuid, NodeDataSchemaId schemaId) {
    return new DataObject(uuid, schemaId);
  }

  /**
   * Reached only through create; the public no-argument constructor gives an instance without ids
   * and with data null.
   */
  private DataObject(String uuid, NodeDataSchemaId schemaId) {
    super(uuid, schemaId);
  }

}
