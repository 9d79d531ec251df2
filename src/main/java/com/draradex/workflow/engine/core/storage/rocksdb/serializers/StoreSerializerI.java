/*
 * Defines how store values become byte arrays and back: serialize and deserialize work on the
 * bound type V, and the generic overloads accept any type.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers;

public interface StoreSerializerI<V> {
    V deserialize(byte[] bytes) throws Exception;

    byte[] serialize(V value) throws Exception;

    <D> byte[] serializeObject(D value) throws Exception;

    <D> byte[] serializeObject(D value, int allocateSize) throws Exception;

    <D> D deserialize(byte[] bytes, Class<D> type) throws Exception;

}
