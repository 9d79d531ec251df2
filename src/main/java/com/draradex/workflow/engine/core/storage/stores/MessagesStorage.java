package com.draradex.workflow.engine.core.storage.stores;

import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessageStatus;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessageType;
import com.draradex.workflow.engine.core.storage.repositories.DefaultKV;
import com.draradex.workflow.engine.core.storage.repositories.MessagesRepository;
import com.draradex.workflow.engine.core.storage.rocksdb.KVRepository;
import com.draradex.workflow.engine.core.storage.stores.enums.StoredKeys;
import com.draradex.workflow.engine.core.storage.stores.models.TriggerMessages;
import com.draradex.workflow.engine.core.storage.stores.models.UnreadCounts;
import com.draradex.workflow.graphql.models.execution.PaginationDirection;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.IterationsChangePublisher;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.MessagesChangePublisher;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;
import models.workflow.builder.configs.WorkFlowConfigs;
import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists workflow messages for one execution into three key-value stores: an execution-wide
 * queue ordered by timestamp, a per-trigger store, and a per-iteration store. Writes run
 * asynchronously on the io scheduler, fed by onNext.
 */
public class MessagesStorage {

    private static final Logger log = LoggerFactory.getLogger(MessagesStorage.class);

    private final WorkFlowExecution execution;
    private final Logger logger;
    private final Subject<NodeProcessorMessage> publisher;
    private final Disposable dispose;
    private final DefaultKV defaultKV;
    private final MessagesRepository messagesQueueRepository;
    private final MessagesRepository messagesTriggersRepository;
    private final MessagesRepository messagesIterationsRepository;
    private final int maxMessagesSize;
    private volatile boolean closed = false;

    public MessagesStorage(@NotNull final WorkFlowFactory workFlowFactory,
                           @NotNull final WorkFlowExecution execution,
                           @NotNull final WorkFlowConfigs configs,
                           final DefaultKV defaultKV,
                           final MessagesRepository messagesQueueRepository,
                           final MessagesRepository messagesTriggersRepository,
                           final MessagesRepository messagesIterationsRepository) {
        this.execution = execution;
        this.logger = execution.logger();
        this.defaultKV = defaultKV;
        this.messagesQueueRepository = messagesQueueRepository;
        this.messagesTriggersRepository = messagesTriggersRepository;
        this.messagesIterationsRepository = messagesIterationsRepository;
        this.maxMessagesSize = configs.getStorageMaxMessagesSize().get().intValue();

        // Nodes send from their own threads at once; a plain subject can lose one of two concurrent messages.
        this.publisher = PublishSubject.<NodeProcessorMessage>create().toSerialized();
        // Every message is written from a single subscriber on Schedulers.io(), so onNext returns
        // without waiting for storage. A failure while storing one message is logged and
        // swallowed, so the subscription stays alive for the next one.
        this.dispose = publisher
                .observeOn(Schedulers.io())
                .subscribe(msg -> {
                    try {
                        // The execution id is stamped here, before any key is built or anything is
                        // published. Subscribers then always see it set, whatever the sender
                        // supplied.
                        msg.setExecutionId(this.execution.getId());
                        if (this.logger.isTraceEnabled()) this.logger.trace("# Subscribed to message: {}", msg);
                        // The closed flag is checked again on the io thread, because close() may
                        // run between onNext and the moment this message is processed.
                        if (!this.closed) {
                            NodeProcessorMessageType type = msg.getType();
                            //Execution logs
                            appendToMessageQueue(msg);

                            if (type.equals(NodeProcessorMessageType.Trigger)) {
                                messagesTriggersRepository.put(
                                        triggerMessageKey(msg.getProcessId(), msg.getTimestamp(), msg.getUuid()), msg
                                );
                            } else if (!type.equals(NodeProcessorMessageType.Execution)) {
                                //Send to specific stores
                                if (type.equals(NodeProcessorMessageType.Iteration)) {
                                    // Iteration-level and node-level messages share one
                                    // repository. The "GLB" processor slot keeps iteration
                                    // messages under the same iteration prefix, so
                                    // getIterationMessages returns both kinds.
                                    messagesIterationsRepository.put(
                                            iterationMessageKey(msg.getIterationId(), msg.getUuid()), msg
                                    );
                                } else if (type.equals(NodeProcessorMessageType.Node)) {
                                    messagesIterationsRepository.put(
                                            nodeMessageKey(msg.getIterationId(), msg.getProcessId(), msg.getUuid()), msg
                                    );
                                }
                                //Notify about a change in the message's iteration
                                IterationsChangePublisher.publishIteration(msg.getExecutionId(), msg.getIterationId());
                            }
                            MessagesChangePublisher.publishMessage(execution.getId(), msg);
                        } else {
                            this.logger.warn("Storage is closed, message {} will not be persisted to storage.", msg);
                        }
                    } catch (Throwable ex) {
                        this.logger.error("Failed while storing message {}", msg, ex);
                    }
                }, error -> this.logger.error("Failed while adding message", error));
    }

    private void appendToMessageQueue(@NotNull NodeProcessorMessage msg) {
        final Object[] executionKey = executionMessageKey(msg.getTimestamp(), msg.getUuid());

        this.messagesQueueRepository.put(executionKey, msg);

        // Unread counters are incremented for every stored message of these statuses.
        // deleteMessagesInQueue decrements them again, so both paths must cover the same set of
        // statuses.
        if (msg.getStatus().equals(NodeProcessorMessageStatus.ERROR)) {
            this.defaultKV.incrementAsync(StoredKeys.UNREAD_ERROR);
        } else if (msg.getStatus().equals(NodeProcessorMessageStatus.WARNING)) {
            this.defaultKV.incrementAsync(StoredKeys.UNREAD_WARNING);
        } else if (msg.getStatus().equals(NodeProcessorMessageStatus.INFO)) {
            this.defaultKV.incrementAsync(StoredKeys.UNREAD_INFO);
        }
    }

    /**
     * The key is timestamp first, then uuid, so the queue is ordered by time and two messages with
     * the same timestamp stay distinct.
     */
    private Object[] executionMessageKey(final long timestamp,
                                         final String messageId) {
        return new Object[]{timestamp, messageId};
    }

    /**
     * This is a timestamp-only prefix, used to seek to the first key at or after the given time.
     */
    private Object[] executionMessageFilter(final long timestamp) {
        return new Object[]{timestamp};
    }

    /**
     * The key is trigger node id, then timestamp, then uuid. A single trigger's messages are
     * contiguous and ordered by time.
     */
    private Object[] triggerMessageKey(final String triggerNodeId,
                                       final long timestamp,
                                       final String messageId) {
        return new Object[]{triggerNodeId, timestamp, messageId};
    }

    private Object[] triggerFilterFrom(final String triggerNodeId,
                                       final long timestamp) {
        return new Object[]{triggerNodeId, timestamp};
    }

    private Object[] triggerFilter(final String triggerNodeId) {
        return new Object[]{triggerNodeId};
    }

    private Object[] iterationMessageKey(final String iterationId,
                                         final String messageId) {
        return nodeMessageKey(iterationId, "GLB", messageId);
    }

    private Object[] iterationFilterMessageKey(final String iterationId) {
        return new Object[]{iterationId};
    }

    private Object[] nodeMessageKey(final String iterationId,
                                    final String processorId,
                                    final String messageId) {
        return new Object[]{iterationId, processorId, messageId};
    }

    private Object[] nodeFilterMessageKey(final String iterationId,
                                          final String processorId) {
        return new Object[]{iterationId, processorId};
    }

    /**
     * Rejects a message with a null type right away, on the caller's thread. Otherwise the null
     * would only surface later as an exception inside the async subscriber.
     */
    public void onNext(@NotNull NodeProcessorMessage msg) {
        Objects.requireNonNull(msg.getType(), "Type can't be null, for message " + msg + ".");
        if (this.execution.storageIfPresent().isOpen()) {
            publisher.onNext(msg);
        } else {
            this.logger.warn("Storage is closed, message {} will not be persisted to storage.", msg);
        }
    }

    /**
     * Returns up to lastCount of the newest warnings plus up to lastCount of the newest errors,
     * each capped by its unread count. For example, with 3 unread warnings, 10 unread errors and
     * lastCount 5, it collects 3 warnings and 5 errors, 8 messages in all. Other statuses are
     * skipped.
     */
    public Collection<NodeProcessorMessage> getLastMessages(@NotNull UnreadCounts unReads,
                                                            final int lastCount) {
        final long lastWarningCount = (unReads.unreadWarn.longValue() > lastCount) ? lastCount : unReads.unreadWarn.longValue();
        final long lastErrorCount = (unReads.unreadError.longValue() > lastCount) ? lastCount : unReads.unreadError.longValue();
        long foundWarnings = 0;
        long foundErrors = 0;
        List<NodeProcessorMessage> messages = new ArrayList<>();
        try {
            try (final ReadOptions iteratorOptions = this.messagesQueueRepository
                    .iteratorOptions(KVRepository.IteratorTypes.DESCENDING)) {
                try (final RocksIterator iterator = this.messagesQueueRepository.iterator(iteratorOptions)) {
                    iterator.seekToFirst();
                    // The loop stops as soon as both quotas are filled. If the unread counts are
                    // higher than what is actually stored, it scans until the iterator runs out.
                    while (iterator.isValid() && iterator.key() != null && messages.size() < lastWarningCount + lastErrorCount) {
                        NodeProcessorMessage msg = this.messagesQueueRepository.deserialize(iterator.value());
                        if (msg == null || msg.getStatus() == null) {
                            //Skip invalid messages
                        } else if (msg.getStatus().equals(NodeProcessorMessageStatus.WARNING) && foundWarnings < lastWarningCount) {
                            //Find the x lastCount warnings
                            messages.add(msg);
                            foundWarnings++;
                        } else if (msg.getStatus().equals(NodeProcessorMessageStatus.ERROR) && foundErrors < lastErrorCount) {
                            //Find the x lastCount errors
                            messages.add(msg);
                            foundErrors++;
                        }
                        iterator.next();
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return messages;
    }

    /**
     * Pages through the execution queue starting next to the given timestamp. A timestamp of 0 or
     * less means "start at the newest message and go OLDER", whatever dir was passed in.
     */
    public List<NodeProcessorMessage> getExecutionMessages(PaginationDirection dir,
                                                           final long timestamp,
                                                           final int limit) throws Exception {
        List<NodeProcessorMessage> messages = new ArrayList<>();

        try (final ReadOptions options = this.messagesQueueRepository
                .iteratorOptions(KVRepository.IteratorTypes.DESCENDING)) {
            try (final RocksIterator iterator = this.messagesQueueRepository.iterator(options)) {

                // Seek lands on the first key at or after the timestamp. The step that follows
                // moves off that position, so the message at that spot is not returned again.
                if (timestamp > 0) {
                    byte[] seekFrom = this.messagesQueueRepository.convert(executionMessageFilter(timestamp));
                    iterator.seek(seekFrom);
                    if (dir.equals(PaginationDirection.OLDER)) {
                        iterator.prev();
                    } else {
                        iterator.next();
                    }
                } else {
                    //No timestamp given, page from the end of the queue
                    dir = PaginationDirection.OLDER;
                    iterator.seekToLast();
                }

                while (iterator.isValid() && iterator.key() != null && messages.size() < limit) {
                    NodeProcessorMessage value = this.messagesQueueRepository.deserialize(iterator.value());
                    // A value that cannot be deserialized ends the page early instead of being
                    // skipped.
                    if (value == null) {
                        break;
                    }
                    messages.add(value);

                    if (dir.equals(PaginationDirection.OLDER)) {
                        iterator.prev();
                    } else {
                        iterator.next();
                    }
                }
            }
        }
        return messages;
    }

    public Collection<NodeProcessorMessage> getIterationMessages(String iterationId) {
        return messagesIterationsRepository.messagesPrefix(iterationFilterMessageKey(iterationId));
    }

    public Collection<NodeProcessorMessage> getNodeMessages(final String iterationId,
                                                            final String processorId) {
        return messagesIterationsRepository.messagesPrefix(nodeFilterMessageKey(iterationId, processorId));
    }



    /**
     * Pages through one trigger's messages. The returned TriggerMessages holds the requested
     * timestamp and the timestamp of the last message collected, or 0 if none was found.
     */
    public TriggerMessages getTriggerMessages(final String triggerNodeId,
                                              PaginationDirection dir,
                                              final long timestamp,
                                              final int limit) throws Exception {
        List<NodeProcessorMessage> messages = new ArrayList<>();
        long toTimestamp = 0; //Record the last record for the specific timestamp
        try (final ReadOptions options = this.messagesTriggersRepository
                .iteratorOptions(KVRepository.IteratorTypes.PREFIX)) {
            try (final RocksIterator iterator = this.messagesTriggersRepository.iterator(options)) {

                byte[] prefix = this.messagesTriggersRepository.convert(triggerFilter(triggerNodeId));

                if (timestamp > 0) {
                    byte[] seekFrom = this.messagesTriggersRepository.convert(triggerFilterFrom(triggerNodeId, timestamp));
                    iterator.seek(seekFrom);

                    if (dir.equals(PaginationDirection.OLDER)) {
                        iterator.prev();
                    } else {
                        iterator.next();
                    }
                } else {
                    //No timestamp given, page backwards from the current time
                    dir = PaginationDirection.OLDER;

                    // Without a timestamp, seekForPrev from "now" lands on this trigger's newest
                    // key at or before the current time.
                    byte[] seekFrom = this.messagesTriggersRepository.convert(triggerFilterFrom(triggerNodeId, Instant.now().toEpochMilli()));
                    iterator.seekForPrev(seekFrom);
                }

                // The prefix check stops the walk at the edge of this trigger's key range, in
                // either direction.
                while (iterator.isValid() && iterator.key() != null && KVRepository.startsWith(iterator.key(), prefix)
                        && messages.size() < limit) {
                    NodeProcessorMessage value = this.messagesTriggersRepository.deserialize(iterator.value());
                    if (value == null) {
                        break;
                    }

                    messages.add(value);
                    toTimestamp = value.getTimestamp();

                    if (dir.equals(PaginationDirection.OLDER)) {
                        iterator.prev();
                    } else {
                        iterator.next();
                    }
                }
            }
        }

        return new TriggerMessages(messages, timestamp, toTimestamp);
    }

    @SneakyThrows
    public void clearNodeMessages(final String iterationId,
                                  final String processorId) {
        // Removes the node's entries from the iteration store, then scans the whole execution
        // queue, because queue keys are by time and cannot be matched by prefix.
        this.messagesIterationsRepository.deleteByPrefix(nodeFilterMessageKey(iterationId, processorId));
        deleteMessagesInQueue(msg -> msg != null
                && Objects.equals(msg.getIterationId(), iterationId)
                && Objects.equals(msg.getProcessId(), processorId));
    }

    @SneakyThrows
    public long queueSize() {
        return this.messagesQueueRepository.size();
    }

    private long unreadError() {
        return this.defaultKV.getLong(StoredKeys.UNREAD_ERROR);
    }

    @SneakyThrows
    public void deleteIterationMessages(String iterationId) {
        this.messagesIterationsRepository.deleteByPrefix(iterationFilterMessageKey(iterationId));
        deleteMessagesInQueue(msg ->
                msg != null && Objects.equals(msg.getIterationId(), iterationId)
        );
    }

    @FunctionalInterface
    interface MessageCheck {
        boolean execute(NodeProcessorMessage msg);
    }

    /**
     * Does a full scan of the queue. It deletes matching messages and decrements the unread
     * counter for each deleted one. Messages with no iteration id are never matched. Entries whose
     * value fails to deserialize are always deleted.
     */
    private void deleteMessagesInQueue(final MessageCheck messageChecker) throws Exception {
        try (RocksIterator iterator = this.messagesQueueRepository.newIterator()) {
            iterator.seekToFirst();

            while (iterator.isValid() && iterator.key() != null) {
                byte[] key = iterator.key();
                NodeProcessorMessage msg = this.messagesQueueRepository.deserialize(iterator.value());
                if (msg != null) {
                    if (msg.getIterationId() != null) {
                        if (messageChecker.execute(msg)) {
                            this.messagesQueueRepository.delete(key);
                            if (msg.getStatus() != null) {
                                if (msg.getStatus().equals(NodeProcessorMessageStatus.ERROR)) {
                                    //Decrement by 1
                                    this.defaultKV.decrementAndGet(StoredKeys.UNREAD_ERROR);
                                } else if (msg.getStatus().equals(NodeProcessorMessageStatus.WARNING)) {
                                    //Decrement by 1
                                    this.defaultKV.decrementAndGet(StoredKeys.UNREAD_WARNING);
                                } else if (msg.getStatus().equals(NodeProcessorMessageStatus.INFO)) {
                                    //Decrement by 1
                                    this.defaultKV.decrementAndGet(StoredKeys.UNREAD_INFO);
                                }
                            }
                        }
                    }
                } else {
                    //Clean dead keys
                    this.logger.debug("Removing a key {}, the value is null", key);
                    this.messagesQueueRepository.delete(key);
                }
                iterator.next();
            }
        }
    }

    /**
     * Trims the queue so it keeps the newest max(maxMessagesSize, unread errors) entries. For
     * example, with a limit of 1000 and 1500 unread errors, 1500 are kept. Errors are logged and
     * not rethrown.
     */
    public void cleanUp() {
        //Keep at least as many messages as there are unread errors
        try {
            long messageMaxLimit = Long.max(this.maxMessagesSize, unreadError());
            if (queueSize() > messageMaxLimit) {
                try (RocksIterator iterator = this.messagesQueueRepository.newIterator()) {
                    //Find messageMaxLimit old element
                    iterator.seekToLast();
                    // Steps back messageMaxLimit entries from the newest. Everything from that
                    // position backwards is older than the kept window and gets deleted.
                    for (int i = 0; i < messageMaxLimit && iterator.isValid(); i++) {
                        iterator.prev();
                    }
                    //Delete messages older than i
                    while (iterator.isValid()) {
                        byte[] key = iterator.key();
                        this.messagesQueueRepository.delete(key);
                        iterator.prev();
                    }
                }
            }
        } catch (Exception ex) {
            this.logger.warn("Failed to clean old messages in queue: {}", ex.getMessage());
        }
    }

    public void close() {
        // The flag is set before the subject completes, so messages still queued on the io thread
        // are dropped with a warning instead of being written.
        this.closed = true;
        if (this.dispose != null && !this.dispose.isDisposed()) {
            publisher.onComplete();
            this.dispose.dispose();
        }
        this.logger.debug("Closed {} message queue storage.", execution.getId());
    }
}
