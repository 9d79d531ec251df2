/*
 * Serializes a NodePropertyValue as a flat sequence of its thirteen fields and rebuilds it through
 * the constructor from the same sequence. The JSON value goes through the JsonNodeSerializer given
 * at construction rather than whatever Kryo has registered for JsonNode, so writer and reader need
 * serializers with the same format.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;

public class NodePropertyValueSerializer extends Serializer<NodePropertyValue> {

  private final JsonNodeSerializer jsonNodeSerializer;

  public NodePropertyValueSerializer(JsonNodeSerializer jsonNodeSerializer) {
    this.jsonNodeSerializer = jsonNodeSerializer;
  }

  @Override
  public void write(Kryo kryo, Output output, NodePropertyValue value) {
    // The key is written without a class tag, and read asks for an Object[], so it has to be an
    // Object array for both sides to agree. writeObject also requires it to be non-null.
    kryo.writeObject(output, value.getKey());
    output.writeString(value.getId());
    // Domain and data type are stored as ordinals. A null domain or data type fails on ordinal(),
    // and reordering either enum reinterprets stored values.
    output.writeInt(value.getDomain().ordinal());
    output.writeString(value.getCreatedBy());
    // Null is allowed here: writeObjectOrNull records a marker that read turns back into null.
    kryo.writeObjectOrNull(output, value.getValue(), jsonNodeSerializer);
    output.writeString(value.getScriptContent());
    output.writeBoolean(value.isScript());
    output.writeBoolean(value.isScriptComputed());
    output.writeString(value.getComment());
    output.writeInt(value.getDataType().ordinal());
    output.writeInt(value.getRevision());
    output.writeString(value.getModifiedBy());
    output.writeLong(value.getLastStoreUpdate());
  }

  @Override
  public NodePropertyValue read(Kryo kryo, Input input, Class<? extends NodePropertyValue> aClass) {
    Object[] key = kryo.readObject(input, Object[].class);
    String id = input.readString();
    NodePropertyDomainType domain = NodePropertyDomainType.values()[input.readInt()];
    String createdBy = input.readString();
    JsonNode value = kryo.readObjectOrNull(input, JsonNode.class, jsonNodeSerializer);
    String scriptContent = input.readString();
    boolean isScript = input.readBoolean();
    boolean isScriptComputed = input.readBoolean();
    String comment = input.readString();
    FlowDataType dataType = FlowDataType.values()[input.readInt()];
    int revision = input.readInt();
    String modifiedBy = input.readString();
    long lastStoreUpdate = input.readLong();


    return new NodePropertyValue(key, id, domain, createdBy, value,
      scriptContent, isScript,
      isScriptComputed, comment, dataType, revision, modifiedBy,
      lastStoreUpdate
    );
  }

}
