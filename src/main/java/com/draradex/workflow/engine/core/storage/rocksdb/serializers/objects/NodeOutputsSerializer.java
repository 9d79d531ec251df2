/*
 * Saves a NodeOutputs record into a Kryo stream and rebuilds it. The fields go in this order:
 * iteration, node id, element class, then the outputs map. read consumes them in the same order,
 * so a change to one method must be matched in the other.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeOutputsSerializer<T extends AbstractData> extends Serializer<NodeOutputs<T>> {

  private static final Logger log = LoggerFactory.getLogger(NodeOutputsSerializer.class);

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull NodeOutputs<T> self) {
    output.writeLong(self.getIteration());
    output.writeString(self.getNodeId());
    // Only the class itself is written here. read resolves it back through Kryo's class
    // registration, so that class must resolve the same way when the record is loaded.
    kryo.writeClass(output, self.getClassType());
    kryo.writeClassAndObject(output, self.getOutputs());
  }

  @Override
  public NodeOutputs<T> read(@NotNull Kryo kryo, @NotNull Input input, Class<? extends NodeOutputs<T>> type) {
    long iteration = input.readLong();
    String nodeId = input.readString();
    Class<T> classType = kryo.readClass(input).getType();
    // The map carries its own class tag, but read casts the result to HashMap, so the stored map
    // has to be a HashMap.
    HashMap<String, NodeDataWrap<T>> outputs = (HashMap<String, NodeDataWrap<T>>) kryo.readClassAndObject(input);
    return new NodeOutputs<>(iteration, nodeId, classType, outputs);
  }
}
