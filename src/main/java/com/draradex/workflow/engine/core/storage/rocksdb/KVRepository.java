/*
 * Gives typed access to one RocksDB column family. Keys become UTF-8 strings through convert, and
 * values become bytes through the injected serializer. Writes and reads wrap failures in
 * RuntimeException, while a plain delete reports failure as false. Subclasses scan by building
 * ReadOptions with iteratorOptions, opening an iterator and bounding it with startsWith.
 */
package com.draradex.workflow.engine.core.storage.rocksdb;

import com.draradex.workflow.engine.core.storage.rocksdb.serializers.StoreSerializerI;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KVRepository<K, V> implements IKVRepository<K, V> {
  private final static Logger log = LoggerFactory.getLogger(KVRepository.class);

  private final StoreSerializerI<V> serializer;
  public final RocksDB rdb;
  private final ColumnFamilyHandle columnFamilyHandle;
  private final Class<K> keyType;

  public KVRepository(RocksDB rdb, ColumnFamilyHandle columnFamilyHandle, Class<K> keyType, StoreSerializerI<V> serializer) {
    this.rdb = rdb;
    this.columnFamilyHandle = columnFamilyHandle;
    this.serializer = serializer;
    this.keyType = keyType;
  }

  @Override
  public void put(final K key, final V value) {
    try {
      putAsBytes(key, serializer.serialize(value));
    } catch (Exception e) {
      throw new RuntimeException("Failed to put key " + key + ", value: " + value, e);
    }
  }

  @Override
  public void putBatch(Map<K, V> map) {
    // All entries go into one WriteBatch and a single write, so RocksDB applies them together: if
    // any entry fails to convert or serialize, nothing is written.
    try (WriteOptions writeOpts = new WriteOptions();
         WriteBatch writeBatch = new WriteBatch()) {
      for (Map.Entry<K, V> entry : map.entrySet()) {
        putInBatch(writeBatch, entry.getKey(), entry.getValue());
      }
      rdb.write(writeOpts, writeBatch);
    } catch (Exception e) {
      log.error("Failed to putBatch into DB, " + map.keySet(), e);
      throw new RuntimeException("Failed to putBatch into DB, " + map.keySet(), e);
    }
  }

  public void writeBatch(WriteOptions writeOpts, WriteBatch writeBatch) throws RocksDBException {
    rdb.write(writeOpts, writeBatch);
  }

  @Override
  public void putInBatch(WriteBatch writeBatch, final K key, final V value) {
    try {
      // A null batch falls back to an immediate single put.
      if (writeBatch == null) {
        put(key, value);
      } else {
        byte[] _key = convert(key);
        requireNonEmptyKey(_key);
        writeBatch.put(columnFamilyHandle, _key, serialize(value));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed to put key " + key + ", value: " + value, e);
    }
  }

  public void putAsBytes(final K key, byte[] valueBytes) {
    try {
      byte[] _key = convert(key);
      requireNonEmptyKey(_key);
      rdb.put(columnFamilyHandle, _key, valueBytes);
    } catch (Exception e) {
      throw new RuntimeException("Failed to put key " + key + ", value: " + Arrays.toString(valueBytes), e);
    }
  }

  @Override
  public boolean has(final K key) {
    // Answers with RocksDB's keyMayExist, which is a fast check and does not read the value.
    return rdb.keyMayExist(columnFamilyHandle, convert(key), null);
  }

  @Override
  public V get(final K key) {
    try {
      byte[] _key = convert(key);
      requireNonEmptyKey(_key);
      byte[] bytes = rdb.get(columnFamilyHandle, _key);
      // The serializer receives whatever RocksDB returns, which is null for a missing key.
      return serializer.deserialize(bytes);
    } catch (Exception e) {
      throw new RuntimeException("Error retrieving the entry with key: " + key, e);
    }
  }

  /***
   * --------------------------------------
   * GET AS BYTES QUERIES
   * --------------------------------------
   **/


  public byte[] getAsBytes(final K key) {
    try {
      byte[] _key = convert(key);
      requireNonEmptyKey(_key);
      return rdb.get(columnFamilyHandle, _key);
    } catch (Exception e) {
      log.error("Error retrieving the entry with key: {}", key, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Read options for iterating over the column
   *
   * @return ReadOptions
   */
  public ReadOptions iteratorOptions(@NotNull IteratorTypes type) {
    final ReadOptions readOptions = new ReadOptions();
    if (type.equals(IteratorTypes.PREFIX)) {
      // For PREFIX, iteration is limited to keys sharing the start key's prefix as defined by the
      // column family's prefix extractor; otherwise total-order seek orders the whole column
      // family.
      readOptions.setPrefixSameAsStart(true);
      readOptions.setTotalOrderSeek(false);
    } else {
      readOptions.setTotalOrderSeek(true);
    }
    return readOptions;
  }

  public ReadOptions iteratorOptions(@NotNull IteratorTypes type, boolean descending) {
    final ReadOptions readOptions = new ReadOptions();
    if (type.equals(IteratorTypes.PREFIX)) {
      readOptions.setPrefixSameAsStart(true);
      readOptions.setTotalOrderSeek(false);
    }
    // Total-order seek is finally set from the descending flag alone, after the prefix branch has
    // run.
    readOptions.setTotalOrderSeek(descending);
    return readOptions;
  }

  @Override
  public RocksIterator iterator(ReadOptions readOptions) {
    return rdb.newIterator(columnFamilyHandle, readOptions);
  }

  public RocksIterator newIterator() {
    return rdb.newIterator(columnFamilyHandle);
  }

  private void requireNonEmptyKey(byte[] key) {
    Objects.requireNonNull(key, "Key cannot be null");
    if (key.length == 0) {
      throw new IllegalArgumentException("Key cannot be empty");
    }
  }

  @Override
  public boolean delete(K key) {
    return delete(convert(key));
  }

  public boolean delete(byte[] key) {
    try {
      requireNonEmptyKey(key);
      this.rdb.delete(columnFamilyHandle, key);
    } catch (RocksDBException e) {
      log.error("Error deleting key {}", key, e);
      return false;
    }
    return true;
  }


  @Override
  public void deleteByPrefix(K _prefix) {
    try {
      byte[] prefix = convert(_prefix);
      // The range end is the prefix plus byte 0xff, and deleteRange removes keys from the prefix
      // up to, not including, that end. For prefix "n1" the range is "n1" to "n1" followed by
      // 0xff.
      byte[] end_key = ByteBuffer.allocate(prefix.length + 1).put(prefix).put((byte) 0xff).array();
      rdb.deleteRange(columnFamilyHandle, prefix, end_key);
    } catch (RocksDBException e) {
      log.error("Error deleting by prefix {}", _prefix, e);
      throw new RuntimeException(e);
    }
  }

  @Override
  @SneakyThrows
  public void compact() {
    rdb.compactRange(columnFamilyHandle);
  }

  @Override
  public void close() {
    // Closes only this column family's handle; the RocksDB instance stays open.
    columnFamilyHandle.close();
  }

  @Override
  @SneakyThrows
  public long size() {
    // This RocksDB property is an estimate, not an exact count.
    return rdb
      .getLongProperty(columnFamilyHandle, "rocksdb.estimate-num-keys");
  }

  @Override
  public V deserialize(byte[] bytes) throws Exception {
    return serializer.deserialize(bytes);
  }

  @Override
  public byte[] serialize(V object) throws Exception {
    return serializer.serialize(object);
  }

  @NotNull
  public byte[] convert(@NotNull K key) {
    // Array keys are joined with "#" and null elements dropped, so {"a", null, "b"} becomes "a#b";
    // any other key uses its toString.
    if (keyType.isArray()) {
      List<String> arr = new ArrayList<>();
      for (Object o : ((Object[]) key)) {
        if (o != null) {
          arr.add(o.toString());
        }
      }
      return String.join("#", arr).getBytes(StandardCharsets.UTF_8);
    }
    return key.toString().getBytes(StandardCharsets.UTF_8);
  }

  @NotNull
  public Object[] convertKey(@NotNull byte[] key) {
    // Splits on "#" and gives the parts back as strings, so "a#b" becomes {"a", "b"}; the original
    // element types are not restored.
    String[] strings = new String(key, StandardCharsets.UTF_8).split("#");
    List<Object> objects = new ArrayList<>(Arrays.asList(strings));
    return objects.toArray();
  }

  public static boolean startsWith(@NotNull byte[] array, @NotNull byte[] prefix) {
    if (array.length < prefix.length) {
      return false;
    }

    // Compares only the first prefix.length bytes: {1,2,3} starts with {1,2}, and a shorter array
    // never matches.
    return Arrays.equals(Arrays.copyOf(array, prefix.length), prefix);
  }

  public static boolean endsWith(@NotNull byte[] key, @NotNull byte[] expectedEnding) {
    if (key.length >= expectedEnding.length) {
      byte[] keyEnding = new byte[expectedEnding.length];
      // Copies the last expectedEnding.length bytes: {1,2,3} ends with {2,3}.
      System.arraycopy(key, key.length - expectedEnding.length, keyEnding, 0, expectedEnding.length);
      return Arrays.equals(keyEnding, expectedEnding);
    }
    return false;
  }

  public enum IteratorTypes {
    PREFIX, DESCENDING
  }
}
