/*
 * Kryo serializer for NodeDataKey that writes the iteration, node id and direction in that order,
 * and rebuilds the key with its constructor.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataKey;

public class NodeDataKeySerializer extends Serializer<NodeDataKey> {

    public NodeDataKeySerializer() {
    }

    @Override
    public void write(Kryo kryo, Output output, NodeDataKey object) {
        output.writeLong(object.getIteration());
        output.writeString(object.getNodeId());
        // The direction goes through writeObject with no null marker, so a key must have a
        // direction to be written. NodeDataSchemaIdSerializer, by contrast, allows a null
        // direction.
        kryo.writeObject(output, object.getDir());
    }

    @Override
    public NodeDataKey read(Kryo kryo, Input input, Class<? extends NodeDataKey> type) {
        long iteration = input.readLong();
        String nodeId = input.readString();
        NodeDataDirection dir = kryo.readObject(input, NodeDataDirection.class);

        return new NodeDataKey(iteration, nodeId, dir);
    }
}
