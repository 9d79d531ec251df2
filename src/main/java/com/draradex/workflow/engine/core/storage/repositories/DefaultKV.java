/*
 * Stores counters, strings and JSON documents under StoredKeys enum keys as raw bytes in a RocksDB
 * column family, and keeps an in-memory copy of each value written through the put methods. Reads
 * check that copy first and fall back to decoding the stored bytes. Counter updates run under a
 * per-key striped lock, and getAll walks the column family and decodes each key by its declared
 * kind.
 */
package com.draradex.workflow.engine.core.storage.repositories;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.Striped;
import com.draradex.workflow.engine.core.storage.rocksdb.KVRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.JsonSerializer;
import com.draradex.workflow.engine.core.storage.stores.enums.StoredKeys;
import com.draradex.workflow.engine.helpers.JsonHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;

@Slf4j
public class DefaultKV extends KVRepository<StoredKeys, byte[]> {

	/**
	 * Holds the last value written per key, typed as written (Long, String or JsonNode); the
	 * getters cast to the type they expect, so a key must be read as the same kind it was written
	 * as. Values read from storage are not added here.
	 */
	private final ConcurrentHashMap<StoredKeys, Object> cachedValues = new ConcurrentHashMap<>();
	/**
	 * Ten striped locks; different keys can share a stripe, which serializes them but still keeps
	 * each key's read-add-write step atomic.
	 */
	private final Striped<Lock> stripedLocks = Striped.lock(10);

	public DefaultKV(final RocksDB rdb, ColumnFamilyHandle columnFamilyHandle) {
		super(rdb, columnFamilyHandle, StoredKeys.class, new JsonSerializer<>(byte[].class));
	}

	public void putLong(@NotNull final StoredKeys key, final long value) {
		// Longs.toByteArray gives 8 big-endian bytes, which getLong decodes back with
		// Longs.fromByteArray.
		putAsBytes(key, Longs.toByteArray(value));
		cachedValues.put(key, value);
	}

	public void putString(@NotNull final StoredKeys key, @NotNull final String value) {
		putAsBytes(key, value.getBytes(StandardCharsets.UTF_8));
		cachedValues.put(key, value);
	}

	public void putJson(@NotNull final StoredKeys key, @NotNull final JsonNode value) {
		// JSON is stored as UTF-8 text, so getJson can read it back through getString and parse
		// it.
		final String jsonStr = JsonHelper.stringify(value);
		putAsBytes(key, jsonStr.getBytes(StandardCharsets.UTF_8));
		cachedValues.put(key, value);
	}

	public long getLong(@NotNull final StoredKeys key) {

		// A cached entry wins over storage; the cast throws ClassCastException if the key was
		// cached with another type.
		if (cachedValues.containsKey(key)) {
			return (long) cachedValues.get(key);
		}

		long value;
		if (has(key)) {
			byte[] bytes = getAsBytes(key);
			if (bytes != null) {
				value = Longs.fromByteArray(bytes);
				return value;
			}
		}
		// A missing key or null bytes reads as 0, so counters start from zero.
		return 0;
	}

	public String getString(@NotNull final StoredKeys key) {
		if (cachedValues.containsKey(key)) {
			return (String) cachedValues.get(key);
		}

		if (has(key)) {
			byte[] bytes = getAsBytes(key);
			if (bytes != null) {
				// An empty stored string reads back as null, not as an empty string.
				if (bytes.length == 0) {
					return null;
				}
				return new String(bytes, StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	public JsonNode getJson(@NotNull final StoredKeys key) {

		if (cachedValues.containsKey(key)) {
			return (JsonNode) cachedValues.get(key);
		}

		// Reuses getString to decode the UTF-8 text; a missing or empty entry gives null.
		final String jsonStr = getString(key);
		if (jsonStr == null) {
			return null;
		}
		return JsonHelper.parse(jsonStr);
	}

	private long incrementAndGet(@NotNull final StoredKeys key, long delta) {
		// Locking the key's stripe makes read, add and write one step for callers of this class;
		// e.g. two threads incrementing from 5 get 6 and 7, not 6 twice.
		final Lock lock = this.stripedLocks.get(key);
		lock.lock();
		try {
			long value = this.getLong(key);
			value = value + delta;
			// A result below zero returns 0 without writing, so the stored counter stays as it
			// was; e.g. decrementing a stored 0 returns 0 and leaves 0.
			if (value < 0) {
				return 0L;
			}
			putLong(key, value);
			return value;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Runs synchronously on the calling thread and discards the new value.
	 */
	public void incrementAsync(@NotNull final StoredKeys key) {
		this.incrementAndGet(key);
	}

	public long incrementAndGet(@NotNull final StoredKeys key) {
		return this.incrementAndGet(key, 1);
	}

	public long decrementAndGet(@NotNull final StoredKeys key) {
		return this.incrementAndGet(key, -1);
	}

	public HashMap<StoredKeys, JsonNode> getAll() {
		HashMap<StoredKeys, JsonNode> values = new HashMap<>();
		// Iteration starts at the first key, and each key is read back through the typed getters,
		// so cached values take precedence over stored bytes.
		try (final ReadOptions options = iteratorOptions(IteratorTypes.PREFIX);
				 final RocksIterator iterator = iterator(options)) {

			iterator.seekToFirst();
			while (iterator.isValid() && iterator.key() != null) {
				final String keyStr = new String(iterator.key(), StandardCharsets.UTF_8);
				// Keys are stored as their UTF-8 string form; strings with no matching enum are
				// logged and skipped, while a matched key of no known kind aborts the scan.
				final StoredKeys key = StoredKeys.valueToEnum(keyStr);
				if (key != null) {
					if (key.isLong()) {
						values.put(key, JsonHelper.toJson(this.getLong(key)));
					} else {
						if (key.isString()) {
							values.put(key, JsonHelper.toJson(this.getString(key)));
						} else {
							if (key.isJson()) {
								values.put(key, this.getJson(key));
							} else {
								throw new RuntimeException("Unknown key type: " + key);
							}
						}
					}
				} else {
					log.warn("Unknown key: {} found", keyStr);
				}
				iterator.next();
			}
		} catch (Exception e) {
			// Any failure, including the unknown-kind exception, is rethrown wrapped in a
			// RuntimeException, so no partial map is returned.
			throw new RuntimeException(e);
		}
		return values;
	}

	/**
	 * Only drops the in-memory copies; later reads decode from storage.
	 */
	public void clearCache() {
		this.cachedValues.clear();
	}

}
