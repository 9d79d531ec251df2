/*
 * Encodes a StateKey as its node id followed by its name, and rebuilds it through the builder from
 * the two strings read in that order.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.state.StateKey;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateKeySerializer extends Serializer<StateKey> {
  private static final Logger log = LoggerFactory.getLogger(StateKeySerializer.class);

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull StateKey self) {
    output.writeString(self.getNodeId());
    output.writeString(self.getName());
  }

  @Override
  public StateKey read(@NotNull Kryo kryo, @NotNull Input input, Class<? extends StateKey> type) {
    String nodeId = input.readString();
    String name = input.readString();
    // Strings come back exactly as stored, including null, since Kryo writes a marker for a null
    // string.
    return StateKey.builder().nodeId(nodeId).name(name).build();
  }
}
