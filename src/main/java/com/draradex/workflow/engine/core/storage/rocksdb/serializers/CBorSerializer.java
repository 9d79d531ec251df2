/*
 * Converts values to and from CBOR binary through one Jackson CBORMapper held in a static field,
 * so every instance of this class uses the same mapper and its configuration. The class given to
 * the constructor is used only by the one-argument deserialize, which passes it to the typed
 * overload.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

public class CBorSerializer<V> implements StoreSerializerI<V> {
    private final static ObjectMapper mapper = new CBORMapper();


    private final Class<V> valueType;

    public CBorSerializer(Class<V> valueType) {
        this.valueType = valueType;
    }

    @Override
    public V deserialize(byte[] bytes) throws Exception {
        return deserialize(bytes, valueType);
    }

    @Override
    public byte[] serialize(final V value) throws Exception {
        return mapper.writeValueAsBytes(value);
    }

    @Override
    public <V1> byte[] serializeObject(V1 value) throws Exception {
        return mapper.writeValueAsBytes(value);
    }

    @Override
    public <D> byte[] serializeObject(D value, int allocateSize) throws Exception {
        return mapper.writeValueAsBytes(value);
    }


    @Override
    public <D> D deserialize(byte[] bytes, Class<D> type) throws Exception {
        return mapper.readValue(bytes, type);
    }

}
