/*
 * Converts values to and from JSON bytes through the mapper returned by JsonHelper.mapper() on
 * every call, so that mapper's configuration decides how fields and types are encoded. The stored
 * valueType is used only by the one-argument deserialize, which passes it to the typed overload.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers;

import com.draradex.workflow.engine.helpers.JsonHelper;

public class JsonSerializer<V> implements StoreSerializerI<V> {

    private final Class<V> valueType;

    public JsonSerializer(Class<V> valueType) {
        this.valueType = valueType;
    }

    @Override
    public V deserialize(byte[] bytes) throws Exception {
        return deserialize(bytes, valueType);
    }

    @Override
    public byte[] serialize(final V value) throws Exception {
        return JsonHelper.mapper().writeValueAsBytes(value);
    }

    @Override
    public <D> byte[] serializeObject(D value) throws Exception {
        return JsonHelper.mapper().writeValueAsBytes(value);
    }

    @Override
    public <D> byte[] serializeObject(D value, int allocateSize) throws Exception {
        return JsonHelper.mapper().writeValueAsBytes(value);
    }


    @Override
    public <D> D deserialize(byte[] bytes, Class<D> type) throws Exception {
        return JsonHelper.mapper().readValue(bytes, type);
    }

}
