/*
 * Admits workflow iterations into a bounded Akka stream queue and runs them with limited
 * parallelism, tracking each one through pending, queued and active states. startAsync checks the
 * manager state and duplicates, then offerIteration pushes an input onto the queue with blocking
 * retries. The stream hands each element to onEmit, which marks it queued, and then to
 * processIteration, which builds, initialises and runs the iteration's WorkFlowIterationThread on
 * the iterations executor. Synchronized helpers keep the id sets here in step with the buffered,
 * queued and active counters in the manager's stats storage. stopIterationAsync aborts one
 * iteration, and shutdown completes the queue and waits for active iterations up to a timeout.
 */
package com.draradex.workflow.engine.core.manager;

import akka.stream.Materializer;
import akka.stream.QueueOfferResult;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;
import akka.stream.javadsl.SourceQueueWithComplete;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.exceptions.IterationStartFailException;
import com.draradex.workflow.engine.core.exceptions.WorkflowStoppingException;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import lombok.Builder;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import models.workflow.builder.ExecutionOverflowStrategy;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance owns one materialized stream; the constructor starts it, so the pool accepts work
 * as soon as it exists.
 */
public final class IterationsThreadPool {
    private static final Logger log = LoggerFactory.getLogger(IterationsThreadPool.class);

    private final WorkFlowFactory workFlowFactory;
    private final WorkFlowExecutionManager manager;

    /**
     * Ids that passed onEmit and have not left processIteration; mirrored by the queued counter.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();

    /**
     * Iterations currently running, keyed by id; filled after init and emptied by removeActive or
     * shutdown.
     */
    private final ConcurrentHashMap<String, WorkFlowIterationThread> active = new ConcurrentHashMap<>();

    /**
     * Ids with a stop in progress, used by stopIterationAsync to reject a second stop.
     */
    private final Set<String> stopping = ConcurrentHashMap.newKeySet();

    /**
     * Ids accepted by startAsync that have not yet finished processIteration. startAsync uses it to
     * reject a second start of the same iteration while the first is still buffered or queued.
     */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    /**
     * These settings are read once in the constructor, so the queue keeps the sizes it was built
     * with.
     */
    private final int backPressureBuffer;
    private final ExecutionOverflowStrategy overFlowStrategy;
    private final int retryQueueCount;
    private final long retryQueueDelayMillis;
    /**
     * Materialized entry of the stream; offerIteration feeds it and shutdown completes it.
     */
    private final SourceQueueWithComplete<IterationBackPressureInput> source;

    public IterationsThreadPool(
            WorkFlowFactory workFlowFactory,
            @NotNull WorkFlowExecutionManager manager
    ) {
        this.workFlowFactory = workFlowFactory;
        this.manager = manager;

        this.backPressureBuffer = manager.getWorkFlowConfigs().getBackPressureBuffer().get();
        this.overFlowStrategy = manager.getWorkFlowConfigs().getExecutionOverflowStrategy();
        this.retryQueueCount = manager.getWorkFlowConfigs().getRetryQueueCount().get();
        this.retryQueueDelayMillis = manager.getWorkFlowConfigs().getRetryQueueDelay().get().toMillis();

        int maxConcurrentExecutionOffer = manager.getWorkFlowConfigs().getMaxConcurrentExecutionOffer().get();
        int parallelProcessing = manager.getWorkFlowConfigs().getParallelProcessing().get();

        final Materializer materializer = Materializer.createMaterializer(getManager().getActorSystem());

        // Each mapAsync stage keeps up to parallelProcessing futures in flight and emits in order,
        // so at most parallelProcessing iterations are inside processIteration at once;
        // Sink.ignore drops results because both stages work through side effects.
        source = Source
                .<IterationBackPressureInput>queue(
                        backPressureBuffer,
                        overFlowStrategy.getAkkaValue(),
                        maxConcurrentExecutionOffer
                )
                .mapAsync(parallelProcessing, this::onEmit)
                .mapAsync(parallelProcessing, this::processIteration)
                .to(Sink.ignore())
                .run(materializer);

        logger().info("Starting iteration processing pool, buffer size: {}, Backpressure strategy: {}",
                backPressureBuffer, overFlowStrategy);

    }

    /**
     * Blocks the caller until the queue answers. Any failure, including the size check below, is
     * retried after retryQueueDelayMillis until retryCount reaches retryQueueCount, then wrapped
     * in IterationStartFailException.
     */
    private void offerIteration(IterationBackPressureInput input) throws IterationStartFailException {
        try {
            // This reads the buffered counter, not the queue; throwing inside the try sends a full
            // buffer through the same retry path as a rejected offer.
            if (
                    getBufferSize() > backPressureBuffer
            ) {
                //Buffer is full 
                //drop iteration
                throw new IterationStartFailException(
                        "Buffer is full max " + backPressureBuffer +
                                ", Currently: " + getBufferSize() +
                                ", it's recommended to increase it in configuration."
                );
            }

            CompletionStage<QueueOfferResult> offerResult = source.offer(input);
            // The queue's answer is awaited on the caller's thread, so a rejected offer reaches
            // the catch below and is retried.
            QueueOfferResult result = offerResult.toCompletableFuture().get();
            // Any answer other than enqueued, or null, becomes an exception so it is retried like
            // other errors.
            if (result != null && result.isEnqueued()) {
                if (logger().isDebugEnabled())
                    logger().debug("Iteration enqueued: {}", input.iterationIndex);
                // Counted only after a confirmed enqueue; processIteration decrements it when the
                // element reaches that stage.
                getManager().statsStorage().getBuffered().getAndIncrement();
            } else {
                throw new RuntimeException("Failed to enqueue, result: " + result);
            }
        } catch (Exception e) {
            // With retryQueueCount 3 the attempts run with retryCount 0, 1, 2 and 3: four offers
            // and three sleeps before this throws.
            if (input.retryCount >= retryQueueCount) {
                throw new IterationStartFailException(
                        "Failed to enqueue iteration retry #" + input.retryCount +
                                ", to bypass this error increase the buffer size and the parallel processing in configuration",
                        e
                );
            } else {
                logger().warn("Iteration enqueue: {}, retry #{}, error: '{}', waiting: {} millis",
                        input.iterationIndex, input.retryCount,
                        e.getMessage(),
                        retryQueueDelayMillis
                );

                try {
                    // The sleep happens on the caller's thread, so startAsync itself is delayed by
                    // every retry.
                    Thread.sleep(retryQueueDelayMillis);
                } catch (Exception ignored) {
                }

                // The same input is updated and offered again by recursion; an exception from the
                // nested call leaves this catch block uncaught.
                input.setRetryCount(input.retryCount + 1);
                offerIteration(input);
            }
        }
    }

    /**
     * Entry point for starting an iteration. The manager must be started and neither stopping nor
     * stopped, and the iteration must not already be active or waiting to run. Any failure after these checks is
     * reported to the message store, counted as failed and rethrown.
     */
    public void startAsync(
            @NotNull WorkFlowExecutionIteration iteration,
            IterationStartInput startInput,
            boolean reStart
    ) throws IterationStartFailException, WorkflowStoppingException {
        // Only the pending reservation further down leaves state to undo, so the earlier checks
        // can simply throw.
        if (isActive(iteration.getId())) {
            logger().warn("Iteration " + iteration.getId() + " already running.");
            throw new IterationStartFailException("Iteration " + iteration.getId() + " already running!");
        }

        if (getManager().isStopping()) {
            logger().warn("Iteration " + iteration.getId() + " can't be run manager is stopping ...");
            throw new WorkflowStoppingException("Iteration " + iteration.getId() + " can't be run manager is stopping ...", getManager().isForceStopping());
        }

        if (getManager().isStopped()) {
            logger().warn("Iteration " + iteration.getId() + " can't be run manager is stopped ...");
            throw new WorkflowStoppingException("Iteration " + iteration.getId() + " can't be run, manager is stopped ...", getManager().isForceStopping());
        }
        if (!getManager().isStarted()) {
            logger().warn("Iteration " + iteration.getId() + " manager is not started ...");
            throw new WorkflowStoppingException("Iteration " + iteration.getId() + " manager is not started or is currently starting ...", getManager().isForceStopping());
        }
        // Add is atomic on the concurrent key set, so of two concurrent starts for one id only one
        // passes.
        if (!pending.add(iteration.getId())) {
            logger().warn("Iteration " + iteration.getId() + " already queued.");
            throw new IterationStartFailException("Iteration " + iteration.getId() + " already queued!");
        }

        try {
            // Only FAIL and DROP_LATEST reject here, after marking the iteration dropped; other
            // strategies go on to offerIteration, where its own check and the Akka queue strategy
            // apply.
            if (
                    getBufferSize() > backPressureBuffer
            ) {
                //Buffer is full 
                if (overFlowStrategy.equals(ExecutionOverflowStrategy.FAIL)) {
                    //not allow add this iteration
                    iteration.setAsDropped("Buffer is full, failing the iteration");
                    throw new IterationStartFailException("The buffer is full failing this iteration!");
                } else if (overFlowStrategy.equals(ExecutionOverflowStrategy.DROP_LATEST)) {
                    //drop the latest submitted iteration
                    iteration.setAsDropped("Buffer is full, dropping the latest submitted iteration");
                    throw new IterationStartFailException("The buffer is full dropping the latest submitted iteration!");
                }
            }

            // The status is a snapshot taken now; onEmit uses it, not the live status. A missing
            // required field makes build throw, which the catch below reports.
            final IterationBackPressureInput iterationInput = IterationBackPressureInput
                    .builder()
                    .iterationId(iteration.getId())
                    .iterationIndex(iteration.getIteration())
                    .iterationStatus(iteration.getStatus())
                    .startInput(startInput)
                    .reStart(reStart)
                    .build();

            if (logger().isDebugEnabled())
                logger().debug("Starting iteration {}:{} async start ...", iteration.getId(), iteration.getIteration());

            // Run-all inputs are stored by iteration index and removed by processIteration only
            // after the run returns normally.
            if (startInput.isRunAll()) {
                manager.storage()
                        .getIterationStartInputStorage()
                        .add(iteration.getIteration(), startInput);
            }

            //process to buffer
            offerIteration(iterationInput);

            if (logger().isDebugEnabled())
                logger().debug("##### Iteration {}, Index: {}, Buffered: {}, Queued: {}, Active: {} sent to the worker.",
                        iteration.getId(), iteration.getIteration(), getBufferSize(), getQueueSize(), getActiveSize());

        } catch (Exception e) {
            // Failures, including offerIteration giving up after its retries, are published and
            // counted as failed before the exception propagates.
            getManager().messagesStore()
                    .onNext(NodeProcessorMessage.buildIterationError(
                            iteration.getId(),
                            "Start Iteration Process",
                            e.getMessage(),
                            e
                    ));
            getManager().statsStorage().getFailed().incrementAndGet();
            // Releases the reservation so a later start of the same id is accepted.
            pending.remove(iteration.getId());
            throw e;
        }

    }

    /**
     * First stream stage. The task returns the input in every case: a stop is only logged, and
     * other errors are stored on the input for processIteration, so one bad element does not fail
     * the stream.
     */
    @NotNull
    private CompletionStage<IterationBackPressureInput> onEmit(
            @NotNull IterationBackPressureInput input
    ) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (getManager().isStopping()) {
                    throw new WorkflowStoppingException("Iteration " + input.iterationId + " can't be run manager is stopping ...", getManager().isForceStopping());
                }

                if (getManager().isStopped()) {
                    throw new WorkflowStoppingException("Iteration " + input.iterationId + " can't be run, manager is stopped ...", getManager().isForceStopping());
                }

                // Inputs built with QUEUED status skip this; others are loaded and set to QUEUED
                // once the active counter reaches parallelProcessing, e.g. 4 active with
                // parallelProcessing 4.
                if (
                        !input.iterationStatus.equals(
                                WorkFlowExecutionIterationStatus.QUEUED)
                ) {
                    long active = getActiveSize();
                    if (active >= getManager()
                            .getWorkFlowConfigs()
                            .getParallelProcessing()
                            .get()
                    ) {
                        final WorkFlowExecutionIteration iteration = WorkFlowExecutionIteration.getById(input.iterationId, false);

                        logger().info("The Execution pool is full (Active {}) adding {} to the queue ...", active, iteration.getIteration());
                        iteration.setAsQueued();
                    }
                }


                getManager().storage().getConfigurationStorage().incUnSeenIterations();

                // Clears any stop mark left from an earlier run of this id before recording it as
                // queued.
                removeStopping(input.iterationId);
                addQueue(input.iterationId);

                if (logger().isDebugEnabled())
                    logger().debug("##### Queued {}:{}, Buffered: {}, Queued: {}, Active: {}",
                            input.iterationId, input.iterationIndex, getBufferSize(), getQueueSize(), active);
            } catch (WorkflowStoppingException e) {
                //the iteration was canceled in queue state 
                logger().warn("Iteration {} was cancelled while it was Queued, Force: {}", input.iterationId, e.isForceStop());
            } catch (Throwable e) {
                // Errors raised while the manager is stopping or stopped are neither reported nor
                // stored, so processIteration sees such an input as error-free.
                if (!getManager().isStopping() && !getManager().isStopped()) {
                    getManager().messagesStore()
                            .onNext(
                                    NodeProcessorMessage.buildIterationError(
                                            input.iterationId,
                                            "Start Iteration Process",
                                            "Failure while onEmit input " + input.startInput,
                                            e
                                    )
                            );
                    // processIteration reads this to mark the iteration dropped instead of running
                    // it.
                    input.setError(e);
                }
            }

            return input;
        }, getWorkFlowFactory().getIterationsExecutorService());
    }

    /**
     * Second stream stage; each future holds one executor thread for the iteration's whole run.
     * The outer finally clears the queued entry and pending reservation on every path, including
     * stops, errors and aborted iterations.
     */
    @NotNull
    @Contract("_ -> new")
    private CompletionStage<IterationBackPressureInput> processIteration(
            @NotNull IterationBackPressureInput input
    ) {

        return CompletableFuture.supplyAsync(() -> {
            try {
                // Decremented before any check, so every element reaching this stage leaves the
                // buffered count, even ones then skipped.
                getManager().statsStorage().getBuffered().decrementAndGet();

                // Rechecked because the manager can begin stopping while the input waits between
                // stages; the exception is only logged below.
                if (getManager().isStopping()) {
                    throw new WorkflowStoppingException("Iteration " + input.iterationId + " can't be run manager is stopping ...", getManager().isForceStopping());
                }

                if (getManager().isStopped()) {
                    throw new WorkflowStoppingException("Iteration " + input.iterationId + " can't be run, manager is stopped ...", getManager().isForceStopping());
                }


                final WorkFlowExecutionIteration iteration = WorkFlowExecutionIteration.getById(input.iterationId, false);

                // An error from onEmit marks the iteration dropped and is rethrown into the
                // generic catch, which logs it.
                if (input.hasError()) {
                    iteration.setAsDropped(input.error.getMessage());
                    throw input.error;
                } else if (
                        !iteration.getStatus().equals(
                                WorkFlowExecutionIterationStatus.ABORTED)
                ) {

                    // Only non-ABORTED iterations get here; one force-aborted by
                    // stopIterationAsync while QUEUED is skipped.
                    final WorkFlowIterationThread newIterationThread = new WorkFlowIterationThread(
                            this,
                            iteration,
                            input.startInput,
                            input.reStart
                    );

                    try {
                        // init runs before addActive, so an iteration failing init is not listed
                        // as active and the finally's removeActive does nothing.
                        newIterationThread.init();
                        logger().debug("Processing iteration {} ...", iteration.getId());
                        addActive(newIterationThread);

                        // Called directly on the executor thread, so this future completes only
                        // after the iteration returns or throws.
                        newIterationThread.run();

                        manager
                                .storage()
                                .getIterationStartInputStorage()
                                .remove(input.iterationIndex);

                        if (logger().isDebugEnabled())
                            logger().debug("##### Processing iteration {}, Index: {}, Buffered: {}, Queued: {}, Active: {} Finished in {}",
                                    iteration.getId(), iteration.getIteration(), getBufferSize(), getQueueSize(), getActiveSize(),
                                    TextHelper.endTime(input.startTime)
                            );
                    } catch (Throwable e) {
                        // Lets the iteration thread react to the failure before the exception
                        // reaches the outer catch.
                        newIterationThread.onFailureCheck();
                        throw e;
                    } finally {
                        // Guarded by isActive, so when stopIterationAsync already removed the
                        // entry the active counter is not decremented twice.
                        removeActive(iteration.getId());
                    }
                } else {
                    logger().warn("Iteration {} was cancelled while it was Queued.", input.iterationId);
                }

            } catch (WorkflowStoppingException e) {
                logger().warn("Iteration {} was cancelled while it was sent to processing, Force stopping: {}", input.iterationId, e.isForceStop());
            } catch (Throwable e) {
                logger().error("Failed while startIterationProcess on input {}", input, e);
            } finally {
                //remove from queue 
                removeQueue(input.iterationId);
                pending.remove(input.iterationId);
            }

            return input;
        }, getWorkFlowFactory().getIterationsExecutorService());
    }

    /**
     * Runs on the iterations executor, so failures complete the returned future exceptionally. An
     * inactive id is aborted only when forced and still QUEUED; a non-forced stop of an inactive
     * id does nothing.
     */
    public CompletableFuture<Void> stopIterationAsync(String iterationId, boolean force) {
        return CompletableFuture.runAsync(() -> {
            if (!isActive(iterationId)) {
                //iteration not active, abort it only if it is still queued

                if (force) {
                    WorkFlowExecutionIteration iteration = WorkFlowExecutionIteration.getById(iterationId, false);
                    if (iteration.getStatus().equals(WorkFlowExecutionIterationStatus.QUEUED)) {
                        // ABORTED status makes processIteration skip the iteration when it
                        // arrives.
                        iteration.setAsAborted("The iteration was cancelled.");
                        return;
                    } else {
                        throw new RuntimeException("Iteration " + iterationId + " is not running!");
                    }
                } else {
                    return;
                }
            } else if (isStopping(iterationId)) {
                throw new RuntimeException("Iteration " + iterationId + " is currently stopping!");
            }

            try {
                // Marked before abort so a later stop call for this id is rejected while this one
                // runs.
                setStopping(iterationId);
                logger().info("Stopping iteration: {}", iterationId);
                WorkFlowIterationThread iterationThread = getActive(iterationId);
                if (iterationThread != null) {
                    // getActive returns null if the iteration finished after the isActive check.
                    iterationThread.abort(force);
                }

                // Removes the entry without waiting for processIteration's finally, which then
                // finds it gone; this also clears the stop mark set above.
                removeActive(iterationId);

                logger().info("Iteration: {} stopped successfully", iterationId);
            } catch (Exception e) {
                logger().error("Failed while stopping iteration {}", iterationId, e);
                throw e;
            }

        }, getWorkFlowFactory().getIterationsExecutorService());
    }

    /**
     * The isActive guard keeps the map and the active counter in step if an id is added twice.
     */
    private synchronized void addActive(@NotNull WorkFlowIterationThread iterationThread) {
        if (!isActive(iterationThread.getIterationId())) {
            removeStopping(iterationThread.getIterationId());
            active.put(iterationThread.getIterationId(), iterationThread);
            getManager().statsStorage().getActive().incrementAndGet();
            logger().debug("Adding active iteration: {}", iterationThread.getIterationId());
        }
    }

    /**
     * Shares the instance monitor with waitForActiveIterations, which releases it while waiting so
     * this can run.
     */
    private synchronized void removeActive(@NotNull String iterationId) {
        if (isActive(iterationId)) {
            removeStopping(iterationId);
            active.remove(iterationId);
            getManager().statsStorage().getActive().decrementAndGet();
            logger().debug("Removing active iteration: {}", iterationId);
        }
    }

    public synchronized WorkFlowIterationThread getActive(String iterationId) {
        return active.get(iterationId);
    }

    public synchronized boolean isActive(String iterationId) {
        if (logger().isTraceEnabled())
            logger().trace("Checking isRunning iteration: {}", iterationId);
        return active.containsKey(iterationId);
    }

    public synchronized boolean isQueued(String iterationId) {
        if (logger().isTraceEnabled())
            logger().trace("Checking isQueued iteration: {}", iterationId);
        return queued.contains(iterationId);
    }

    /**
     * Reads the stats counter, not the map; shutdown resets the counter separately from the map.
     */
    public long getActiveSize() {
        return getManager().statsStorage().getActive().get();
    }

    private synchronized void addQueue(@NotNull String iterationId) {
        if (!isQueued(iterationId)) {
            queued.add(iterationId);
            getManager().statsStorage().getQueued().incrementAndGet();
        }
    }

    private synchronized void removeQueue(@NotNull String iterationId) {
        if (isQueued(iterationId)) {
            queued.remove(iterationId);
            getManager().statsStorage().getQueued().decrementAndGet();
        }
    }

    /**
     * Inputs enqueued by offerIteration and not yet taken by processIteration.
     */
    public long getBufferSize() {
        return getManager().statsStorage().getBuffered().get();
    }

    public long getQueueSize() {
        return getManager().statsStorage().getQueued().get();
    }

    private synchronized void setStopping(String iterationId) {
        stopping.add(iterationId);
        logger().debug("Set Stopping iteration: {}", iterationId);
    }

    private synchronized void removeStopping(String iterationId) {
        stopping.remove(iterationId);
        logger().trace("Remove Stopping iteration: {}", iterationId);
    }

    private synchronized boolean isStopping(String iterationId) {
        return stopping.contains(iterationId);
    }

    /**
     * A forced shutdown starts a forced stop for each active iteration without awaiting those
     * futures, then completes the queue so new offers fail while buffered elements still drain. A
     * timeout or other error is logged and published; the finally zeroes the active counter and
     * clears both maps.
     */
    public void shutdown(boolean force) throws ExecutionException {
        try {
            final long startTime = TextHelper.startTime();
            logger().info("Shutting down Iteration Thread pool, Force: {}, Active {}, Queued {} ...",
                    force,
                    getActiveSize(),
                    getQueueSize()
            );

            final Duration stoppingTimeOut = manager.getWorkFlowConfigs().getStoppingTimeOut().get();

            try {
                if (force) {
                    for (WorkFlowIterationThread activeIteration : active.values()) {
                        try {
                            // The try sees only synchronous exceptions; failures inside the stop
                            // task stay in the discarded future.
                            stopIterationAsync(activeIteration.getIterationId(), true);
                        } catch (Exception e) {
                            logger().error("Failed while aborting iteration {}", activeIteration.getIterationId(), e);
                        }
                    }
                }

                source.complete();

                if (getActiveSize() > 0) {
                    manager.messagesStore()
                            .onNext(
                                    NodeProcessorMessage.buildExecutionInfo(
                                            "Shutdown Iterations",
                                            "Waiting for " + getActiveSize() + " active iterations to finish or stop, Timeout: " +
                                                    stoppingTimeOut
                                    )
                            );
                }
                // Waits on the map, not the counter; stop tasks and finishing iterations keep
                // removing entries meanwhile.
                waitForActiveIterations(stoppingTimeOut);
            } catch (Exception e) {
                logger().error("Timeout while waiting for iterations in queue, continue anyway.", e);
                manager.messagesStore()
                        .onNext(
                                NodeProcessorMessage.buildExecutionWarning(
                                        "Shutdown Iterations",
                                        "Timeout while waiting for iterations in queue, continue anyway, error: " +
                                                e.getMessage(),
                                        e
                                )
                        );
            }

            logger().info("Shutting down Iteration Thread pool completed, Took: {}", TextHelper.endTime(startTime));
        } catch (Exception e) {
            logger().error("Error while shutting down iterations", e);
            manager.messagesStore()
                    .onNext(
                            NodeProcessorMessage.buildExecutionError(
                                    "Shutdown Iterations",
                                    "Error while shutting down iterations, error: " +
                                            e.getMessage(),
                                    e
                            )
                    );
        } finally {

            // Reset whatever happened above, so iterations still running after a timeout are no
            // longer counted or tracked.
            manager.storage().getStatsStorage().getActive().set(0);
            active.clear();
            stopping.clear();
        }
    }

    /**
     * Polls every 500 ms holding the monitor; wait releases it so the synchronized helpers can
     * run. With a 10 second timeout that is about 20 checks before it throws.
     */
    private void waitForActiveIterations(Duration stoppingTimeOut) throws Exception {
        if (!active.isEmpty()) {
            final Instant timeOutTime = Instant.now().plus(stoppingTimeOut);
            synchronized (this) {
                // poll until every active iteration is removed or the timeout is reached
                while (!active.isEmpty()) {
                    try {
                        this.wait(500);
                    } catch (Exception ignored) {
                    }

                    if (timeOutTime.isBefore(Instant.now())) {
                        throw new Exception("Reached timeout while waiting for active iterations to stop.");
                    }
                }
            }
        }
    }

    @Builder
    @ToString(exclude = {"startTime", "startInput"})
    @Setter
    private static class IterationBackPressureInput {
        // Set when the builder runs, so the finish time logged by processIteration includes
        // buffering and retry waits.
        @Builder.Default
        private final long startTime = TextHelper.startTime();
        @NonNull
        private final String iterationId;
        @NonNull
        private final Long iterationIndex;
        @NonNull
        private final WorkFlowExecutionIterationStatus iterationStatus;
        @NonNull
        private final IterationStartInput startInput;
        private final boolean reStart;

        // Written by onEmit, read by processIteration.
        private Throwable error;
        // Starts at zero and is raised by offerIteration on each retry.
        private int retryCount;

        public boolean hasError() {
            return error != null;
        }
    }

    /**
     * Prefers the manager's logger and falls back to the class logger if getting it throws.
     */
    public Logger logger() {
        try {
            return getManager().logger();
        } catch (Exception e) {
            return log;
        }
    }

    public WorkFlowFactory getWorkFlowFactory() {
        return workFlowFactory;
    }

    public WorkFlowExecutionManager getManager() {
        return manager;
    }
}
