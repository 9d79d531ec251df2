/*
 * Streams state value changes of one workflow execution to GraphQL subscribers. Publishers
 * register in a static multimap keyed by execution id. The static publishState copies the matching
 * publishers under the lock and feeds each one's serialized subject. The subject buffers for one
 * second and pushes each window as a collection. Each new publisher also sends every stored state
 * once, 50 ms after construction, and onClose disposes both subscriptions and unregisters the
 * instance.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.draradex.core.helpers.AppConfig;
import com.draradex.noms.app.auth.AbstractGraphQLPublisher;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;

import graphql.execution.ExecutionId;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatesChangePublisher extends AbstractGraphQLPublisher<Collection<StateValue>> {

    private static final Logger log = LoggerFactory.getLogger(StatesChangePublisher.class);
    private static final Multimap<String, StatesChangePublisher> publishers =
            Multimaps.synchronizedMultimap(ArrayListMultimap.<String, StatesChangePublisher>create());
    /**
     * Wrapped by toSerialized so onNext can be called from several engine threads at once without
     * breaking the subject's sequential contract.
     */
    private final Subject<StateValue> messagesPublisher;
    private final String executionId;
    private final Disposable disposeMessagesPublisher;
    private final Disposable disposeSendOnInit;
    private final WorkFlowFactory workFlowFactory;

    @NotNull
    public static StatesChangePublisher create(WorkFlowFactory workFlowFactory, ExecutionId transactionId, WorkFlowExecution execution) {
        StatesChangePublisher publisher = new StatesChangePublisher(workFlowFactory, transactionId, execution);
        publishers.put(execution.getId(), publisher);
        log.trace("Added Publisher ExecutionId: {}, TransactionId: {}, Total: {}",
                execution.getId(),
                transactionId,
                publishers.size());
        return publisher;
    }

    private StatesChangePublisher(WorkFlowFactory workFlowFactory, ExecutionId transactionId, @NotNull WorkFlowExecution execution) {
        super(transactionId, null, 0, 0, TimeUnit.MILLISECONDS);
        this.workFlowFactory = workFlowFactory;
        this.executionId = execution.getId();

        messagesPublisher = PublishSubject.<StateValue>create().toSerialized();
        disposeMessagesPublisher = messagesPublisher.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .buffer(1, TimeUnit.SECONDS)
                .subscribe((Collection<StateValue> states) -> {
                    if (!states.isEmpty() && !AppConfig.shuttingDown) {
                        pushUpdate(states);
                    }
                }, error -> log.error("Error", error));
        disposeSendOnInit = addInitData(execution);
    }

    public static void publishState(String executionId, @NotNull StateValue stateValue) {
        // This check runs without the lock; it only skips the copy when nobody is listening to
        // this execution.
        if (publishers.containsKey(executionId) && !AppConfig.shuttingDown) {
            Collection<StatesChangePublisher> executionPublishers;
            synchronized (publishers) {
                // Copying the live view under the lock lets delivery run unlocked, so slow onNext
                // calls do not hold up create or onClose on other threads.
                executionPublishers = new ArrayList<>(publishers.get(executionId));
            }
            for (StatesChangePublisher publisher : executionPublishers) {
                publisher.publishMessage(stateValue);
            }
        }
    }

    private void publishMessage(@NotNull StateValue stateValue) {
        messagesPublisher.onNext(stateValue);
    }

    @NotNull
    private Disposable addInitData(WorkFlowExecution execution) {
        return Completable.timer(50, TimeUnit.MILLISECONDS, Schedulers.single()).subscribe(() -> {
            if (!AppConfig.shuttingDown) {
                ExecutionStorage storage = this.workFlowFactory.getStorageLoader().get(execution);
                // Sends all states currently held in storage as the first update, not just the
                // changes.
                pushUpdate(
                        storage.getAllStates().values()
                );
            }
        });
    }

    @Override
    public List<StateValue> getUpdate() {
        return null;
    }

    public void onClose() {
        if (disposeMessagesPublisher != null && !disposeMessagesPublisher.isDisposed()) {
            disposeMessagesPublisher.dispose();
        }
        if (disposeSendOnInit != null && !disposeSendOnInit.isDisposed()) {
            disposeSendOnInit.dispose();
        }
        // Removes only this instance's entry; the key disappears once its last publisher is
        // removed.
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
