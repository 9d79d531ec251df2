/*
 * Streams node processor messages of one workflow execution to GraphQL subscribers. A static
 * multimap keyed by execution id holds every open publisher. The engine calls the static
 * publishMessage, which feeds the message into the subject of each matching publisher. Each
 * subject buffers for 800 ms and pushes the window as one list. On creation each publisher also
 * sends a snapshot read from execution storage, 50 ms later. onClose disposes both subscriptions
 * and drops the publisher from the multimap; until then it keeps receiving messages.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.draradex.core.helpers.AppConfig;
import com.draradex.noms.app.auth.AbstractGraphQLPublisher;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.graphql.models.execution.PaginationDirection;

import graphql.execution.ExecutionId;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesChangePublisher extends AbstractGraphQLPublisher<List<NodeProcessorMessage>> {

    private static final Logger log = LoggerFactory.getLogger(MessagesChangePublisher.class);
    /**
     * Shared by all instances, so several subscriptions to the same execution give several entries
     * under one key. Iterating a view of this synchronized multimap needs a manual lock on the
     * multimap itself.
     */
    private static final Multimap<String, MessagesChangePublisher> publishers = Multimaps.synchronizedMultimap(ArrayListMultimap.create());
    private final PublishSubject<NodeProcessorMessage> messagesPublisher;
    private final String executionId;
    private final Disposable disposeMessagesPublisher;
    private final Disposable disposeSendOnInit;
    private final WorkFlowFactory workFlowFactory;

    @NotNull
    public static MessagesChangePublisher create(WorkFlowFactory workFlowFactory, ExecutionId transactionId, WorkFlowExecution execution, int limit) {
        // The instance is put into the multimap only after its constructor returns, so messages
        // published before that point never reach it.
        MessagesChangePublisher publisher = new MessagesChangePublisher(workFlowFactory, transactionId, execution, limit);
        publishers.put(execution.getId(), publisher);
        log.trace("Added Publisher ExecutionId: {}, TransactionId: {}, Total: {}",
                execution.getId(),
                transactionId,
                publishers.size());
        return publisher;
    }

    private MessagesChangePublisher(WorkFlowFactory workFlowFactory, ExecutionId transactionId, @NotNull WorkFlowExecution execution, int limit) {
        super(transactionId, null, 0, 0, TimeUnit.MILLISECONDS);
        this.workFlowFactory = workFlowFactory;
        this.executionId = execution.getId();

        messagesPublisher = PublishSubject.create();
        // Each 800 ms window yields one list. A window with three messages gives a single push of
        // three, and empty windows are dropped, so an idle execution pushes nothing.
        disposeMessagesPublisher = messagesPublisher.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .buffer(800, TimeUnit.MILLISECONDS)
                .subscribe((List<NodeProcessorMessage> messages) -> {
                    if (!messages.isEmpty() && !AppConfig.shuttingDown) {
                        pushMessages(messages);
                    }
                }, error -> log.error("Error", error));
        disposeSendOnInit = addInitData(execution, limit);
    }

    public static void publishMessage(String executionId, @NotNull NodeProcessorMessage message) {
        // The lock is held across the loop because get returns a live view of the synchronized
        // multimap, so concurrent create or onClose calls cannot change it mid-iteration.
        synchronized (publishers) {
            if (publishers.containsKey(executionId) && !AppConfig.shuttingDown) {
                Collection<MessagesChangePublisher> executionPublishers = publishers.get(executionId);
                for (MessagesChangePublisher publisher : executionPublishers) {
                    publisher.publishMessage(message);
                }
            }
        }
    }

    private void pushMessages(@NotNull List<NodeProcessorMessage> messages) {
        pushUpdate(messages);
    }

    private void publishMessage(@NotNull NodeProcessorMessage message) {
        messagesPublisher.onNext(message);
    }

    @NotNull
    private Disposable addInitData(WorkFlowExecution execution, int limit) {
        // The snapshot runs on the single scheduler 50 ms later, so the constructor returns
        // without touching storage. The returned Disposable lets onClose cancel the snapshot if
        // the subscription closes first.
        return Completable.timer(50, TimeUnit.MILLISECONDS, Schedulers.single()).subscribe(() -> {
            if (!AppConfig.shuttingDown) {
                ExecutionStorage storage = this.workFlowFactory.getStorageLoader().get(execution);
                // Asks the message store for messages in the OLDER direction, with 0 and the
                // caller's limit as the other arguments.
                pushUpdate(
                        storage.getMessagesStore().getExecutionMessages(
                                PaginationDirection.OLDER, 0, limit
                        )
                );
            }
        });
    }

    @Override
    public List<NodeProcessorMessage> getUpdate() {
        return null;
    }

    public void onClose() {
        if (disposeMessagesPublisher != null && !disposeMessagesPublisher.isDisposed()) {
            disposeMessagesPublisher.dispose();
        }
        if (disposeSendOnInit != null && !disposeSendOnInit.isDisposed()) {
            disposeSendOnInit.dispose();
        }
        // Removes only this key-value pair, so other subscribers to the same execution stay
        // registered.
        publishers.remove(executionId, this);
        log.trace("Removed Publisher ExecutionId: {}, TransactionId: {}, Total: {}",
                executionId,
                transactionId,
                publishers.size());
    }

    @Override
    public int hashCode() {
        // Hashing is by transaction id, one per subscription request.
        return transactionId.hashCode();
    }
}
