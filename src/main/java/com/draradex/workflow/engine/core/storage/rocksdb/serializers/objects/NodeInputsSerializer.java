/*
 * Kryo serializer for NodeInputs that writes the iteration, node id, payload class, port type
 * ordinal and the map of input wraps. read takes them back in that order and passes them to the
 * five-argument constructor.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodePortType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class NodeInputsSerializer<T extends AbstractData> extends Serializer<NodeInputs<T>> {

    public NodeInputsSerializer() {
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull NodeInputs<T> object) {
        output.writeLong(object.getIteration());
        output.writeString(object.getNodeId());

        // writeClass stores a class reference, which readClass turns back into a Registration;
        // getType on that Registration gives the Class.
        kryo.writeClass(output, object.getClassType());

        // The port type is stored as an int ordinal, so reordering NodePortType constants changes
        // what stored values mean.
        output.writeInt(object.getInputPortType().ordinal());
        kryo.writeObject(output, object.getInputs());
    }

    @Override
    public NodeInputs<T> read(@NotNull Kryo kryo, @NotNull Input input, Class<? extends NodeInputs<T>> type) {
        long iteration = input.readLong();
        String nodeId = input.readString();

        var classTypeReg = kryo.readClass(input);

        Class<T> classType = classTypeReg.getType();
        NodePortType inputPortType = NodePortType.values()[input.readInt()];
        // The inputs map is read with the HashMap serializer and cast unchecked to a map of
        // NodeDataWrap values.
        HashMap<String, NodeDataWrap<T>> inputs = kryo.readObject(input, HashMap.class);

        return new NodeInputs<>(iteration, nodeId, classType, inputPortType, inputs);
    }
}
