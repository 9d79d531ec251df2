/*
 * Kryo serializer for DataFrameColumnSettings that writes its fields in a fixed order and restores
 * them by calling setters on a new instance in the same order. Enum fields are stored by ordinal,
 * and the list of enum items goes through Kryo's ArrayList handling with null allowed.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.workflow.engine.common.defines.ColumnSourceType;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;

import java.util.ArrayList;
import java.util.List;

public class DataFrameColumnSettingsSerializer extends Serializer<DataFrameColumnSettings> {

    @Override
    public void write(Kryo kryo, Output output, DataFrameColumnSettings object) {
        output.writeString(object.getUuid());
        output.writeString(object.getOriginalName());
        output.writeString(object.getDescription());
        // The ordinal is written as one byte, and read uses it as an index into values(). Stored
        // data therefore depends on the order of the constants: inserting or reordering
        // FlowDataType constants makes old records map to different constants. readByte is signed,
        // so only ordinals 0 to 127 come back unchanged.
        output.writeByte(object.getTableFieldDatatype().ordinal());
        output.writeInt(object.getFieldsize());
        // ColumnSourceType is stored the same way, as a one-byte ordinal, and the same ordering
        // rule applies.
        output.writeByte(object.getColumnSource().ordinal());
        output.writeInt(object.getRevision());
        output.writeString(object.getCreatedBy());
        output.writeString(object.getModifiedBy());
        output.writeString(object.getSystemName());
        // The list is written null-safely with ArrayList as its declared class; read gives the
        // resulting raw List to setEnumItems without a type check.
        kryo.writeObjectOrNull(output, object.getEnumItems(), ArrayList.class);
    }

    @Override
    public DataFrameColumnSettings read(Kryo kryo, Input input, Class<? extends DataFrameColumnSettings> type) {
        DataFrameColumnSettings object = new DataFrameColumnSettings();
        object.setUuid(input.readString());
        object.setOriginalName(input.readString());
        object.setDescription(input.readString());
        object.setTableFieldDatatype(FlowDataType.values()[input.readByte()]);
        object.setFieldsize(input.readInt());
        object.setColumnSource(ColumnSourceType.values()[input.readByte()]);
        object.setRevision(input.readInt());
        object.setCreatedBy(input.readString());
        object.setModifiedBy(input.readString());
        object.setSystemName(input.readString());
        object.setEnumItems((List) kryo.readObjectOrNull(input, ArrayList.class));
        return object;
    }
}
