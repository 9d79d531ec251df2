/*
 * Batches workflow ids reported by the engine and sends the resulting workflow data to every open
 * manager subscription. One shared serialized subject collects the ids. A buffered pipeline on it
 * starts when the first subscriber is created and is disposed when the last one is removed, both
 * under the class lock. Each 450 ms window is deduplicated, each workflow in it is loaded once,
 * and the same list goes to all subscribers.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.manager;

import com.draradex.core.helpers.AppConfig;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerFilter;

import graphql.execution.ExecutionId;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import models.users.User;
import models.workflow.builder.WorkFlowParent;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerPublisher {

    private static final Logger log = LoggerFactory.getLogger(ManagerPublisher.class);

    /**
     * Keyed by the GraphQL execution id of each subscription, so a second create with the same id
     * replaces the earlier subscriber.
     */
    private static final ConcurrentHashMap<ExecutionId, ManagerPublisherSubscriber> subscribers = new ConcurrentHashMap<>();
    private static final Subject<Long> publishSubject = PublishSubject.<Long>create().toSerialized();
    /**
     * Non-null only while the pipeline runs; it is read and written under the class lock in create
     * and removeSubscriber.
     */
    private static Disposable disposePublisher = null;

    @NotNull
    public static ManagerPublisherSubscriber create(WorkFlowFactory workFlowFactory, User user, ExecutionId transactionId, WorkFlowManagerFilter filter) {
        ManagerPublisherSubscriber publisher = new ManagerPublisherSubscriber(workFlowFactory, user, transactionId, filter);
        synchronized (ManagerPublisher.class) {
            subscribers.put(transactionId, publisher);

            // The subscriber is registered before the pipeline starts, so the first window already
            // has a receiver.
            if (disposePublisher == null) {
                initMainPublisher();
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Added Publisher ExecutionId: {}, User: {}, Total: {}",
                    transactionId,
                    user.getUsername(),
                    subscribers.size()
            );
        }

        return publisher;
    }

    public static void removeSubscriber(ExecutionId transactionId) {
        synchronized (ManagerPublisher.class) {
            subscribers.remove(transactionId);
            // Stops the pipeline when the map empties. Because the field is reset to null, a later
            // create starts a fresh pipeline.
            if (subscribers.isEmpty() && disposePublisher != null && !disposePublisher.isDisposed()) {
                disposePublisher.dispose();
                disposePublisher = null;
                log.trace("Stopped Manager publisher.");
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Removed Publisher ExecutionId: {}, Total: {}", transactionId, subscribers.size());
        }
    }

    private static void initMainPublisher() {
        disposePublisher = publishSubject
                .observeOn(Schedulers.io())
                .buffer(450, TimeUnit.MILLISECONDS)
                .map(workFlowsIds -> new ArrayList<>(new HashSet<>(workFlowsIds)))
                .subscribe((ArrayList<Long> workFlowsIds) -> {
                    if (!AppConfig.shuttingDown && !workFlowsIds.isEmpty()) {
                        List<WorkFlowParent> workFlows = new ArrayList<>();
                        for (long workFlowsId : workFlowsIds) {
                            // Workflows are loaded once per window, not once per subscriber; each
                            // subscriber then applies its own permission checks in pushWorkflows.
                            workFlows.add(WorkFlowParent.getById(workFlowsId));
                        }
                        for (ManagerPublisherSubscriber subscriber : subscribers.values()) {
                            subscriber.pushWorkflows(workFlows);
                        }
                    }
                }, error -> log.error("Error", error));
        log.trace("Started Manager publisher ...");
    }

    private static void addToQueue(long workFlowId) {
        publishSubject.onNext(workFlowId);
    }

    public static void addWorkFlowToQueue(Long workFlowId) {
        // Ids reported while there are no subscribers are dropped, not kept for later subscribers.
        if (!subscribers.isEmpty() && !AppConfig.shuttingDown) {
            addToQueue(workFlowId);
        }
    }

}
