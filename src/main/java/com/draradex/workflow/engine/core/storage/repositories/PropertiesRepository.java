/*
 * Stores NodePropertyValue entries under composite Object[] keys in a RocksDB column family, with
 * the caller choosing the serializer. It gathers all entries under a key prefix into a map keyed
 * by each value's own id.
 */
package com.draradex.workflow.engine.core.storage.repositories;

import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.rocksdb.KVRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.StoreSerializerI;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;

public class PropertiesRepository extends KVRepository<Object[], NodePropertyValue> {

	public PropertiesRepository(final RocksDB rdb, final ColumnFamilyHandle columnFamilyHandle,
			StoreSerializerI<NodePropertyValue> serializer) {

		super(rdb, columnFamilyHandle, Object[].class, serializer);
	}

	@NotNull
	public HashMap<String, NodePropertyValue> propertiesByPrefix(Object[] objects) {
		HashMap<String, NodePropertyValue> map = new HashMap<>();
		try (ReadOptions iteratorOptions = iteratorOptions(IteratorTypes.PREFIX);
				 RocksIterator iterator = super.iterator(iteratorOptions)) {
			final byte[] prefix = super.convert(objects);
			// Seeks to the encoded prefix and walks keys in order until one no longer starts with
			// it; the null-key check runs before startsWith is given the key.
			for (iterator.seek(prefix);
					 iterator.isValid() && iterator.key() != null && startsWith(iterator.key(), prefix);
					 iterator.next()) {
				final NodePropertyValue value = deserialize(iterator.value());
				if (value != null) {
					// Keyed by the value's getId, not by its storage key, so when two entries
					// share an id, only the one seen last in key order is kept.
					map.put(value.getId(), value);
				}
			}
		} catch (Exception e) {
			// Failures are rethrown wrapped in a RuntimeException, so no partial map is returned.
			throw new RuntimeException(e);
		}
		return map;
	}

}
