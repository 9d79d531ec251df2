/*
 * Kryo serializer for Any that writes the id string and then the schema id, and reads them back in
 * the same order to build a new Any. The class is abstract and declares an extra write overload
 * for DataFrame that subclasses must supply.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.Any;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;

public abstract class AnySerializer extends Serializer<Any> {


    @Override
    public void write(Kryo kryo, Output output, Any object) {
        output.writeString(object.getId());
        // The schema id goes through writeObject, which writes no null marker, so it must not be
        // null here.
        kryo.writeObject(output, object.getSchemaId());
    }

    abstract public void write(Kryo kryo, Output output, DataFrame object);

    @Override
    public Any read(Kryo kryo, Input input, Class<? extends Any> type) {
        String id = input.readString();
        NodeDataSchemaId schemaId = kryo.readObject(input, NodeDataSchemaId.class);
        return new Any(id, schemaId);
    }
}
