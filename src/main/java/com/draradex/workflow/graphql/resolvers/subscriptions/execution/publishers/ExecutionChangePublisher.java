/*
 * Streams fresh copies of one workflow execution to a GraphQL subscriber whenever other code
 * signals that the execution changed. Every live publisher is kept in a static multimap keyed by
 * execution id. The static publish methods look up that key and feed the id into each matching
 * publisher's subject. Each subject keeps only the last signal in every 450 ms window, then
 * reloads the execution on an IO thread, initialises its manager and messages, and pushes it.
 * onClose must run to dispose the stream and drop the registry entry.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.draradex.core.helpers.AppConfig;
import com.draradex.noms.app.auth.AbstractGraphQLPublisher;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.graphql.resolvers.subscriptions.manager.ManagerPublisher;

import graphql.execution.ExecutionId;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionChangePublisher extends AbstractGraphQLPublisher<WorkFlowExecution> {
    private static final Logger log = LoggerFactory.getLogger(ExecutionChangePublisher.class);

    /**
     * The multimap is synchronized because create, onClose and the publish methods all touch it
     * from different threads; iteration holds its lock.
     */
    private static final Multimap<String, ExecutionChangePublisher> publishers = Multimaps.synchronizedMultimap(ArrayListMultimap.create());

    private final WorkFlowFactory workFlowFactory;

    private final String executionId;
    /**
     * Carries execution ids rather than objects, so each emission reloads current data from
     * storage.
     */
    private final PublishSubject<String> executionPublisher;
    private final Disposable disposeExecutionPublisher;

    @NotNull
    public static ExecutionChangePublisher create(WorkFlowFactory workFlowFactory, ExecutionId transactionId, WorkFlowExecution execution) {
        // The constructor has already queued the first reload before the publisher is put in the
        // registry.
        ExecutionChangePublisher publisher = new ExecutionChangePublisher(workFlowFactory, transactionId, execution);
        publishers.put(execution.getId(), publisher);
        log.trace("Added Publisher ExecutionId: {}, TransactionId: {}, Total: {}", execution.getId(), transactionId, publishers.size());
        return publisher;
    }

    private ExecutionChangePublisher(WorkFlowFactory workFlowFactory, ExecutionId transactionId, @NotNull WorkFlowExecution execution) {
        super(transactionId, null,  0, 0, TimeUnit.MILLISECONDS);
        this.workFlowFactory = workFlowFactory;
        this.executionId = execution.getId();

        executionPublisher = PublishSubject.create();
        // throttleLast emits only the newest id seen in each 450 ms window, so ten signals within
        // one window cause a single reload.
        disposeExecutionPublisher = executionPublisher
            .observeOn(Schedulers.io())
            .throttleLast(450, TimeUnit.MILLISECONDS)
            .subscribe( executionId -> {
                if (!AppConfig.shuttingDown) {
                    // The lambda's executionId is the emitted value, not the field; a null lookup
                    // result is skipped without a push.
                    WorkFlowExecution updatedExecution = WorkFlowExecution.getById(executionId);
                    if (updatedExecution != null) {
                        updatedExecution.initManagerAndMessages(workFlowFactory);
                        pushUpdate(updatedExecution);
                    }
                }
            }, error -> log.error("Error", error));

        // Queues the execution once so the subscriber gets its current state without waiting for a
        // change signal.
        addExecutionToQueue(executionId);
    }

    public static void publishExecution(@NotNull WorkFlowExecution execution) {
        // Always queues the owning workflow for the manager publisher, even when nobody listens on
        // this execution.
        ManagerPublisher.addWorkFlowToQueue(execution.getWorkFlow().getId());
        // check if any listeners exists on Execution
        if (publishers.containsKey(execution.getId()) &&
            !AppConfig.shuttingDown) {
            try {
                synchronized (publishers) {
                    Collection<ExecutionChangePublisher> executionPublishers = publishers.get(execution.getId());
                    for (ExecutionChangePublisher publisher: executionPublishers) {
                        publisher.addExecutionToQueue(execution.getId());
                    }
                }
            } catch (Exception e) {
                log.error("Failed while pushing execution {}", execution.getId(), e);
            }
        }
    }


    /**
     * Same as publishExecution but works from an id alone and does not queue the workflow for the
     * manager publisher.
     */
    public static void publishExecutionId(@NotNull String executionId) {
        // check if any listeners exists on Execution
        if (publishers.containsKey(executionId) &&
                !AppConfig.shuttingDown) {
            try {
                synchronized (publishers) {
                    Collection<ExecutionChangePublisher> executionPublishers = publishers.get(executionId);
                    for (ExecutionChangePublisher publisher: executionPublishers) {
                        publisher.addExecutionToQueue(executionId);
                    }
                }
            } catch (Exception e) {
                log.error("Failed while pushing execution {}", executionId, e);
            }
        }
    }

    private void addExecutionToQueue(String executionId) {
        executionPublisher.onNext(executionId);
    }

    @Override
    public WorkFlowExecution getUpdate() {
        return null;
    }

    public void onClose() {
        if (disposeExecutionPublisher != null && !disposeExecutionPublisher.isDisposed())
            disposeExecutionPublisher.dispose();

        // Removes only this instance's entry, so other subscribers to the same execution stay
        // registered.
        publishers.remove(executionId, this);
        log.trace("Removed Publisher ExecutionId: {}, TransactionId: {}, Total: {}",
                executionId, transactionId, publishers.size());
    }

    @Override
    public int hashCode() {
        return transactionId.hashCode();
    }
}
