/*
 * Kryo serializer for NodeDataWrap that writes the identifying strings, key and revision, then the
 * payload's class, then the payload encoded with that class. read restores the class before the
 * payload, so it knows how to decode the payload, and then rebuilds the wrapper with its
 * eight-argument constructor.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataKey;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeDataWrapSerializer<T extends AbstractData> extends Serializer<NodeDataWrap<T>> {

    private final static Logger log = LoggerFactory.getLogger(NodeDataWrapSerializer.class);

    @Override
    public void write(Kryo kryo, Output output, NodeDataWrap<T> object) {

        output.writeString(object.getId());
        kryo.writeObject(output, object.getKey());
        output.writeString(object.getPortId());
        output.writeString(object.getSourceId());
        output.writeInt(object.getRevision());
        output.writeString(object.getSourcePortId());
        // The Class object itself is serialized, so the reader learns which payload type to expect
        // before it reaches the payload.
        kryo.writeObject(output, object.getClassType());


        // The payload is encoded using the class stored in the wrapper, not the payload's runtime
        // class, and it may be null. It must be read with readObjectOrNull and that same class.
        kryo.writeObjectOrNull(output, object.getData(), object.getClassType());
    }

    @Override
    public NodeDataWrap<T> read(Kryo kryo, Input input, Class<? extends NodeDataWrap<T>> type) {
        String id = input.readString();
        NodeDataKey key = kryo.readObject(input, NodeDataKey.class);
        String portId = input.readString();
        String sourceId = input.readString();
        int revision = input.readInt();
        String sourcePortId = input.readString();
        Class<T> classType = kryo.readObject(input, Class.class);

        T data = kryo.readObjectOrNull(input, classType);


        return new NodeDataWrap<>(id, key, portId, sourceId, revision, sourcePortId, classType, data);
    }

}
