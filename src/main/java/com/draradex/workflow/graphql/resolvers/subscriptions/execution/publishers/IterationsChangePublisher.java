/*
 * Streams workflow execution iterations to a GraphQL subscriber. It sends the most recently
 * updated iterations first, then batches of iterations reported as changed. Live publishers sit in
 * a static multimap keyed by execution id, which the static publishIteration overloads read to
 * reach every subscriber of an execution. Iteration ids go through a serialized subject that is
 * buffered every 300 ms and deduplicated; each id is then loaded, initialised against the
 * execution's storage and pushed as one list. onClose disposes both the stream and the pending
 * initial load, then removes the registry entry.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.draradex.core.helpers.AppConfig;
import com.draradex.noms.app.auth.AbstractGraphQLPublisher;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;

import graphql.execution.ExecutionId;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.ToString;

import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
public class IterationsChangePublisher extends AbstractGraphQLPublisher<List<WorkFlowExecutionIteration>> {
    private static final Logger log = LoggerFactory.getLogger(IterationsChangePublisher.class);

    /**
     * Synchronized because create, onClose and the static publish methods can run on different
     * threads.
     */
    private static final Multimap<String, IterationsChangePublisher> publishers = Multimaps.synchronizedMultimap(ArrayListMultimap.create());

    private final WorkFlowFactory workFlowFactory;
    private final WorkFlowExecution execution;
    private final Subject<String> iterationsPublisher;
    private final Disposable disposeIterationsPublisher;
    /**
     * Handle for the one-off initial load, kept so onClose can cancel it if it has not run yet.
     */
    private final Disposable disposeSendOnInit;

    @NotNull
    public static IterationsChangePublisher create(WorkFlowFactory workFlowFactory, ExecutionId transactionId, WorkFlowExecution execution, int limit) {
        IterationsChangePublisher publisher = new IterationsChangePublisher(workFlowFactory, transactionId, execution, limit);
        publishers.put(execution.getId(), publisher);
        log.trace("Added IterationsChangePublisher ExecutionId: {}, TransactionId: {}, Total: {}", execution.getId(), transactionId, publishers.size());
        return publisher;
    }

    private IterationsChangePublisher(WorkFlowFactory workFlowFactory, ExecutionId transactionId, @NotNull WorkFlowExecution execution, int limit) {
        super(transactionId, null,  0, 0, TimeUnit.MILLISECONDS);
        this.workFlowFactory = workFlowFactory;
        this.execution = execution;
        // toSerialized lets several threads call onNext at once without breaking the subject's
        // ordering rules.
        iterationsPublisher = PublishSubject.<String>create().toSerialized();
        disposeIterationsPublisher = iterationsPublisher
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .buffer(300, TimeUnit.MILLISECONDS)
                .map(iterationsIds -> new ArrayList<>(new HashSet<>(iterationsIds)))
                .subscribe( iterationsIds -> {
                    // Skips the empty buffers emitted by quiet windows.
                    if (!iterationsIds.isEmpty() && !AppConfig.shuttingDown) {
                        pushList(iterationsIds);
                    }
                }, error -> log.error("Error", error));

        disposeSendOnInit = addInitData(limit);
    }

    private void initIteration(ExecutionStorage storage, @NotNull WorkFlowExecutionIteration iteration) {
        iteration.initIteration(storage);
    }

    private void publishIteration(@NotNull String iterationId) {
        iterationsPublisher.onNext(iterationId);
    }

    /**
     * True while at least one publisher is registered for the execution, letting callers skip work
     * nobody would receive.
     */
    public static boolean hasSubscribers(String executionId) {
        return publishers.containsKey(executionId);
    }

    public static void publishIteration(String executionId, @NotNull String iterationId) {
        if (publishers.containsKey(executionId) && !AppConfig.shuttingDown) {
            Collection<IterationsChangePublisher> executionPublishers;
            synchronized (publishers) {
                // Copies the list under the lock, then emits outside it, so subject calls never
                // run while the map is locked.
                executionPublishers = new ArrayList<>(publishers.get(executionId));
            }
            for (IterationsChangePublisher publisher: executionPublishers) {
                publisher.publishIteration(iterationId);
            }
        }
    }

    /**
     * Pushes the given iteration object at once, skipping the buffer, the reload by id and
     * initIteration.
     */
    public static void publishIteration(String executionId, @NotNull WorkFlowExecutionIteration iteration) {
        if (publishers.containsKey(executionId) && !AppConfig.shuttingDown) {
            Collection<IterationsChangePublisher> executionPublishers;
            synchronized (publishers) {
                executionPublishers = new ArrayList<>(publishers.get(executionId));
            }
            for (IterationsChangePublisher publisher: executionPublishers) {
                publisher.pushUpdate(List.of(iteration));
            }
        }
    }

    /**
     * Uses one storage instance for the whole batch; an id that fails to load is logged and left
     * out, and the rest still go out.
     */
    private void pushList(@NotNull List<String> iterationsIds) {
        ExecutionStorage storage = workFlowFactory.getStorageLoader().get(execution);
        List<WorkFlowExecutionIteration> iterations = new ArrayList<>();

        for (String iterationsId : iterationsIds) {
            try {
                WorkFlowExecutionIteration iteration = WorkFlowExecutionIteration.getById(iterationsId, true);
                // Ids that resolve to null are dropped without a log entry.
                if (iteration != null) {
                    initIteration(storage, iteration);
                    iterations.add(iteration);
                }
            } catch (Exception e) {
                log.error("Failed while pushing iteration {}", iterationsId, e);
            }
        }

        if (!iterations.isEmpty()) {
            pushUpdate(iterations);
        }
    }


    @NotNull
    private Disposable addInitData(int limit) {
        // Runs once, 50 ms after construction on the single scheduler, rather than inside the
        // constructor.
        return Completable.timer(50, TimeUnit.MILLISECONDS, Schedulers.single()).subscribe( () -> {
            if (!AppConfig.shuttingDown) {
                ExecutionStorage storage = workFlowFactory.getStorageLoader().get(execution);
                List<WorkFlowExecutionIteration> lastUpdatedIterations = WorkFlowExecutionIteration.getLastUpdated(execution, limit, null, false);

                for (WorkFlowExecutionIteration lastUpdatedIteration : lastUpdatedIterations) {
                    initIteration(storage, lastUpdatedIteration);
                }
                // Sorted by the iterations' natural ordering before the first push.
                Collections.sort(lastUpdatedIterations);
                pushUpdate(lastUpdatedIterations);
            }
        });
    }

    @Override
    public List<WorkFlowExecutionIteration> getUpdate() {
        return null;
    }

    public void onClose() {
        if (disposeIterationsPublisher != null && !disposeIterationsPublisher.isDisposed())
            disposeIterationsPublisher.dispose();
        if (disposeSendOnInit != null && !disposeSendOnInit.isDisposed())
            disposeSendOnInit.dispose();

        // Removes only this instance, so other subscribers to the same execution keep receiving
        // updates.
        publishers.remove(execution.getId(), this);
        log.trace("Removed IterationsChangePublisher ExecutionId: {}, TransactionId: {}, Total: {}",
                execution.getId(), transactionId, publishers.size());
    }

    @Override
    public int hashCode() {
        return transactionId.hashCode();
    }
}
