/*
 * Stores log lines as strings under composite Object[] keys in a RocksDB column family, using a
 * CBOR serializer. It returns the entries whose key starts with a given prefix and, optionally,
 * ends with a given byte suffix.
 */
package com.draradex.workflow.engine.core.storage.repositories;

import com.draradex.workflow.engine.core.storage.rocksdb.KVRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.CBorSerializer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;

public class LoggingRepository extends KVRepository<Object[], String> {

	public LoggingRepository(final RocksDB rdb, final ColumnFamilyHandle columnFamilyHandle) {
		super(rdb, columnFamilyHandle, Object[].class, new CBorSerializer<>(String.class));
	}

	@NotNull
	public List<String> filterByPrefixAndSuffix(Object[] _prefix, boolean checkEnding,
			byte[] suffix) {
		List<String> map = new ArrayList<>();
		try (ReadOptions iteratorOptions = iteratorOptions(IteratorTypes.PREFIX);
				 RocksIterator iterator = super.iterator(iteratorOptions)) {
			// The prefix is encoded with the base class's key conversion, so seek lands on the
			// first key at or after it and the loop stops at the first key that no longer starts
			// with it.
			final byte[] prefix = super.convert(_prefix);
			for (iterator.seek(prefix); iterator.isValid() && startsWith(iterator.key(), prefix);
					 iterator.next()) {
				// With checkEnding false the suffix is ignored and every prefixed entry is kept.
				if (!checkEnding || endsWith(iterator.key(), suffix)) {
					// Values become text by decoding the raw bytes as UTF-8, not through the CBOR
					// serializer set in the constructor.
					final String value = new String(iterator.value(), StandardCharsets.UTF_8);
					map.add(value);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return map;
	}

}
