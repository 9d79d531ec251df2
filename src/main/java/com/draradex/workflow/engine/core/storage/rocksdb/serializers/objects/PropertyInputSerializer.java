/*
 * Writes a PropertyInput's seven fields to a Kryo stream and reads them back in the same order to
 * call its constructor. The two enums go through Kryo's registered serializers via writeObject.
 * The JSON value uses the JsonNodeSerializer passed in and may be null.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyInputSerializer extends Serializer<PropertyInput> {

  private static final Logger log = LoggerFactory.getLogger(PropertyInputSerializer.class);

  private final JsonNodeSerializer jsonNodeSerializer;

  public PropertyInputSerializer(JsonNodeSerializer jsonNodeSerializer) {
    this.jsonNodeSerializer = jsonNodeSerializer;
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull PropertyInput object) {
    output.writeString(object.getId());
    // writeObject writes no class tag and no null marker, so domain and data type must be
    // non-null. Their classes must also resolve to the same serializer when read.
    kryo.writeObject(output, object.getDomain());
    kryo.writeObjectOrNull(output, object.getValue(), jsonNodeSerializer);
    output.writeString(object.getScriptContent());
    output.writeBoolean(object.isScript());
    kryo.writeObject(output, object.getDataType());
    output.writeString(object.getComment());
  }

  @Override
  public PropertyInput read(@NotNull Kryo kryo, @NotNull Input input, Class<? extends PropertyInput> type) {
    String id = input.readString();
    NodePropertyDomainType domain = kryo.readObject(input, NodePropertyDomainType.class);
    // The bytes follow the injected serializer's format, not the one Kryo might register for
    // JsonNode, so reading must use a serializer with that same format.
    JsonNode value = kryo.readObjectOrNull(input, JsonNode.class, jsonNodeSerializer);
    String scriptContent = input.readString();
    boolean script = input.readBoolean();
    FlowDataType dataType = kryo.readObject(input, FlowDataType.class);
    String comment = input.readString();

    return new PropertyInput(
      id, domain, value, scriptContent, script, dataType, comment
    );
  }
}
