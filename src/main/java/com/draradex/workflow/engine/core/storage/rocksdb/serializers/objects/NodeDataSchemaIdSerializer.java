/*
 * Kryo serializer for NodeDataSchemaId that stores the node id, an optional direction and a
 * revision, and reads them back in the same order into the three-argument constructor.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;

public class NodeDataSchemaIdSerializer extends Serializer<NodeDataSchemaId> {

    @Override
    public void write(Kryo kryo, Output output, NodeDataSchemaId object) {
        output.writeString(object.getNodeId());
        // writeObjectOrNull adds a marker so that a null direction comes back as null. read must
        // use readObjectOrNull with the same class to consume that marker.
        kryo.writeObjectOrNull(output, object.getDir(), NodeDataDirection.class);
        output.writeInt(object.getRevision());
    }

    @Override
    public NodeDataSchemaId read(Kryo kryo, Input input, Class<? extends NodeDataSchemaId> type) {
        String nodeId = input.readString();
        NodeDataDirection dir = kryo.readObjectOrNull(input, NodeDataDirection.class);
        int revision = input.readInt();


        return new NodeDataSchemaId(nodeId, dir, revision);
    }

}
