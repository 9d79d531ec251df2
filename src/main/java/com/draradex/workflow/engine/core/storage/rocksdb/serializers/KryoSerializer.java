/*
 * Converts values to and from Kryo binary using Kryo instances borrowed from the pool on the
 * StorageLoader. Each call obtains one instance, uses it for a single read or write, and returns
 * it in a finally block. Writes flow from serialize to serializeObject(value) and then to
 * serializeObject(value, defaultAllocationSize), and the one-argument deserialize hands valueType
 * to the typed overload. Each call is timed only while the injected logger has debug enabled.
 */
package com.draradex.workflow.engine.core.storage.rocksdb.serializers;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.io.ByteBufferOutput;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.storage.StorageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KryoSerializer<V> implements StoreSerializerI<V> {

    /**
     * Target class of the one-argument deserialize, whose result is cast unchecked to V; it is
     * also the type named in failure messages.
     */
    private final Class<?> valueType;
    private final StorageLoader storageLoader;
    private final int defaultAllocationSize;

    private final Logger logger;
    private final static Logger log = LoggerFactory.getLogger(KryoSerializer.class);

    /**
     * A call taking more than this many milliseconds is logged at warn level, but only while debug
     * logging is on.
     */
    private final static int slowSerializeDetectionMs = 5;

    public KryoSerializer(
            StorageLoader storageLoader,
            Logger logger,
            Class<?> valueType,
            int defaultAllocationSize
    ) {
        this.valueType = valueType;
        this.storageLoader = storageLoader;
        this.logger = logger;
        this.defaultAllocationSize = defaultAllocationSize;
    }

    @Override
    public V deserialize(byte[] bytes) throws Exception {
        return (V) deserialize(bytes, valueType);
    }

    @Override
    public <D> D deserialize(byte[] bytes, Class<D> type) throws Exception {
        Kryo kryo = null;
        // The clock is read only when debug is on; otherwise startTime stays 0 and is never used,
        // because the finally block checks the same flag.
        final long startTime = logger.isDebugEnabled() ? TextHelper.startTime() : 0;

        try {
            // A null byte array returns null before any Kryo instance is taken from the pool.
            if (bytes == null) {
                return null;
            }

            D obj;
            kryo = storageLoader.kryoPool.obtain();
            // A read failure is wrapped in a checked Exception with the original as its cause, and
            // the Kryo instance goes back to the pool whether the read succeeds or fails.
            try (Input input = new Input(bytes)) {
                obj = kryo.readObject(input, type);
            } catch (Exception e) {
                throw new Exception("Deserialize of object type " + valueType + " failed", e);
            } finally {
                storageLoader.kryoPool.free(kryo);
            }

            return obj;
        } finally {
            if (logger.isDebugEnabled()) {
                var endTime = TextHelper.endTimeMillis(startTime);
                if (endTime > slowSerializeDetectionMs) {
                    logger.warn("Deserialize of object {}, took: {}", type, TextHelper.endTime(startTime));
                }

            }
        }
    }

    @Override
    public byte[] serialize(final V value) throws Exception {
        return serializeObject(value);
    }

    @Override
    public <V1> byte[] serializeObject(V1 value) throws Exception {
        return serializeObject(value, this.defaultAllocationSize);
    }

    @Override
    public <D> byte[] serializeObject(D value, int allocateSize) throws Exception {
        Kryo kryo = null;
        final long startTime = logger.isDebugEnabled() ? TextHelper.startTime() : 0;

        try {
            byte[] results;

            kryo = storageLoader.kryoPool.obtain();
            // The buffer starts at allocateSize bytes and, with a maximum of -1, can grow without
            // limit, so allocateSize only changes how often it resizes; toBytes returns only the
            // bytes that were written.
            try (Output output = new ByteBufferOutput(allocateSize, -1)) {
                kryo.writeObject(output, value);
                results = output.toBytes();
            } catch (Exception e) {
                throw new Exception("Serialize of object type " + valueType + " failed", e);
            } finally {
                storageLoader.kryoPool.free(kryo);
            }
            return results;
        } finally {
            if (logger.isDebugEnabled()) {
                var endTime = TextHelper.endTimeMillis(startTime);
                if (endTime > slowSerializeDetectionMs) {
                    logger.warn("Deserialize of object {}, took: {}", value.getClass(), TextHelper.endTime(startTime));
                }

            }
        }
    }

}
