/*
 * Stores NodeProcessorMessage values under composite Object[] keys in a RocksDB column family,
 * with the caller choosing the serializer. It lists all messages whose encoded key starts with a
 * given prefix.
 */
package com.draradex.workflow.engine.core.storage.repositories;

import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.rocksdb.KVRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.StoreSerializerI;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;

public class MessagesRepository extends KVRepository<Object[], NodeProcessorMessage> {

	public MessagesRepository(final RocksDB rdb, final ColumnFamilyHandle columnFamilyHandle,
			StoreSerializerI<NodeProcessorMessage> serializer) {

		super(rdb, columnFamilyHandle, Object[].class, serializer);
	}

	@NotNull
	public Collection<NodeProcessorMessage> messagesPrefix(Object[] objects) {
		Collection<NodeProcessorMessage> map = new ArrayList<>();
		try (ReadOptions iteratorOptions = iteratorOptions(IteratorTypes.PREFIX);
				 RocksIterator iterator = super.iterator(iteratorOptions)) {
			// Converting the prefix with the base class's key encoding makes it match the bytes of
			// stored keys; the loop seeks to the first key at or after it and ends at the first
			// key outside it, so messages come back in key order.
			final byte[] prefix = super.convert(objects);
			for (iterator.seek(prefix); iterator.isValid() && startsWith(iterator.key(), prefix);
					 iterator.next()) {
				// Entries that deserialize to null are skipped, so the result can be shorter than
				// the number of matching keys.
				final NodeProcessorMessage value = deserialize(iterator.value());
				if (value != null) {
					map.add(value);
				}
			}
		} catch (Exception e) {
			// Any iteration or decode failure is rethrown wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
		return map;
	}

}
