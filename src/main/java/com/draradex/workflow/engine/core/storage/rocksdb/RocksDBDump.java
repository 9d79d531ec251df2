/*
 * Bundles a RocksDB diagnostic snapshot: a statistics string, stored key values as JSON, node
 * states keyed by string, and table properties by name. Its constructor is package-private, so
 * code outside the package creates instances through the builder. Getters return the maps exactly
 * as they were passed in, and fields never set on the builder stay null.
 */
package com.draradex.workflow.engine.core.storage.rocksdb;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.engine.core.storage.stores.enums.StoredKeys;

import java.util.HashMap;
import java.util.Map;

import org.rocksdb.TableProperties;

public class RocksDBDump {
  private final String stats;
  private final HashMap<StoredKeys, JsonNode> kv;
  private final HashMap<String, StateValue> nodeStates;
  private final Map<String, TableProperties> propertiesOfAllTables;

  RocksDBDump(String stats, HashMap<StoredKeys, JsonNode> kv, HashMap<String, StateValue> nodeStates, Map<String, TableProperties> propertiesOfAllTables) {
    this.stats = stats;
    this.kv = kv;
    this.nodeStates = nodeStates;
    this.propertiesOfAllTables = propertiesOfAllTables;
  }

  public static RocksDBDumpBuilder builder() {
    return new RocksDBDumpBuilder();
  }

  public String getStats() {
    return this.stats;
  }

  public HashMap<StoredKeys, JsonNode> getKv() {
    return this.kv;
  }

  public HashMap<String, StateValue> getNodeStates() {
    return this.nodeStates;
  }

  public Map<String, TableProperties> getPropertiesOfAllTables() {
    return this.propertiesOfAllTables;
  }

  @SuppressWarnings("ALL")
  public static class RocksDBDumpBuilder {
    private String stats;
    private HashMap<StoredKeys, JsonNode> kv;
    private HashMap<String, StateValue> nodeStates;
    private Map<String, TableProperties> propertiesOfAllTables;

    RocksDBDumpBuilder() {
    }

    public RocksDBDumpBuilder stats(String stats) {
      this.stats = stats;
      return this;
    }

    public RocksDBDumpBuilder kv(HashMap<StoredKeys, JsonNode> kv) {
      this.kv = kv;
      return this;
    }

    public RocksDBDumpBuilder nodeStates(HashMap<String, StateValue> nodeStates) {
      this.nodeStates = nodeStates;
      return this;
    }

    public RocksDBDumpBuilder propertiesOfAllTables(Map<String, TableProperties> propertiesOfAllTables) {
      this.propertiesOfAllTables = propertiesOfAllTables;
      return this;
    }

    public RocksDBDump build() {
      return new RocksDBDump(stats, kv, nodeStates, propertiesOfAllTables);
    }

    @Override
    public String toString() {
      // Prints every builder field, including the full maps, so the output grows with their
      // contents.
      return "RocksDBDump.RocksDBDumpBuilder(stats=" + stats
          + ", kv=" + kv
          + ", nodeStates=" + nodeStates
          + ", propertiesOfAllTables=" + propertiesOfAllTables + ")";
    }
  }
}
