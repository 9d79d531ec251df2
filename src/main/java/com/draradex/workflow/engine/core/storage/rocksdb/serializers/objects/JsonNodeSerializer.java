/*
 * Kryo serializer that stores a Jackson JsonNode as its JSON text through JsonHelper, and parses
 * that text back into a node on read.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.helpers.JsonHelper;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

public class JsonNodeSerializer extends Serializer<JsonNode> {

    @Override
    public void write(Kryo kryo, @NotNull Output output, JsonNode object) {
        output.writeString(JsonHelper.stringify(object));
    }

    @Override
    @SneakyThrows
    public JsonNode read(Kryo kryo, @NotNull Input input, Class<? extends JsonNode> type) {
        return JsonHelper.parse(input.readString());
    }

}
