/*
 * Kryo serializer for DataFrameTablePart that stores the part number, row count and size as an
 * int, an int and a long.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameTablePart;

public class DataFrameTablePartSerializer extends Serializer<DataFrameTablePart> {

    public DataFrameTablePartSerializer() {
    }

    @Override
    public void write(Kryo kryo, Output output, DataFrameTablePart object) {
        output.writeInt(object.getPart());
        output.writeInt(object.getRows());
        output.writeLong(object.getSize());
    }

    @Override
    public DataFrameTablePart read(Kryo kryo, Input input, Class<? extends DataFrameTablePart> type) {
        // The builder calls run top to bottom, so the three reads consume the stream in the order
        // write produced it. Swapping the part and rows lines would silently exchange the two
        // ints.
        return DataFrameTablePart
                .builder()
                .part(input.readInt())
                .rows(input.readInt())
                .size(input.readLong())
                .build();
    }

}
