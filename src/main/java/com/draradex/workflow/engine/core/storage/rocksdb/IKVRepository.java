/*
 * Key-value store contract over RocksDB: typed put, get, has and delete, batch and prefix
 * operations, iteration, compaction, size, and value serialization hooks, implemented by
 * KVRepository.
 */
package com.draradex.workflow.engine.core.storage.rocksdb;

import java.util.Map;

import org.rocksdb.ReadOptions;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;

public interface IKVRepository<K, V> {
  void put(K key, V value) throws Exception;

  void putBatch(Map<K, V> map);

  void putInBatch(WriteBatch writeBatch, K k, V v) throws Exception;

  boolean has(K key);

  V get(K key);

  RocksIterator iterator(ReadOptions options);

  boolean delete(K key);

  void deleteByPrefix(K prefix);

  void compact();

  void close();

  long size();

  V deserialize(byte[] data) throws Exception;

  byte[] serialize(V data) throws Exception;
}
