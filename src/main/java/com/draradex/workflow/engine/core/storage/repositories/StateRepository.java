/*
 * Keeps the workflow states of one execution as StateValue records in a RocksDB column family
 * keyed by StateKey, with reads, writes and key encoding inherited from KVRepository. Beside the
 * stored data it holds an in-memory map of NodeValueStore objects per key, and each write or
 * delete made through this class refreshes the matching store. Deletions also publish the deleted
 * value, marked as deleted, to StatesChangePublisher under this execution's id. Full scans, global
 * and per-node prefix scans feed restore, export and clearing, and imported JSON goes through the
 * same restore path as deployments.
 */
package com.draradex.workflow.engine.core.storage.repositories;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draradex.core.helpers.FileHelper;
import com.draradex.workflow.engine.core.exportimport.ExportHelper;
import com.draradex.workflow.engine.core.storage.models.state.StateKey;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.engine.core.storage.rocksdb.KVRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.serializers.StoreSerializerI;
import com.draradex.workflow.engine.core.storage.stores.NodeValueStore;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.models.deplyment.DeployStateFrom;
import com.draradex.workflow.graphql.models.execution.StateKeyInput;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.StatesChangePublisher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage class
 ***/
public class StateRepository extends KVRepository<StateKey, StateValue> {
  private final static Logger log = LoggerFactory.getLogger(StateRepository.class);
  private final String executionId;
  private final Logger logger;
  /**
   * Stores registered per state key; only keys present here are refreshed after a write or delete,
   * and a key with no store is simply left alone.
   */
  private final HashMap<StateKey, NodeValueStore<?>> nodeValueStores = new HashMap<>();

  /***
   * Storage class for all the states in the workflow engine
   * local, global all will be stored here
   */
  public StateRepository(String executionId, Logger logger, RocksDB rdb, ColumnFamilyHandle columnFamilyHandle,
                         StoreSerializerI<StateValue> serializer) {
    super(rdb, columnFamilyHandle, StateKey.class, serializer);
    this.executionId = executionId;
    this.logger = logger;
  }

  public void addStore(@NotNull StateKey key, NodeValueStore<?> nodeValueStore) {
    // Registering a second store under the same key replaces the first.
    this.nodeValueStores.put(key, nodeValueStore);
    logger.debug("Adding store {}, Total: {}", key, nodeValueStores.size());
  }

  public void clearAllStores() {
    this.nodeValueStores.clear();
  }

  public void removeStore(@NotNull StateKey key) {
    this.nodeValueStores.remove(key);
  }

  public boolean hasStore(@NotNull StateKey key) {
    return this.nodeValueStores.containsKey(key);
  }

  /**
   * The cast is unchecked: the caller must ask for the value type the store was registered with,
   * or a ClassCastException appears only when a value is read. A key with no store gives null.
   */
  @SuppressWarnings("unchecked")
  public <T> NodeValueStore<T> getStore(@NotNull StateKey key) {
    return (NodeValueStore<T>) this.nodeValueStores.get(key);
  }

  private void deleteStateKey(StateKey key) {
    // The value is read before the delete so the published change event can still carry it,
    // flagged as deleted.
    StateValue oldValue = get(key);
    oldValue.markDeleted();
    delete(key);
    refreshStore(key, true);
    StatesChangePublisher.publishState(executionId, oldValue);
    logger.info("Deleting {} from state", key);
  }

  private void refreshStore(StateKey key, boolean clear) {
    // Keys without a registered store are skipped, so a refresh never creates a store.
    if (hasStore(key)) {
      NodeValueStore<?> store = getStore(key);
      store.refresh();
    }
  }

  public HashMap<String, StateValue> getAllStates() {
    HashMap<String, StateValue> values = new HashMap<>();

    try (ReadOptions options = iteratorOptions(IteratorTypes.PREFIX);
         RocksIterator iterator = iterator(options)) {
      iterator.seekToFirst();
      // Walks the whole column family in key order and keys the result by the full StateKey
      // string, so global and node states with the same name stay apart.
      while (iterator.isValid()) {
        if (iterator.key() == null) break;
        try {
          byte[] valueBytes = iterator.value();
          // Empty values are skipped, and a value that fails to deserialize is logged with its raw
          // key and skipped, so one bad record does not abort the scan.
          if (valueBytes != null && valueBytes.length > 0) {
            StateValue stateValue = deserialize(valueBytes);
            values.put(stateValue.getKey().toString(), stateValue);
          }
        } catch (Exception e) {
          logger.error("Error while getting all states, Key {}", new String(iterator.key(), StandardCharsets.UTF_8), e);
        }
        iterator.next();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return values;
  }

  public HashMap<String, StateValue> getGlobalStates() {
    HashMap<String, StateValue> values = new HashMap<>();

    try (ReadOptions options = iteratorOptions(IteratorTypes.PREFIX);
         RocksIterator iterator = iterator(options)) {

      // Seeks to the global-state prefix and stops at the first key outside it; the map is keyed
      // by name alone, so a later key with the same name replaces an earlier one.
      byte[] prefix = StateKey.filterGlobalState().getBytes(StandardCharsets.UTF_8);
      iterator.seek(prefix);
      while (iterator.isValid() && startsWith(iterator.key(), prefix)) {
        byte[] valueBytes = iterator.value();
        if (valueBytes != null && valueBytes.length > 0) {
          StateValue stateValue = deserialize(iterator.value());
          values.put(stateValue.getKey().getName(), stateValue);
        }
        iterator.next();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return values;
  }

  public List<StateValue> getNodeStates(String nodeId) {
    List<StateValue> values = new ArrayList<>();

    try (ReadOptions options = iteratorOptions(IteratorTypes.PREFIX);
         RocksIterator iterator = iterator(options)) {
      // Collects the node's states in key order, from the first key with that node's prefix until
      // the prefix no longer matches.
      byte[] prefix = StateKey.filterNodeState(nodeId).getBytes(StandardCharsets.UTF_8);
      iterator.seek(prefix);
      while (iterator.isValid() && startsWith(iterator.key(), prefix)) {
        values.add(deserialize(iterator.value()));
        iterator.next();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return values;
  }


  public void restoreStateFrom(@NotNull DeployStateFrom preserveStateFrom,
                               List<StateValue> stateValues, boolean override) {
    // NEW_STATE wipes every stored state and ignores both the supplied values and the override
    // flag.
    if (preserveStateFrom.equals(DeployStateFrom.NEW_STATE)) {
      int total = getAllStates().size();
      if (total > 0) {
        logger.debug("Clearing all the current states we have");
        for (StateValue value : getAllStates().values()) {
          deleteStateKey(value.getKey());
          refreshStore(value.getKey(), true);
          logger.info("Deleting {} from state", value.getKey());
        }
        logger.info("Clearing all the current states we have Finished, Total: {}", total);
      }
    } else {
      // Keys actually written in this call; with override on, any stored key not in this set is
      // deleted afterwards.
      Set<StateKey> addedKeys = new HashSet<>();
      logger.info("Override all the new values here");
      for (StateValue stateValue : stateValues) {
        // Example: stored {a, b}, supplied {b, c}. With override false, b is skipped and c
        // written, leaving {a, b, c}. With override true, b and c are written and a deleted,
        // leaving exactly {b, c}.
        if (has(stateValue.getKey()) && !override) {
          logger.info("State {} already exists not overriding, skipping", stateValue.getKey());
          continue;
        }
        put(stateValue.getKey(), stateValue);
        refreshStore(stateValue.getKey(), false);
        addedKeys.add(stateValue.getKey());
        logger.info("Adding {} to state", stateValue.getKey());
      }
      int totalDeleted = 0;
      if (override) {
        for (StateValue value : getAllStates().values()) {
          if (!addedKeys.contains(value.getKey())) {
            deleteStateKey(value.getKey());
            refreshStore(value.getKey(), true);
            logger.info("Deleting {} from state", value.getKey());
            totalDeleted++;
          }
        }
      }
      logger.info("Added {} Deleted {} to the states repository.", addedKeys.size(), totalDeleted);
    }

  }

  public void importState(File stateFile, boolean override, @NotNull Logger logger) {
    logger.info("Importing state from {} ...", stateFile);
    try {
      // The file must hold a JSON array of StateValue. Read or parse errors are logged and
      // swallowed, so callers get no exception and the existing state is left as it was.
      List<StateValue> stateValues = JsonHelper.mapper.readValue(stateFile,
        new TypeReference<>() {
        });
      this.restoreStateFrom(DeployStateFrom.UPLOAD,
        stateValues, override);
      logger.info("Importing state from {} Finished", stateFile);
    } catch (IOException e) {
      logger.error("Failed while importing state from {}", stateFile, e);
    }
  }

  public File exportState(String executionId, @NotNull Logger logger) throws IOException {
    // The file name is built from the executionId argument, not from the repository's own field.
    File stateFile = FileHelper.getTmpFilePath("state-" + executionId + "-", "json");
    logger.info("Exporting state to {} ...", stateFile);
    String jsonString = ExportHelper.exportObject(getAllStates().values(), true);
    // A write failure is only logged, and the path is still returned.
    try (FileWriter file = new FileWriter(stateFile)) {
      file.write(jsonString);
      file.flush();
      logger.info("Exporting state to {} Finished", stateFile);
    } catch (IOException e) {
      logger.error("Failed while exporting state to {}", stateFile, e);
    }
    return stateFile;
  }

  public void clearState(@NotNull List<StateKeyInput> states, @NotNull Logger logger) {
    logger.info("Clearing state ...");
    for (StateKeyInput state : states) {
      // The key is rebuilt from the input's name and node id, so it must match the way the state
      // was stored.
      StateKey stateKey = StateKey.builder()
        .name(state.getName())
        .nodeId(state.getNodeId())
        .build();
      if (this.has(stateKey)) {
        deleteStateKey(stateKey);
      } else {
        logger.info("State {} not found, skipping", stateKey);
      }
    }
    // The total logged is the number of requested keys, including those skipped as not found.
    logger.info("Clearing state Finished, Total: {}.", states.size());

  }
}
