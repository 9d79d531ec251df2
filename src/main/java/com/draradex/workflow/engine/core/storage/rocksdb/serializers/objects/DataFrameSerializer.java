/*
 * Kryo serializer for DataFrame that writes its identity, descriptive strings, column and key
 * lists, delete settings, schema revision, encoding, parts map and orders in one fixed sequence.
 * read first rebuilds the frame from its id and schema id, registers it with Kryo, and then fills
 * the remaining fields through setters in that same sequence. Because of this, write and read must
 * always change together.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFrameSerializer extends Serializer<DataFrame> {

    private final static Logger log = LoggerFactory.getLogger(DataFrameSerializer.class);

    @Override
    @SuppressWarnings("unchecked")
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataFrame object) {
        output.writeString(object.getId());
        // The schema id may be null here, because writeObjectOrNull writes a marker that
        // readObjectOrNull consumes.
        kryo.writeObjectOrNull(output, object.getSchemaId(), NodeDataSchemaId.class);
        output.writeString(object.getName());
        output.writeString(object.getDescription());


        // The nested collections go through writeObject, so none of them may be null. read decodes
        // columns, primary keys and orders with the ArrayList serializer, and parts with the
        // ConcurrentHashMap serializer.
        kryo.writeObject(output, object.getColumns());
        kryo.writeObject(output, object.getPrimaryKeys());
        output.writeString(object.getVariationColumn());
        output.writeString(object.getDeleteColumn());
        output.writeBoolean(object.isDeleteValue());
        output.writeLong(object.getSchemaRevision());
        output.writeString(object.getEncoding());
        kryo.writeObject(output, object.getParts());
        kryo.writeObject(output, object.getOrders());


    }

    @Override
    public DataFrame read(@NotNull Kryo kryo, @NotNull Input input, Class<? extends DataFrame> type) {

        String uuid = input.readString();
        NodeDataSchemaId schemaId = kryo.readObjectOrNull(input, NodeDataSchemaId.class);
        // The frame must exist before any nested value is read, so that it can be registered on
        // the next line.
        DataFrame object = DataFrame.create(uuid, schemaId);
        // Register before reading children so back-references resolve to this frame
        kryo.reference(object);
        object.setName(input.readString());
        object.setDescription(input.readString());
        object.setColumns(kryo.readObject(input, ArrayList.class));
        object.setPrimaryKeys(kryo.readObject(input, ArrayList.class));
        object.setVariationColumn(input.readString());
        object.setDeleteColumn(input.readString());
        object.setDeleteValue(input.readBoolean());
        object.setSchemaRevision(input.readLong());
        object.setEncoding(input.readString());
        object.setParts(kryo.readObject(input, ConcurrentHashMap.class));
        object.setOrders(kryo.readObject(input, ArrayList.class));
        return object;
    }
}
