/*
 * Keeps per-execution counters and markers in a DefaultKV store keyed by StoredKeys: the iteration
 * index, a count of iteration additions, the last compaction value, unread message counters, and
 * what the user last saw. markAllSeen moves the seen markers forward and announces the change
 * through ExecutionChangePublisher. getUnreadCounts gathers the stored values together with the
 * queue size of a given MessagesStorage. Reads and writes go straight to DefaultKV, so every
 * caller shares the same stored values.
 */
package com.draradex.workflow.engine.core.storage.stores;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.repositories.DefaultKV;
import com.draradex.workflow.engine.core.storage.stores.enums.StoredKeys;
import com.draradex.workflow.engine.core.storage.stores.models.UnreadCounts;
import com.draradex.workflow.graphql.models.execution.MarkSeenInput;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.ExecutionChangePublisher;

import java.time.Instant;
import java.util.HashMap;

import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class ConfigurationStorage {

  private final Logger logger;
  /**
   * Used only by markAllSeen, to name the execution whose change is published.
   */
  private final String executionId;
  private final DefaultKV defaultKV;

  public ConfigurationStorage(@NotNull final WorkFlowExecution execution, final DefaultKV defaultKV) {
    this.logger = execution.logger();
    this.executionId = execution.getId();
    this.defaultKV = defaultKV;
  }

  public HashMap<StoredKeys, JsonNode> getAll() {
    return defaultKV.getAll();
  }

  /**
   * Counts the addition and generates the next iteration index.
   *
   * @return long Incremented iteration index
   */
  public Long generateIterationIndex() {
    // The addition is recorded through incrementAsync, while the index itself comes from the
    // synchronous incrementAndGet. The returned value is therefore the stored MAX_ITERATIONS after
    // one was added.
    this.incIterationsAddedDeletedCount();
    return defaultKV.incrementAndGet(StoredKeys.MAX_ITERATIONS);

  }

  public Long getIterationIndex() {
    return defaultKV.getLong(StoredKeys.MAX_ITERATIONS);
  }

  public void incIterationsAddedDeletedCount() {
    this.defaultKV.incrementAsync(StoredKeys.ADD_DELETE_COUNT);
  }

  public Long getIterationsAddDeleteCount() {
    return defaultKV.getLong(StoredKeys.ADD_DELETE_COUNT);
  }

  public void setLastCompaction(long count) {
    this.defaultKV.putLong(StoredKeys.LAST_COMPACTION, count);
  }

  public Long getLastCompaction() {
    return defaultKV.getLong(StoredKeys.LAST_COMPACTION);
  }

  public Long getLastSeenIteration() {
    return defaultKV.getLong(StoredKeys.LAST_SEEN_ITERATION);
  }

  public void incUnSeenIterations() {
    this.defaultKV.incrementAsync(StoredKeys.UN_SEEN_ITERATIONS);
  }

  /**
   * Each marker only moves forward. With LAST_SEEN_MSG at 100, an input of 150 clears the three
   * unread counters and stores 150, while an input of 90 or 100 leaves them untouched. Iterations
   * follow the same rule with UN_SEEN_ITERATIONS and LAST_SEEN_ITERATION, independently of the
   * message check.
   */
  public void markAllSeen(@NotNull MarkSeenInput input) {
    boolean updated = false;

    final long previousSeenMsg = defaultKV.getLong(StoredKeys.LAST_SEEN_MSG);
    if (previousSeenMsg < input.getLastMessageSeen()) {
      defaultKV.putLong(StoredKeys.UNREAD_INFO, 0);
      defaultKV.putLong(StoredKeys.UNREAD_WARNING, 0);
      defaultKV.putLong(StoredKeys.UNREAD_ERROR, 0);
      defaultKV.putLong(StoredKeys.LAST_SEEN_MSG, input.getLastMessageSeen());
      updated = true;
    }

    final long previousSeenIteration = defaultKV.getLong(StoredKeys.LAST_SEEN_ITERATION);
    if (previousSeenIteration < input.getLastIterationSeen()) {
      defaultKV.putLong(StoredKeys.UN_SEEN_ITERATIONS, 0);
      defaultKV.putLong(StoredKeys.LAST_SEEN_ITERATION, input.getLastIterationSeen());
      updated = true;
    }

    // Subscribers are notified only when at least one marker advanced, so repeating a call with
    // the same input publishes nothing.
    if (updated) {
      ExecutionChangePublisher.publishExecutionId(executionId);
      if (logger.isDebugEnabled()) {
        // The values are read back from the store after the updates, so the log shows what is now
        // stored, not the raw input.
        logger.debug("Marked all as seen Message: {}, Iteration: {}",
          defaultKV.getLong(StoredKeys.LAST_SEEN_MSG),
          defaultKV.getLong(StoredKeys.LAST_SEEN_ITERATION));
      }
    }

  }

  public UnreadCounts getUnreadCounts(@NotNull MessagesStorage messagesStorage) {
    // A stored value of zero or less means nothing was seen yet and becomes a null lastSeen; a
    // positive value is read as epoch milliseconds.
    final long lastSeen = defaultKV.getLong(StoredKeys.LAST_SEEN_MSG);
    return UnreadCounts.builder()
      .total(messagesStorage.queueSize())
      .unreadInfo(defaultKV.getLong(StoredKeys.UNREAD_INFO))
      .unreadWarn(defaultKV.getLong(StoredKeys.UNREAD_WARNING))
      .unreadError(defaultKV.getLong(StoredKeys.UNREAD_ERROR))
      .lastSeen(lastSeen > 0 ? Instant.ofEpochMilli(lastSeen) : null)
      .unSeenIterations(defaultKV.getLong(StoredKeys.UN_SEEN_ITERATIONS))
      .lastSeenIteration(defaultKV.getLong(StoredKeys.LAST_SEEN_ITERATION))
      .build();
  }

  @Deprecated
  public void setUiData(JsonNode uiData) {
    defaultKV.putJson(StoredKeys.UI_DATA, uiData);
  }

  /* KV COMMANDS */
  public void clearCache() {
    defaultKV.clearCache();
  }

}
