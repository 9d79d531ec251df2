/*
 * Kryo serializer that stores a DBSchemaDomainEnumItem as three strings and an int, and rebuilds
 * it with its four-argument constructor.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers.objects;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;

import models.system.db.dd.DBSchemaDomainEnumItem;

public class DBSchemaDomainEnumItemSerializer extends Serializer<DBSchemaDomainEnumItem> {

    public DBSchemaDomainEnumItemSerializer() {
    }

    @Override
    public void write(Kryo kryo, Output output, DBSchemaDomainEnumItem object) {
        // The write order is the byte layout (langId, name, description, value), and read consumes
        // it in exactly that order. Adding a field means changing both methods, and bytes written
        // before the change can no longer be read. writeString accepts null, so a null string
        // comes back as null.
        output.writeString(object.getLangId());
        output.writeString(object.getName());
        output.writeString(object.getDescription());
        output.writeInt(object.getValue());
    }

    @Override
    public DBSchemaDomainEnumItem read(Kryo kryo, Input input, Class<? extends DBSchemaDomainEnumItem> type) {
        String langId = input.readString();
        String name = input.readString();
        String description = input.readString();
        int value = input.readInt();
        return new DBSchemaDomainEnumItem(langId, name, description, value);
    }

}
