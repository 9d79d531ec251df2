/*
 * Stores an ObjectNode as its JSON text. On read it parses that text and converts the tree back
 * into an ObjectNode.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.draradex.workflow.engine.helpers.JsonHelper;

import org.jetbrains.annotations.NotNull;

public class ObjectNodeSerializer extends Serializer<ObjectNode> {

  @Override
  public void write(Kryo kryo, @NotNull Output output, ObjectNode objectValue) {
    output.writeString(JsonHelper.stringify(objectValue));
  }

  @Override
  public ObjectNode read(Kryo kryo, @NotNull Input input, Class<? extends ObjectNode> type) {
    try {
      final JsonNode node = JsonHelper.parse(input.readString());
      // The conversion only succeeds when the stored text is a JSON object; an array or a scalar
      // cannot become an ObjectNode.
      return JsonHelper.mapper().convertValue(node, ObjectNode.class);
    } finally {
    }
  }

}
