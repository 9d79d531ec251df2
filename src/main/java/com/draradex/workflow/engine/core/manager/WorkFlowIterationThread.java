/*
 * Runs one iteration of a workflow execution: it builds a node processor for each node that passes
 * validation, hands them to a DAG executor as tasks, and records the iteration's final status. The
 * constructor marks the iteration LOADING and saves it. init() then loads workflow properties,
 * opens an input/output transaction, builds the processors inside it and commits it. run()
 * executes the DAG and persists COMPLETED, FAILED or ABORTED. The executor reaches back through
 * the TaskProvider methods and a listener that track running futures, completed process ids for
 * progress, and a fair semaphore limiting parallel nodes. abort() sets the stopping flag, stops
 * the executor, optionally forces processors down, and waits for running futures.
 */
package com.draradex.workflow.engine.core.manager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.events.IterationFinishStateChangeEvent;
import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.processor.NodeResults;
import com.draradex.workflow.engine.core.processor.ProcessorFactory;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDefinition;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.stores.models.IterationTransaction;
import com.draradex.workflow.engine.dag.DefaultExecutor;
import com.draradex.workflow.engine.dag.ExecutionConfig;
import com.draradex.workflow.engine.dag.ExecutionListener;
import com.draradex.workflow.engine.dag.ExecutorConfig;
import com.draradex.workflow.engine.dag.task.ExecutionResult;
import com.draradex.workflow.engine.dag.task.ExecutionResults;
import com.draradex.workflow.engine.dag.task.Task;
import com.draradex.workflow.engine.dag.task.TaskProvider;
import com.draradex.workflow.engine.helpers.NodeGraphData;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;
import com.draradex.workflow.graphql.models.properties.PropertyInput;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.IterationsChangePublisher;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;
import models.workflow.executions.iterations.nodes.ExecutionNodeStatus;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Serves as the executor's task source: each task id is a node process id, and the task behind it
 * is the processor stored under that id.
 */
public final class WorkFlowIterationThread implements TaskProvider<String, NodeResults> {

    private final static Logger log = LoggerFactory.getLogger(WorkFlowIterationThread.class);
    /**
     * MDC key holding the iteration index, so log lines written on this thread carry it.
     */
    public final static String LOG_MDC_ITERATION = "itr";
    /**
     * MDC key for the current node; it is cleared whenever the iteration key is set or removed
     * here.
     */
    public final static String LOG_MDC_NODE = "node";
    public final static String LOG_MDC_TRIGGER_TRANSACTION = "trg";
    private final WorkFlowExecutionManager manager;
    private final IterationsThreadPool iterationThreadPool;
    private final IterationStartInput input;
    private final WorkFlowExecutionIteration executionIteration;
    /**
     * True unless the public constructor is called with reStart; initProcessors uses it to choose
     * between always creating execution nodes and first looking up existing ones.
     */
    private boolean isNewIteration;
    private final DefaultExecutor<String, NodeResults> dExecutor;
    /**
     * Used as a set of process ids that succeeded, were skipped, or were already COMPLETED at
     * init; keying by id means a repeated report for the same node is counted once, and its size
     * drives progress.
     */
    private final ConcurrentHashMap<String, Boolean> totalCompleted = new ConcurrentHashMap<>();
    /**
     * Processors by process id; filled from a parallel stream in initProcessors and read by the
     * executor through provideTask and isValidTask, so only ids present here run.
     */
    private final ConcurrentMap<String, AbstractNodeProcessor<?, ?, ?, ?>> processors;
    /**
     * Futures of tasks that have started and not yet finished: added in onStart, removed in
     * onFinish, cancelled by a forced abort and polled by waitForAllDone.
     */
    private final ConcurrentMap<String, Future<ExecutionResult<String, NodeResults>>> threadFutures;
    /**
     * Starts at 0, so the first index handed out by generateExecutionIndex is 1.
     */
    private final AtomicInteger executionIndexCounter;
    /**
     * Caps how many nodes of this iteration run at once: a permit is taken in the listener's await
     * and given back in onFinish.
     */
    private final Semaphore nodesInParallelLocking;
    /**
     * Set once by abort; run checks it before executing and again afterwards to turn the final
     * status into ABORTED, and a second abort returns early on it.
     */
    private boolean stopping = false;
    /**
     * Set only by initStartedAt when the iteration has a trigger process id; initProcessors reuses
     * it and isTriggerTask compares against it.
     */
    private WorkFlowExecutionNode triggeredExecutionNode;

    private WorkFlowIterationThread(
            @NotNull final IterationsThreadPool iterationThreadPool,
            @NotNull final WorkFlowExecutionIteration executionIteration,
            final IterationStartInput input
    ) {
        this.manager = iterationThreadPool.getManager();
        this.iterationThreadPool = iterationThreadPool;
        this.input = input;
        this.executionIteration = executionIteration;
        this.isNewIteration = true;

        this.processors = new ConcurrentHashMap<>();
        this.threadFutures = new ConcurrentHashMap<>();
        this.executionIndexCounter = new AtomicInteger(0);
        // executionConfig reads manager and iterationThreadPool, so both must be assigned before
        // this line; it also passes this object to the executor as its task provider.
        this.dExecutor = new DefaultExecutor<>(logger(), executionConfig());
        // Permit count comes from the per-iteration parallel nodes setting; fairness true grants
        // permits to waiting tasks in arrival order.
        this.nodesInParallelLocking = new Semaphore(manager.getWorkFlowConfigs()
                .getNodesParallelPerIteration()
                .get(),
                true);

    }

    /**
     * With reStart the iteration is reattached to the manager's current execution and existing
     * execution nodes are looked up instead of recreated; in both cases the iteration is saved as
     * LOADING.
     */
    public WorkFlowIterationThread(final IterationsThreadPool iterationThreadPool,
            @NotNull final WorkFlowExecutionIteration executionIteration,
            final IterationStartInput input,
            final boolean reStart
    ) {
        this(iterationThreadPool, executionIteration, input);
        if (reStart) {
            this.executionIteration.setParent(manager.getExecution());
            this.isNewIteration = false;
        }
        executionIteration.setStatus(WorkFlowExecutionIterationStatus.LOADING);
        executionIteration.save();
    }

    /**
     * Despite its name this only writes the iteration index into the MDC and drops any node key
     * left over from earlier work on this thread.
     */
    private void setThreadName(final long iteration) {
        MDC.put(LOG_MDC_ITERATION, String.valueOf(iteration));
        MDC.remove(LOG_MDC_NODE);
    }

    /**
     * Called from the finally blocks of init, run and abort so a pooled thread does not carry this
     * iteration's keys into later work.
     */
    public void unSetThreadName() {
        MDC.remove(LOG_MDC_ITERATION);
        MDC.remove(LOG_MDC_NODE);
    }

    /**
     * Although checked exceptions are declared, every Throwable raised inside is rethrown wrapped
     * in a RuntimeException.
     */
    public void init() throws ExecutionException, ClassNotFoundException {
        try {
            final long startTime = TextHelper.startTime();
            final long iterationIndex = executionIteration.getIteration();
            this.setThreadName(iterationIndex);
            logger().debug("Init Iteration {} ...", iterationIndex);

            executionIteration.setStartedAt(Instant.now());
            executionIteration.setStatus(WorkFlowExecutionIterationStatus.RUNNING);

            // When the input asks for it, previously defined properties are cleared first and the
            // input's global properties are defined again under the "WorkFlow Properties" label.
            if (input.isFillProperties()) {
                executionIteration.getData().clearProps();
                logger().debug("Defined {} Properties cleared.", executionIteration.getId());
                final List<NodePropertyValue> propertiesValue = PropertyInput.getPropertiesAsValues(input.getInput()
                        .getNodesConnectionsProperties().getGlobalProperties());
                final List<NodePropertyDefinition> nodeConfigProperties = NodePropertyDefinition
                        .definedProperties(
                                "WorkFlow Properties",
                                propertiesValue);
                executionIteration.appendToDefinedProperties(nodeConfigProperties);

                logger().debug("Defined {} Workflow Properties.", nodeConfigProperties.size());
            }
            // The iteration is persisted with its RUNNING status and properties before the
            // transaction is opened.
            executionIteration.updateNow();

            // One transaction per iteration index; every processor built below receives it, and it
            // is committed only after all of them are created.
            final IterationTransaction iterationTransaction = manager.storage()
                    .getInputOutputStorage()
                    .createTransaction(executionIteration.getIteration());

            initProcessors(iterationTransaction);

            manager.storage()
                    .getInputOutputStorage()
                    .commitTransaction(iterationTransaction);

            if (logger().isDebugEnabled()) {
                logger().debug("Iteration {}:{} thread creation finished. (Took: {})",
                        executionIteration.getId(),
                        iterationIndex,
                        TextHelper.endTime(startTime));
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            this.unSetThreadName();
        }
    }

    /**
     * Picks the iteration's start time in three ways: copied from the trigger's execution node
     * when there is a trigger, now for a run-all, otherwise null for a partial run.
     */
    private void initStartedAt() {
        final String triggerId = executionIteration.getTriggerProcessId();
        if (triggerId != null) {
            triggeredExecutionNode = WorkFlowExecutionNode.getNodeById(executionIteration, triggerId);
            executionIteration.setStartedAt(triggeredExecutionNode.getStartedAt());
        } else if (input.isRunAll()) {
            executionIteration.setStartedAt(Instant.now());
        } else {
            executionIteration.setStartedAt(null);
        }
    }

    /**
     * SneakyThrows lets the InterruptedException from Thread.sleep in the fallback path escape
     * without a throws clause.
     */
    @SneakyThrows
    public void run() {
        final long startTime = TextHelper.startTime();
        this.setThreadName(executionIteration.getIteration());
        try {
            try {

                // An iteration aborted before it starts is routed to the catch block, which marks
                // it FAILED; the stopping check further down then changes that to ABORTED.
                if (this.stopping) throw new Exception("The iteration has been aborted");
                logger().debug("Iteration {}:{} is starting now ...", executionIteration.getId(), executionIteration.getIteration());

                // Must precede execute: it sets triggeredExecutionNode, which isTriggerTask reads
                // while the DAG runs.
                initStartedAt();
                manager.getPropertiesCompiler().onIterationStartCompile(executionIteration, input.getIterationProperties());

                executionIteration.setStatus(WorkFlowExecutionIterationStatus.RUNNING);
                executionIteration.updateNow();

                // Runs the DAG copy given to the executor, taking tasks from provideTask and
                // reporting through the listener until it returns the grouped results.
                final ExecutionResults<String, NodeResults> results = this.dExecutor.execute(ExecutionConfig.TERMINATING);
                if (logger().isDebugEnabled()) {
                    logger().debug("Iteration {} Results", executionIteration.getId());
                    logger().debug("- Success: {}", results.getSuccess());
                    logger().debug("- Failed: {}", results.getErrored());
                    logger().debug("- Skipped: {}", results.getSkipped());
                    logger().debug("- Cancelled: {}", results.getCancelled());
                }
                logger().info("Iteration {}:{} Finished. (Success {}, Error {}, Skipped {}, Execution Took: {})",
                        executionIteration.getId(),
                        executionIteration.getIteration(),
                        results.getSuccess().size(),
                        results.getErrored().size(),
                        results.getSkipped().size(),
                        TextHelper.endTime(startTime));

                //finish
                if (input.isRunAll()) {
                    executionIteration.setEndAt(Instant.now());
                } else {
                    executionIteration.setEndAt(null);
                }

                // A single errored task fails the iteration; skipped and cancelled tasks do not
                // affect the status.
                if (!results.getErrored().isEmpty()) {
                    executionIteration.setStatus(WorkFlowExecutionIterationStatus.FAILED);
                } else {
                    executionIteration.setStatus(WorkFlowExecutionIterationStatus.COMPLETED);
                }

                // The finish event is published only when the input names no existing iteration
                // id.
                if (input.getIterationId() == null || input.getIterationId().isEmpty()) {
                    manager.onNodeProgressUpdate(IterationFinishStateChangeEvent.builder()
                            .iterationId(executionIteration.getId())
                            .status(executionIteration.getStatus())
                            .totalSize(executionIteration.totalSize())
                            .build());
                }
            } catch (Exception e) {
                // Any exception from the steps above is published as an iteration error message
                // and marks the iteration FAILED with the message as its progress text.
                manager.messagesStore().onNext(
                        NodeProcessorMessage.buildIterationError(executionIteration.getId(),
                                "Thread Run-time Error",
                                e.getMessage(), e)
                );
                executionIteration.setStatus(WorkFlowExecutionIterationStatus.FAILED);
                executionIteration.getData().setProgressMsg("Error: " + e.getMessage());
                logger().error("Failed while executing the workflow", e);

            }
            try {

                // The stopping flag overrides whichever status was set above, COMPLETED included.
                if (stopping) {
                    executionIteration.setStatus(WorkFlowExecutionIterationStatus.ABORTED);
                    logger().warn("Marking iteration {} as aborted.", executionIteration.getIteration());
                }
                this.executionIteration.updateNow();

            } catch (Exception e) {

                // If persisting fails, the stored copy is reloaded after 50 ms and, unless it is
                // already COMPLETED, receives this object's status and data and is saved again.
                logger().warn("Failed while updating iteration {}:{}, getting it by id and failing ...",
                        executionIteration.getId(),
                        executionIteration.getIteration(),
                        e);
                Thread.sleep(50); //50ms sleep before reloading the iteration

                final WorkFlowExecutionIteration failingUpdateIteration
                        = WorkFlowExecutionIteration.getById(executionIteration.getId(), false);
                if (!failingUpdateIteration.getStatus().equals(WorkFlowExecutionIterationStatus.COMPLETED)) {
                    failingUpdateIteration.setStatus(executionIteration.getStatus());
                    failingUpdateIteration.setData(executionIteration.getData());
                    failingUpdateIteration.updateNow();
                    logger().info("Updated iteration {}:{}, finished status: {}.",
                            failingUpdateIteration.getId(),
                            failingUpdateIteration.getIteration(),
                            failingUpdateIteration.getStatus());
                }
            }
        } finally {
            // Runs whatever happened above: the compiler context keyed by this iteration index is
            // always freed before the stuck-status check.
            manager.getCompiler().contexts().freeContext(executionIteration.getIteration());
            this.onFailureCheck();

            this.unSetThreadName();
        }
    }

    /**
     * Catches an iteration left in RUNNING: for example an Error thrown from the execution block
     * is not caught by catch (Exception), so no final status is set, and this marks it FAILED,
     * saves it and publishes an error message.
     */
    public void onFailureCheck() {
        if (executionIteration.getStatus().equals(WorkFlowExecutionIterationStatus.RUNNING)) {
            executionIteration.setStatus(WorkFlowExecutionIterationStatus.FAILED);
            executionIteration.getData().setProgressMsg("Error: Found stuck in running status, we mark it as failed.");
            executionIteration.updateNow();

            manager.messagesStore().onNext(
                    NodeProcessorMessage.buildIterationError(executionIteration.getId(),
                            "Thread Run-time",
                            "Error: Found stuck in running status, we mark it as failed.",
                            null)
            );
            logger().warn("Marking iteration {} as failed.", executionIteration.getIteration());
        }
    }

    /**
     * Does nothing when no futures are tracked; otherwise it polls every 500 ms while holding this
     * monitor and throws once the configured stopping timeout has passed since it started.
     * Exceptions from wait, interruption included, are ignored and polling continues.
     */
    private void waitForAllDone() {
        if (!this.threadFutures.isEmpty()) {

            logger().warn("Found {} still running, we wait for them to finish ...", this.threadFutures.size());

            final Instant started = Instant.now();

            synchronized (this) {
                while (!allDone()) {
                    try {
                        this.wait(500L);
                        logger().debug("Waiting ...");
                    } catch (Exception ignore) {

                    }

                    if (started.plus(manager.getWorkFlowConfigs().getStoppingTimeOut().get()).isBefore(Instant.now())) {
                        throw new RuntimeException(
                                "Reached timeout while waiting for the Iteration "
                                        + this.getIterationId() + " to shutdown.");
                    }
                }
            }
            logger().info("Waiting for iteration {}:{} to shutdown completed.",
                    executionIteration.getId(), executionIteration.getIteration());
        }
    }

    /**
     * True when every tracked future is done, and also when the map is empty; entries removed by
     * onFinish during the check simply drop out.
     */
    private boolean allDone() {
        return threadFutures.values()
                .stream()
                .allMatch(Future::isDone);
    }

    /**
     * Adds property definitions to the iteration data after init.
     */
    public void appendToDefinedProperties(final List<NodePropertyDefinition> props) {
        executionIteration.getData().addProps(props);
    }

    /**
     * Synchronized because it is called from executor threads through the listener and from the
     * parallel stream in initProcessors. Progress is completed over processors times 100, rounded
     * to two decimals: 1 of 3 gives 33.333…, times 100 rounds to 3333, divided by 100 gives 33.33.
     * Math.max keeps the divisor at least 1 when no processors are registered yet.
     */
    private synchronized void markProcessComplete(final String processId) {
        this.totalCompleted.put(processId, true);
        if (logger().isTraceEnabled()) {
            logger().trace("Task {} Finished.", processId);
        }
        final int totalCompletedValue = this.totalCompleted.size();
        final int totalProcessors = Math.max(this.processors.size(), 1);
        executionIteration.getData().setTotalCompleted(totalCompletedValue);
        double progress = ((double) totalCompletedValue / (double) totalProcessors) * 100;
        double roundOff = (double) Math.round(progress * 100) / 100;

        executionIteration.getData().setProgress(roundOff);
        // The debounced save runs only when the parent execution has iteration-change subscribers
        // or the run came from an input form.
        if (
            IterationsChangePublisher.hasSubscribers(executionIteration.getParent().getId())
                    || input.isFromInputForm()
        ) {
            executionIteration.updateDebounce();
        }

        if (logger().isDebugEnabled()) {
            logger().debug("Total Completed: {}/{}, Updating progress to: {}",
                    totalCompletedValue, totalProcessors,
                    executionIteration.getData().getProgress());
        }
    }

    @NotNull
    private ExecutorConfig<String, NodeResults> executionConfig() {
        return new ExecutorConfig<>(
                logger(),
                this.manager.createDagCopy(),
                iterationThreadPool.getWorkFlowFactory().getNodesExecutorService(),
                iterationThreadPool.getWorkFlowFactory().getTimeoutExecutor(),
                this,
                listeners());
    }

    @NotNull
    @Contract(value = " -> new", pure = true)
    private ExecutionListener<String, NodeResults> listeners() {
        return new ExecutionListener<>() {
            @Override
            public void onStart(final String processId, Future<ExecutionResult<String, NodeResults>> future) {
                // Recording the future lets a forced abort cancel it and lets waitForAllDone poll
                // it.
                threadFutures.put(processId, future);
                logger().debug("Task {} added to futures callback.", processId);
            }

            @Override
            public void onSuccess(final Task<String, NodeResults> task) {
                // Success and skip both advance progress; onError only logs, so a failed node
                // keeps progress below 100.
                markProcessComplete(task.getId());
            }

            @Override
            public void onSkipped(final Task<String, NodeResults> task) {
                logger().debug("Task Skipped in {}", task);
                markProcessComplete(task.getId());
            }

            @Override
            public void onFinish(Task<String, NodeResults> task) {
                // The only place a semaphore permit is given back, pairing with the acquisition in
                // await.
                threadFutures.remove(task.getId());
                nodesInParallelLocking.release();
                logger().debug("Task {} removed to futures callback.", task.getId());
            }

            @Override
            public boolean await() {
                try {
                    // Waits up to two minutes for a permit and returns false if none frees up. An
                    // interruption is logged and treated as permission to proceed.
                    return nodesInParallelLocking.tryAcquire(2, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    logger().warn("Timeout while waiting for other nodes in iteration to finish, we continue.");
                    return true;
                }
            }

            @Override
            public void onError(final Task<String, NodeResults> task, final Exception exception) {
                logger().debug("Task Error in {}, Error Message: {}", task, exception.getMessage());
            }
        };
    }

    /**
     * A node is excluded when its UI configuration is invalid, unless it is the process named in
     * the input. A node that is not the trigger is also excluded if its type is trigger-only, or
     * if it shares a destination with the iteration's trigger. An excluded node is dropped from
     * processors if it was already there, and any exception during the check also excludes it.
     */
    private boolean isValidNode(@NotNull final NodeConfiguration<? extends AbstractNodeConfigurationData> node) {
        String processId = node.getInstanceId();
        try {
            final boolean isTriggeredNode = this.executionIteration.isTriggerNode(processId);
            boolean isValid = true;
            final boolean isInputProcessId = (input.getProcessId() != null && input.getProcessId().equals(processId));

            if (!node.getUi().isValid() && !isInputProcessId) {
                isValid = false;
                if (logger().isTraceEnabled()) {
                    logger().trace("Node {} is not valid cause: {}", node.getInstanceId(), node.getUi().getValidationCause());
                }

            } else if (!isTriggeredNode) {
                if (node.getNodeType().isTriggerOnly()) {
                    isValid = false;
                } else if (
                    this.executionIteration.getTriggerProcessId() != null
                            && manager.doShareDestination(this.executionIteration.getTriggerProcessId(), processId)
                ) {
                    isValid = false;
                    logger().debug("Processor {} share the same output(s) with the main trigger {}, skipping.",
                            processId, this.executionIteration.getTriggerProcessId());
                }
            }

            if (
                !isValid
                    && processors.containsKey(processId)
            ) {
                processors.remove(processId);
                logger().debug("Removing processor {}", processId);
            }
            return isValid;

        } catch (Exception e) {
            logger().error("Failed to validate processor with key {}", processId, e);
        }
        return false;
    }

    /**
     * Builds processors in parallel from the nodes that pass isValidNode. A failure for one node
     * is logged and published but does not stop the others; that node just never becomes a task.
     */
    private void initProcessors(final IterationTransaction iterationTransaction) {

        final long startTime = TextHelper.startTime();

        final Collection<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes
                = manager.getNodes().values();

        final Stream<NodeConfiguration<? extends AbstractNodeConfigurationData>> validNodes
                = nodes.stream().filter(this::isValidNode);

        validNodes.parallel().forEach((final NodeConfiguration<? extends AbstractNodeConfigurationData> config) -> {
            String processId = config.getInstanceId();
            try {

                ExecutionNodeStatus status = ExecutionNodeStatus.NEW;
                boolean isTriggeredNode = this.executionIteration.isTriggerNode(processId);
                // Nodes that will run in this pass start QUEUED (all of them for a run-all, else
                // only the input's process); the rest start NEW.
                if ((
                            input.isRunAll() || input.getProcessId().equals(processId)
                    )
                )                status = ExecutionNodeStatus.QUEUED;

                final NodeGraphData nodeGraphData = manager.getNodeGraphData(processId);

                // A trigger node gets a processor only when it has successors; otherwise there is
                // nothing downstream for it to feed.
                final boolean isConnectedTrigger
                        = isTriggeredNode && !nodeGraphData.getSuccessors().isEmpty();

                WorkFlowExecutionNode executionNode;

                // Get or Create new execution node based on the input
                if (isTriggeredNode) {
                    // The trigger's node is always looked up, never created;
                    // triggeredExecutionNode is reused when initStartedAt has already set it.
                    executionNode = triggeredExecutionNode != null
                            ? triggeredExecutionNode
                            : WorkFlowExecutionNode.getNodeById(executionIteration, processId);

                } else if (isNewIteration) {
                    executionNode = WorkFlowExecutionNode.createExecutionNode(
                            logger(),
                            processId,
                            config.getNodeTypeId(),
                            executionIteration,
                            nodeGraphData,
                            status);

                } else {
                    // On restart existing nodes are reused, and a node missing from the stored
                    // iteration is created as on a new run.
                    executionNode = WorkFlowExecutionNode.getNodeById(executionIteration, processId);
                    if (executionNode == null) {
                        executionNode = WorkFlowExecutionNode.createExecutionNode(
                                logger(),
                                processId,
                                config.getNodeTypeId(),
                                executionIteration,
                                nodeGraphData,
                                status);
                    }
                }

                // Nodes already COMPLETED, as on a restart, count toward progress right away.
                if (executionNode.getStatus().equals(ExecutionNodeStatus.COMPLETED)) {
                    this.markProcessComplete(executionNode.getProcessId());
                }

                if (
                    (!isTriggeredNode || isConnectedTrigger)
                ) {
                    final AbstractNodeProcessor<?, ?, ?, ?> newProcessor = ProcessorFactory.createInstance(
                            manager,
                            input,
                            this, executionIteration,
                            iterationTransaction,
                            config,
                            executionNode);

                    this.processors.put(processId, newProcessor);
                    // The processor's execution node is added to the iteration's node list so it
                    // is tracked with the iteration.
                    this.executionIteration.getNodes().add(newProcessor.getExecutionNode());
                    if (logger().isTraceEnabled()) {
                        logger().trace("Added processor {}:{} to the state processors list, DB id: {}, total: {}",
                                processId, config.getNodeType().getId(),
                                executionNode.getId(),
                                processors.size());
                    }
                }

            } catch (Throwable e) {
                logger().error("Failed to init processor with key {}", processId, e);
                String message = String.format("Failed to init processor with key %s, Error: %s", processId, e.getMessage());
                manager.messagesStore().onNext(NodeProcessorMessage.buildIterationError(executionIteration.getId(),
                        "Init Processors", message, e)
                );
            }
        });

        if (logger().isDebugEnabled()) {
            logger().debug("Init processors {} finished. (Took: {})", processors.size(), TextHelper.endTime(startTime));
        }
    }

    /**
     * Falls back to this class's own logger when the manager's logger cannot be obtained.
     */
    public Logger logger() {
        try {
            return this.manager.logger();
        } catch (Exception e) {
            return log;
        }
    }

    /**
     * Marks the iteration STOPPING, stops the executor, then walks the non-completed processors.
     * With force each is sent a forced stop event and its running future, if any, is cancelled
     * with interruption; without force only an info message is published for each. It then waits
     * for running futures. A timeout there is published as a warning instead of being thrown, and
     * the iteration is always saved at the end; run later turns STOPPING into ABORTED.
     */
    public void abort(boolean force) {
        if (stopping) //Already Stopping !
        {
            return;
        }
        try {
            this.setThreadName(this.executionIteration.getIteration());
            stopping = true;
            logger().info("{} Iteration Thread Received stop event.", executionIteration.getId());
            executionIteration.setStatus(WorkFlowExecutionIterationStatus.STOPPING);
            executionIteration.updateNow();
            this.dExecutor.stopExecution();
            manager.messagesStore().onNext(NodeProcessorMessage.buildIterationWarning(executionIteration.getId(),
                    "Iteration Process", "Iteration is stopping ...")
            );

            for (final AbstractNodeProcessor<?, ?, ?, ?> processor : this.processors.values()) {

                if (!processor.getExecutionNode().getStatus().equals(ExecutionNodeStatus.COMPLETED)) {
                    if (force) {

                        try {
                            processor.abort(StopEvent.builder().force(true).build());
                            logger().info("Aborting processor {} finished.", processor.getId());
                        } catch (Throwable e) {
                            logger().error("Failed while aborting processor {}", processor.getId(), e);
                        }

                        if (this.threadFutures.containsKey(processor.getId())) {
                            try {
                                logger().warn("Found processor {} running thread, trying to cancel it ...", processor.getId());
                                Future<ExecutionResult<String, NodeResults>> callableProcessorThread = this.threadFutures.get(processor.getId());
                                callableProcessorThread.cancel(true);
                                logger().info("Processor {} was cancelled completely.", processor.getId());

                            } catch (Throwable e) {
                                logger().error("Failed while cancelling processor {} thread.", processor.getId(), e);
                            }
                        }

                        // Forced processors skip the "waiting for it to complete" message below.
                        continue;
                    }
                    manager.messagesStore().onNext(NodeProcessorMessage.buildNodeInfo(
                            executionIteration.getId(), processor.getId(),
                            "Stopping Iteration",
                            "Node is running waiting for it to complete"));
                }
            }

            try {
                this.waitForAllDone();
                manager.messagesStore().onNext(
                        NodeProcessorMessage.buildIterationWarning(
                                executionIteration.getId(),
                                "Iteration Process",
                                "Iteration was aborted, force: " + force)
                );
            } catch (Exception e) {
                manager.messagesStore().onNext(
                        NodeProcessorMessage.buildIterationWarning(
                                executionIteration.getId(),
                                "Iteration Process",
                                e.getMessage(),
                                e)
                );
            }
        } finally {
            this.executionIteration.updateNow();
            this.unSetThreadName();
        }
    }

    public long getIterationIndex() {
        return this.executionIteration.getIteration();
    }

    public String getIterationId() {
        return this.executionIteration.getId();
    }

    @Override
    public Task<String, NodeResults> provideTask(final String id) {
        return this.processors.get(id);
    }

    @Override
    public boolean isValidTask(final String processId) {
        return this.processors.containsKey(processId);
    }

    @Override
    public boolean isTriggerTask(final String processId) {
        return triggeredExecutionNode != null && triggeredExecutionNode.getProcessId().equals(processId);
    }

    @JsonIgnore
    public synchronized int generateExecutionIndex() {
        int newValue = this.executionIndexCounter.incrementAndGet();
        logger().debug("Incrementing executing index to {}", newValue);
        return newValue;
    }

}
