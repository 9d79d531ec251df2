/*
 * Stores log lines in a LoggingRepository as UTF-8 bytes under composite keys, with one key scheme
 * for iteration logs and one for trigger logs. Keys are built as Object arrays that the repository
 * converts to bytes. Shorter arrays act as prefixes for filtering, deletion and seeking. The
 * trigger log paging method walks a RocksDB iterator directly, forward or backward from a seek
 * point, and returns the page with keys marking where it started and where it stopped.
 */
package com.draradex.workflow.engine.core.storage.stores;

import com.draradex.noms.app.modules.SequenceGeneratorLong;
import com.draradex.workflow.engine.core.storage.repositories.LoggingRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.KVRepository;
import com.draradex.workflow.engine.core.storage.stores.models.TriggerLogKey;
import com.draradex.workflow.engine.core.storage.stores.models.TriggerLogs;
import com.draradex.workflow.graphql.models.execution.PaginationDirection;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingStorage {

  private static final Logger log = LoggerFactory.getLogger(LoggingStorage.class);
  private final LoggingRepository loggingRepository;

  public LoggingStorage(LoggingRepository loggingRepository) {
    this.loggingRepository = loggingRepository;
  }

  /**
   * One counter is shared by both key schemes and grows with every line appended through this
   * instance.
   */
  private final AtomicInteger lineNumber = new AtomicInteger();

  /**
   * The line number keeps two lines of one node at the same millisecond from taking the same key.
   */
  private Object[] iterationLogLineKey(final long iteration, final long timestamp,
                                       final String nodeId) {
    return new Object[]{iteration, "-", timestamp, lineNumber.getAndIncrement(), nodeId};
  }

  /**
   * The counter follows the timestamp here, so lines of one transaction that share a millisecond
   * still get distinct keys.
   */
  private Object[] triggerLogLineKey(final String trigger, final String transactionId,
                                     final long timestamp) {
    return new Object[]{trigger, "-", transactionId, timestamp, lineNumber.getAndIncrement()};
  }

  private Object[] filterTriggerTransactionLogs(final String trigger, final String transactionId) {
    return new Object[]{trigger, "-", transactionId};
  }

  private Object[] filterTriggerLogs(final String trigger) {
    return new Object[]{trigger, "-"};
  }

  /**
   * Stops the trigger key before the counter, giving a seek target placed ahead of every line of
   * that transaction at that timestamp.
   */
  private Object[] filterTriggerFromLogs(final String trigger, final String transactionId,
                                         final long timestamp) {
    return new Object[]{trigger, "-", transactionId, timestamp};
  }

  /**
   * The "-" after the iteration matches the second element of every iteration log key.
   */
  private Object[] filterIterationLogs(final long iterationId) {
    return new Object[]{iterationId, "-"};
  }

  public void appendLogLine(long iteration, String nodeId, long timestamp, @NotNull final String logText) {

    final Object[] key = iterationLogLineKey(iteration, timestamp, nodeId);
    loggingRepository.putAsBytes(key, logText.getBytes(StandardCharsets.UTF_8));

  }

  public void appendTriggerLogLine(String nodeId, final String transactionId,
                                   long timestamp, @NotNull final String logText) {

    loggingRepository.putAsBytes(
      triggerLogLineKey(nodeId, transactionId, timestamp),
      logText.getBytes(StandardCharsets.UTF_8)
    );

  }

  /**
   * The node id bytes are passed along with the iteration prefix; the node id is the last element
   * of iteration log keys.
   */
  public List<String> getNodeLogs(long iteration, @NotNull String nodeId) {
    return loggingRepository.filterByPrefixAndSuffix(filterIterationLogs(iteration),
      true, nodeId.getBytes(StandardCharsets.UTF_8));
  }

  public List<String> getTriggerLogs(String nodeId, String transactionId) {
    return loggingRepository.filterByPrefixAndSuffix(filterTriggerTransactionLogs(nodeId, transactionId), false, null);
  }

  public List<String> getIterationLogs(long iteration) {
    return loggingRepository.filterByPrefixAndSuffix(filterIterationLogs(iteration), false, null);
  }

  public TriggerLogs getTriggerLogs(
    final String nodeId,
    PaginationDirection dir,
    final String transactionId,
    final long timestamp,
    final int limit)
    throws Exception {

    // Sorted by timestamp; lines with the same timestamp in the page are kept together.
    SortedMap<Long, List<String>> logs = new TreeMap<>();
    // count bounds the lines read, and to records the transaction id and timestamp of the last
    // line read.
    int count = 0;
    TriggerLogKey to = new TriggerLogKey();

    log.debug("Getting trigger logs for {}, {}, {}, {}", nodeId, dir, transactionId, timestamp);

    try (final ReadOptions options = loggingRepository.iteratorOptions(KVRepository.IteratorTypes.PREFIX);
         final RocksIterator iterator = loggingRepository.iterator(options)) {

      byte[] seekFrom;
      byte[] prefix = loggingRepository.convert(filterTriggerLogs(nodeId));

      // With a transaction id, the seek lands on the first key at or after that transaction and
      // timestamp. OLDER then steps back once to the line before it; NEWER steps forward once past
      // the line the seek landed on.
      if (!transactionId.isEmpty()) {
        seekFrom = loggingRepository.convert(filterTriggerFromLogs(nodeId, transactionId, timestamp));
        iterator.seek(seekFrom);
        if (dir.equals(PaginationDirection.OLDER)) {
          iterator.prev(); // To move back since seek will go over
        } else {
          iterator.next();
        }
      } else {
        // Last point by nodeId
        dir = PaginationDirection.OLDER;
        seekFrom = loggingRepository.convert(filterTriggerFromLogs(nodeId, SequenceGeneratorLong.nextIdString(), Instant.now().toEpochMilli()));
        iterator.seekForPrev(seekFrom);
      }


      // When fetching older entries, walk backwards with prev() from the seeked location.
      while (iterator.isValid() && iterator.key() != null && KVRepository.startsWith(iterator.key(), prefix) && count < limit) {

        final String value = new String(iterator.value(), StandardCharsets.UTF_8);

        // convertKey yields the key parts as text, so the transaction id is taken from index 2 and
        // the timestamp is parsed from index 3.
        final Object[] key = loggingRepository.convertKey(iterator.key());
        to.setTransactionId((String) key[2]);
        to.setTimestamp(Long.parseLong((String) key[3]));

        // Lines are grouped per timestamp, and the TreeMap orders the groups by ascending
        // timestamp, whichever way the iterator walked.
        logs.computeIfAbsent(to.getTimestamp(), k -> new ArrayList<>()).add(value);
        count++;

        if (dir.equals(PaginationDirection.OLDER)) {
          iterator.prev(); // To move back
        } else {
          iterator.next();
        }

      }

    }

    final List<String> logsDescending = new ArrayList<>();
    logs.values().forEach(logsDescending::addAll);

    // The requested point and the last key read swap places by direction: for OLDER the requested
    // point comes first, for NEWER the last key read does.
    if (dir.equals(PaginationDirection.OLDER)) {
      return new TriggerLogs(logsDescending, new TriggerLogKey(transactionId, timestamp), to);
    } else {
      return new TriggerLogs(logsDescending, to, new TriggerLogKey(transactionId, timestamp));
    }

  }

  /**
   * Deletes every iteration log line of that iteration, for all nodes.
   */
  public void deleteIterationLogs(final long iteration) {
    loggingRepository.deleteByPrefix(filterIterationLogs(iteration));
  }

  /**
   * Trigger lines of other transactions of the same node remain.
   */
  public void deleteTriggerLogs(String nodeId, String transactionId) {
    loggingRepository.deleteByPrefix(filterTriggerTransactionLogs(nodeId, transactionId));
  }

}
