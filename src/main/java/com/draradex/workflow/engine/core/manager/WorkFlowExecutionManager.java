/*
 * Runs one workflow execution on its own thread. It keeps the current nodes, connections and
 * global properties in memory and rebuilds the dependency DAG each time they are replaced. It
 * drives triggers and iterations through its two thread pools. The constructor loads the first
 * graph and the cleanup settings. run() marks the execution live, fails iterations left running,
 * starts triggers and queued iterations, then parks until interrupted, and its finally block stops
 * the pools and saves the final status. Graph and config updates are serialized by one lock, while
 * the volatile lifecycle flags let other threads poll start and stop progress.
 */
package com.draradex.workflow.engine.core.manager;

import akka.actor.ActorSystem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.compiler.PropertiesCompiler;
import com.draradex.workflow.engine.core.compiler.WorkFlowCompiler;
import com.draradex.workflow.engine.core.events.IterationFinishStateChangeEvent;
import com.draradex.workflow.engine.core.exceptions.IterationRunningException;
import com.draradex.workflow.engine.core.exceptions.IterationStartFailException;
import com.draradex.workflow.engine.core.exceptions.WorkflowStoppingException;
import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.models.connections.NodesConnection;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.models.node.NodeValidationCauseType;
import com.draradex.workflow.engine.core.processor.NodeResults;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.engine.core.storage.stores.MessagesStorage;
import com.draradex.workflow.engine.core.storage.stores.StatsStorage;
import com.draradex.workflow.engine.dag.graph.DefaultDag;
import com.draradex.workflow.engine.helpers.ExecutionGraphPrint;
import com.draradex.workflow.engine.helpers.NodeGraphData;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;
import com.draradex.workflow.graphql.models.deplyment.DeployStateFrom;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;
import com.draradex.workflow.graphql.models.execution.trigger.TriggerStartStopInput;
import com.draradex.workflow.graphql.models.properties.PropertyInput;
import com.draradex.workflow.graphql.models.workflowinput.NodesConnectionsPropertiesInput;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.ExecutionChangePublisher;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.builder.configs.WorkFlowConfigs;
import models.workflow.builder.runtime.WorkFlowDeployment;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.WorkFlowExecutionStatus;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;
import models.workflow.executions.iterations.nodes.ExecutionNodeStatus;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each manager is a long-lived thread. setStartInputs must be called before start(), because run()
 * rejects a null startInputs and that rejection ends the execution as FAILED.
 */
public final class WorkFlowExecutionManager extends Thread implements Runnable {

    private final static Logger log = org.slf4j.LoggerFactory.getLogger(WorkFlowExecutionManager.class);

    @JsonIgnore @Getter
    private final WorkFlowFactory workFlowFactory;
    @JsonIgnore @Getter
    private final ActorSystem actorSystem;
    @JsonIgnore @Getter
    private final WorkFlowBase base;
    @JsonIgnore @Getter
    private final User startedBy;
    /**
     * Guards refreshBase, applyConfigs and updateNodesConnectionsProperties, so the node,
     * connection and property maps and the DAG are rebuilt by one thread at a time.
     * updateSingleNode takes no lock itself and relies on its caller for this.
     */
    @JsonIgnore
    private final ReentrantLock updateWorkFlowLock = new ReentrantLock();
    @JsonIgnore @Getter
    private final TriggersThreadPool triggersPool;
    @JsonIgnore @Getter
    private final IterationsThreadPool iterationsPool;

    /**
     * Keyed by node instance id. updateNodesConnectionsProperties keeps only nodes that passed
     * validation, plus, in DEV, nodes whose only fault is configuration.
     */
    @JsonIgnore @Getter
    private final ConcurrentHashMap<String, NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes = new ConcurrentHashMap<>();
    /**
     * Keyed by connection uuid. After each update it holds only connections whose source and
     * destination are both present in nodes.
     */
    @JsonIgnore
    private final ConcurrentHashMap<String, NodesConnection<? extends AbstractNodeConnectionData>> connections = new ConcurrentHashMap<>();
    /**
     * Non-script global properties from the last input. They are compiled by propertiesCompiler on
     * every update.
     */
    @JsonIgnore
    private final ConcurrentHashMap<String, PropertyInput> globalStaticProperties = new ConcurrentHashMap<>();
    /**
     * Script global properties from the last input. They are stored as given, without the compile
     * step the static ones get.
     */
    @JsonIgnore @Getter
    private final ConcurrentHashMap<String, PropertyInput> globalScriptProperties = new ConcurrentHashMap<>();

    /**
     * Maps a source node id to its outgoing connections. Each key's values form a concurrent set,
     * so adding the same connection twice under one source keeps a single entry, and reads can run
     * while updates happen.
     */
    @JsonIgnore
    private final Multimap<String, NodesConnection<? extends AbstractNodeConnectionData>> nodeDestinations =
        Multimaps.newSetMultimap(new ConcurrentHashMap<>(), ConcurrentHashMap::newKeySet);

    /**
     * Cleared and refilled on every graph update, then initialised with dagGraphPrint. The query
     * methods below read that printer.
     */
    private final DefaultDag<String, NodeResults> dagGraph;
    private final ExecutionGraphPrint dagGraphPrint;
    /**
     * Assigned only as the last step of the constructor. Any failure earlier throws out of the
     * constructor, so every instance that exists has it set to true.
     */
    @Getter
    private final boolean loaded;
    /**
     * Set true by stopManager just before the pools are shut down. isForceStopping combines it
     * with stopInputs.force.
     */
    @Getter
    private volatile boolean stopping = false;
    /**
     * Set only in run()'s finally block, after stopManager returns. waitForStopFinish and
     * waitForStartFinished watch it.
     */
    @Getter
    private volatile boolean stopped = false;
    /**
     * Set in run() after stale running iterations are failed, and reset to false when run() ends.
     */
    @Getter
    private volatile boolean started = false;
    /**
     * Set after triggers and queued iterations have been submitted, so waitForStartFinished
     * returns only once startup recovery is under way. It is reset to false when run() ends.
     */
    @Getter
    private volatile boolean startedFully = false;
    @Getter
    private final int recoverRetries;

    /**
     * Must be set before start(). It supplies the trigger choices, the start message and the
     * queued-iteration policy read by run().
     */
    @Getter @Setter @JsonIgnore
    private StartInputs startInputs;
    /**
     * The constructor sets a default with message "Manager stopped." and all flags false. Replace
     * it before stopping the thread to choose force, recoverable, paused or a custom message.
     */
    @Getter @Setter @JsonIgnore
    private StopInputs stopInputs;

    /**
     * Replaced by refreshBase and applyConfigs under updateWorkFlowLock. initCleanUpJob reads its
     * cleanup settings.
     */
    @Getter
    private WorkFlowConfigs workFlowConfigs;
    @JsonIgnore @Getter
    private final WorkFlowCompiler compiler;
    @JsonIgnore @Getter
    private final PropertiesCompiler propertiesCompiler;

    //Cleanup Job
    private Duration cleanUpOlderThanDuration = null;
    /**
     * Maximum number of iterations to keep. cleanUp runs its count-based pass only when this is at
     * least 10. A null cleanUpOlderThanDuration likewise turns the age-based pass off.
     */
    private int cleanUpAfterLimit;
    /**
     * Checked at the start of cleanUp, so a request made while one is running returns at once. It
     * is reset in cleanUp's finally block.
     */
    private volatile boolean cleaningUp = false;

    /**
     * Collaborators receive this before construction finishes. They are built before the first
     * updateNodesConnectionsProperties call, because that call uses propertiesCompiler, dagGraph
     * and dagGraphPrint.
     */
    public WorkFlowExecutionManager(
        @NotNull WorkFlowFactory workFlowFactory, ActorSystem actorSystem,
        @NotNull WorkFlowBase base, @NotNull NodesConnectionsPropertiesInput nodesAndConnections,
        @NotNull User startedBy, int recoverRetries)
        throws ExecutionException, ClassNotFoundException {
        // Checked first because key(), storage() and the thread name below all read the execution.
        Objects.requireNonNull(base.getExecution(), "Execution can't be null in manager!");

        this.workFlowFactory = workFlowFactory;
        this.actorSystem = actorSystem;
        this.base = base;
        this.startedBy = startedBy;
        // key() reads base, so this line must follow the assignment of base.
        this.stopInputs = StopInputs.builder().key(key()).byUser(null).stopMessage("Manager stopped.").build();
        this.recoverRetries = recoverRetries;
        this.workFlowConfigs = base.getWorkFlow().getConfigs();

        // Fetches the storage once through the factory's loader during construction. The boolean
        // result is discarded here, and run() checks isOpen again before starting.
        storage().isOpen();

        // run() sets startedAt again when the thread actually starts, so this value covers only
        // the time between construction and start.
        this.base.getExecution().setStartedAt(Instant.now());

        this.dagGraph = new DefaultDag<>();
        this.dagGraphPrint = new ExecutionGraphPrint(this);
        this.compiler = new WorkFlowCompiler(this);
        this.propertiesCompiler = new PropertiesCompiler(this);
        this.triggersPool = new TriggersThreadPool(this);
        this.iterationsPool = new IterationsThreadPool(workFlowFactory, this);

        // Builds the first nodes, connections, properties and DAG from the given input.
        // initCleanUpJob then reads the workFlowConfigs assigned above.
        updateNodesConnectionsProperties(nodesAndConnections);
        initCleanUpJob();

        // The thread name is built from the execution id, so each manager thread can be told apart
        // in thread dumps and logs.
        setName("b2data-" + this.base.getExecution().getId());

        this.loaded = true;
        logger().debug("Manager for {} loaded successfully.", this.base);
    }

    /**
     * Reloads the parent and the workflow, then copies the reloaded configs to the manager and the
     * execution. It does not call initCleanUpJob, so cleanup settings keep their earlier values
     * until applyConfigs runs.
     */
    public void refreshBase() {
        updateWorkFlowLock.lock();
        try {
            getBase().getParent().refresh();
            getBase().getWorkFlow().refresh();
            // The manager picks up the refreshed workflow configs first and then hands them to the
            // execution.
            this.workFlowConfigs = getBase().getWorkFlow().getConfigs();
            getExecution().setManagerConfigs(workFlowConfigs);
            // Runs after the execution has received the new configs, so the logger it rebuilds
            // uses the refreshed values.
            getExecution().resetLogger();
            logger().debug("Updated base for {}.", base);
        } finally {
            updateWorkFlowLock.unlock();
        }
    }

    /**
     * Replaces the configs and recomputes the cleanup settings from them. Unlike refreshBase, it
     * does not pass the configs to the execution.
     */
    public void applyConfigs(WorkFlowConfigs workFlowConfigs) {
        updateWorkFlowLock.lock();
        try {
            final long startTime = TextHelper.startTime();
            this.workFlowConfigs = workFlowConfigs;
            initCleanUpJob();
            logger().info("Finished updating configs to storage, Took: {}", TextHelper.endTime(startTime));
        } finally {
            updateWorkFlowLock.unlock();

        }
    }

    @JsonIgnore
    public WorkFlowParent getWorkFlowParent() {
        return getBase().getParent();
    }

    @JsonIgnore
    public WorkFlow getWorkFlow() {
        return getBase().getWorkFlow();
    }

    @JsonIgnore
    public WorkFlowExecution getExecution() {
        return getBase().getExecution();
    }

    /**
     * In DEV, start and stop requests may carry a new graph that replaces the current one, and
     * nodes that are only unconfigured are still kept.
     */
    public boolean isDev() {
        return getBase().getEnv().equals(WorkFlowEnvironment.DEV);
    }

    public WorkFlowBase.Key key() {
        return getBase().key();
    }

    /**
     * Order matters: the stats store is updated first, then the execution is saved, then it is
     * published, so subscribers receive the stored values.
     */
    private void setUpdatedStats() {
        statsStorage().updateCurrent();
        getBase().getExecution().updateAll();
        ExecutionChangePublisher.publishExecution(getBase().getExecution());
    }

    /**
     * Reserves the next iteration index before doing anything else. In DEV it may apply the
     * request's graph, then creates a QUEUED record with no trigger node and submits it to the
     * iterations pool. It returns that record without waiting for the pool.
     */
    public WorkFlowExecutionIteration startManualIteration(
        @NotNull IterationStartInput input) throws ExecutionException,
                                                   IterationStartFailException, WorkflowStoppingException {
        final long startTime = TextHelper.startTime();
        final long iteration = storage().getConfigurationStorage().generateIterationIndex();

        logger().debug("Creating a new iteration {} ...", iteration);

        if (isDev()) {
            final WorkFlowInputSet inputSet = input.getInput();

            // Only a non-null and filled properties set replaces the graph here. The restart and
            // trigger paths pass the input's properties on without this check.
            if ((inputSet.getNodesConnectionsProperties() != null) &&
                inputSet.getNodesConnectionsProperties().isFilled()) {
                this.updateNodesConnectionsProperties(inputSet.getNodesConnectionsProperties());
            }
        }

        WorkFlowExecutionIteration executionIteration = WorkFlowExecutionIteration.createExecutionIteration(
            this, iteration, WorkFlowExecutionIterationStatus.QUEUED, input.getInput().getExecuteAsUser(), null
        );

        // false marks a new iteration. The restart and recovery paths pass true for an existing
        // record.
        iterationsPool.startAsync(executionIteration, input, false);

        logger().info("Created a new iteration {} (Took: {})", iteration, TextHelper.endTime(startTime));

        return executionIteration;
    }

    /**
     * Reruns an existing iteration by id. It throws if the id is not found or the iteration is
     * RUNNING. Any other status, QUEUED included, is marked as loading and resubmitted to the
     * pool.
     */
    public WorkFlowExecutionIteration reStartManualIteration(
        @NotNull IterationStartInput input)
        throws IterationStartFailException, WorkflowStoppingException {
        long startTime = TextHelper.startTime();

        logger().debug("Re-Executing iteration {} ...", input.getIterationId());
        final WorkFlowExecutionIteration executionIteration = WorkFlowExecutionIteration.getById(
            input.getIterationId(), false);

        if (executionIteration == null) {
            throw new RuntimeException("Runtime Error: Iteration " + input.getIterationId() + " not found!");
        }

        if (executionIteration.getStatus().equals(WorkFlowExecutionIterationStatus.RUNNING)) {
            throw new IterationRunningException("Runtime Error: Preview pane is busy. Please try agan later.");
        }

        executionIteration.setAsLoading();

        // In DEV the request's properties are applied without a null or filled check, unlike
        // startManualIteration.
        if (isDev()) {
            updateNodesConnectionsProperties(input.getInput().getNodesConnectionsProperties());
        }

        iterationsPool.startAsync(executionIteration, input, true);

        logger().info("Re-Executing iteration {} (Took: {})", input.getIterationId(), TextHelper.endTime(startTime));

        return executionIteration;
    }

    /**
     * Records a trigger firing that could not run. The trigger node is marked FAILED before the
     * FAILED iteration is created with it. The event built from that iteration then goes through
     * onNodeProgressUpdate, which adds one to the failed counter and publishes the stats.
     */
    public void createFailedIteration(User executedBy, @NotNull WorkFlowExecutionNode triggerNode) {
        long iteration = storage().getConfigurationStorage().generateIterationIndex();

        triggerNode.setStatus(ExecutionNodeStatus.FAILED);

        WorkFlowExecutionIteration executionIteration =
            WorkFlowExecutionIteration.createExecutionIteration(
                this, iteration, WorkFlowExecutionIterationStatus.FAILED, executedBy,
                triggerNode
            );

        onNodeProgressUpdate(IterationFinishStateChangeEvent.builder()
                                                            .iterationId(executionIteration.getId())
                                                            .status(executionIteration.getStatus())
                                                            .build());
    }

    /**
     * Delegates to the iterations pool. The returned future completes as the pool decides, with
     * force passed through unchanged.
     */
    public CompletableFuture<Void> stopIteration(@NotNull String iterationId, boolean force) {
        return iterationsPool.stopIterationAsync(iterationId, force);
    }

    /**
     * Starts the triggers in the order given. An exception from one trigger ends the loop, so the
     * triggers after it are not started.
     */
    public void startTrigger(User user, @NotNull TriggerStartStopInput input) throws Exception {
        if (isDev()) {
            updateNodesConnectionsProperties(input.getInput().getNodesConnectionsProperties());
        }
        for (String triggerId : input.getTriggers()) {
            triggersPool.startTriggerById(triggerId, user);
        }

    }

    /**
     * Triggers are looked up by id to get the instance id the pool uses. An id that is not in
     * nodes yields null, and the call then throws.
     */
    public void stopTrigger(User user, @NotNull TriggerStartStopInput input) throws Exception {
        if (isDev()) {
            updateNodesConnectionsProperties(input.getInput().getNodesConnectionsProperties());
        }
        for (String triggerId : input.getTriggers()) {
            final NodeConfiguration<AbstractNodeConfigurationData> triggerNode = getNodeConfig(triggerId);

            triggersPool.stopTriggerById(triggerNode.getInstanceId(), user);
        }
    }

    /**
     * Lifecycle of the manager thread. Startup failures of any kind, including a closed storage or
     * a missing input, land in the catch block and mark the execution FAILED. The finally block
     * always tries stopManager and then sets the lifecycle flags.
     */
    @Override
    public void run() {
        long startThreadTime = TextHelper.startTime();
        final WorkFlowExecution execution = base.getExecution();
        ExecutionStorage storage = null;

        try {
            storage = storage();

            if (!storage.isOpen()) {
                throw new Exception("Storage is not opened!");
            }
            Objects.requireNonNull(startInputs, "Input object can't be null!");
            Objects.requireNonNull(triggersPool, "Trigger pool can't be null!");

            // Production starts the triggers listed on the deployment, so a missing deployment is
            // rejected before any state changes.
            final WorkFlowDeployment deployment = getWorkFlowParent().deployment();

            if (execution.isProd()) {
                Objects.requireNonNull(deployment, "Production workflow should always have deployment not null!");
            }
            // The stats store is refreshed before the execution is marked LIVE and saved, so the
            // first saved stats reflect the storage contents.
            storage.getStatsStorage().refresh();
            execution.setStartedAt(Instant.now());
            execution.setStatus(WorkFlowExecutionStatus.LIVE);
            execution.setStartedBy(startedBy);
            execution.setRecoverable(true);
            propertiesCompiler.compileRuntimeSystemProperties();
            // Iterations left RUNNING by an earlier run are failed before the manager counts as
            // started and before new work is submitted.
            markRunningAsFailed();
            started = true;
            execution.updateAll();
            setStatusMessage("Manager started.");

            //Start All Active Triggers
            triggersPool.initTriggers(
                getStartedBy(),
                startInputs.autoDisableStartedTriggers,
                startInputs.startAllTriggers,
                execution.isProd() ? deployment.getStartTriggers() : startInputs.startedTriggers);

            logger().info("Started manager {}, Took: {}", startedBy.getUsername(), TextHelper.endTime(startThreadTime));
            messagesStore().onNext(NodeProcessorMessage.buildExecutionInfo(
                "Manager Started", startInputs.startMessage
            ));

            // Queued iterations are recovered only after the triggers are initialised.
            // startedFully is set after this, so waiters see startup as complete only once
            // recovery has been submitted.
            startQueuedIterations(storage, startInputs.isStartQueued());
            startedFully = true;

            // Parks the thread in five-minute waits until it is interrupted. wait releases this
            // monitor, so the synchronized setStatusMessage and onNodeProgressUpdate can still
            // run. An interrupt during a wait ends the loop through InterruptedException.
            synchronized (this) {
                try {
                    final long waitMillis = Duration.ofMinutes(5).toMillis();

                    while (!this.isInterrupted()) {
                        this.wait(waitMillis);
                    }
                } catch (InterruptedException ignored) {
                    log.trace("Thread interrupted");
                }
            }

        } catch (Throwable e) {
            messagesStore().onNext(NodeProcessorMessage.buildExecutionError(
                "Run-time",
                "Workflow has shutdown unexpectedly: " + e.getMessage(), e));

            // The FAILED status set here later becomes the withErrors argument to stopManager in
            // the finally block.
            execution.setStatus(WorkFlowExecutionStatus.FAILED);
            setStatusMessage("Workflow has shutdown unexpectedly: " + e.getMessage());
            logger().error("Workflow has shutdown unexpectedly, id: {}", getWorkFlowParent().getId(), e);
        } finally {
            try {
                // Storage may still be null if the first storage() call threw, so it is fetched
                // again. If that fails too, the error is logged and the flags are still reset.
                storage = storage != null ? storage : storage();
                stopManager(storage, startThreadTime, execution.getStatus().equals(WorkFlowExecutionStatus.FAILED));
            } catch (Exception e) {
                logger().error("Failed while closing the Manager, Error: {}", e.getMessage());
            }
            // Set only after stopManager returns, so waitForStopFinish sees stopped only after the
            // final save attempt.
            stopped = true;
            started = false;
            startedFully = false;
        }
    }

    /**
     * Acts only when auto-cleanup is enabled. If it is disabled, the fields keep their earlier
     * values. For example, a 12-hour duration gives toDays() of 0, so the age pass is turned off.
     * A limit of 5 only logs a warning, and cleanUp then skips the count pass because it requires
     * at least 10.
     */
    private void initCleanUpJob() {
        if (workFlowConfigs.getAutoCleanUpHistory().get()) {
            cleanUpAfterLimit = workFlowConfigs.getAutoCleanUpLimit().get();
            cleanUpOlderThanDuration = workFlowConfigs.getAutoCleanUpHistoryAfter().get();
            if (cleanUpOlderThanDuration.toDays() < 1) {
                logger().warn("The cleanup is set to duration of {}, which is lower than 1 day, cleanup job is turned off automatically!",
                              cleanUpOlderThanDuration);
                this.cleanUpOlderThanDuration = null;
            }
            if ((cleanUpAfterLimit > 0) && (cleanUpAfterLimit < 10)) {
                logger().warn("The cleanup after max exceeded need to be greater than 10, specified {}", cleanUpAfterLimit);
            }
        }
    }

    /**
     * Collects instance ids into a set, so nodes that share an id count once.
     */
    @NotNull
    private Set<String> getNodeIds(@NotNull List<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes) {
        Set<String> nodeIds = new HashSet<>();

        for (NodeConfiguration<? extends AbstractNodeConfigurationData> node : nodes) {
            nodeIds.add(node.getInstanceId());
        }

        return nodeIds;
    }

    /**
     * Replaces the whole graph from the input in a fixed order: nodes, then removal of nodes that
     * are gone along with their links, then connections between surviving nodes, then global
     * properties, then the DAG. Each step depends on the one before it. For example, a connection
     * is kept only if both its nodes survived the node step.
     */
    public void updateNodesConnectionsProperties(
        @NotNull NodesConnectionsPropertiesInput nodesAndConnections) {
        updateWorkFlowLock.lock();
        try {
            final long startTime = TextHelper.startTime();

            if (logger().isTraceEnabled()) {
                logger().trace("Adding nodes and connections from input ...");
            }
            final Set<String> updatedNodesSet = new HashSet<>();

            for (final NodeConfiguration<? extends AbstractNodeConfigurationData> nodeConfig :
                nodesAndConnections.getNodes()) {
                boolean isValid = nodeConfig.getUi().isValid();
                boolean isDev = isDev();
                // The validation cause is read only for invalid nodes, because && stops at
                // isValid.
                boolean unConfigured = !isValid &&
                    nodeConfig.getUi().getValidationCause().getType().equals(NodeValidationCauseType.CONFIGURATION);

                // Example: an invalid node in PROD is dropped. Its connections then fail the
                // both-ends check below and are removed as well.
                if (isValid || (isDev && unConfigured)) {
                    updateSingleNode(nodeConfig, false);
                    updatedNodesSet.add(nodeConfig.getInstanceId());
                }
            }
            // Any stored node absent from this input is removed together with every connection
            // that starts or ends at it, including destination entries listed under other source
            // nodes.
            nodes.entrySet().removeIf(node -> {
                String nodeId = node.getKey();

                if (!updatedNodesSet.contains(nodeId)) {
                    nodeDestinations.removeAll(nodeId);
                    connections.entrySet().removeIf(entry ->
                                                        entry.getValue().getDestinationId().equals(nodeId) ||
                                                            entry.getValue().getSourceId().equals(nodeId));
                    nodeDestinations.entries().removeIf(entry -> entry.getValue().getDestinationId().equals(nodeId));
                    logger().info("Removed Node {} configs/connections from the storage.", nodeId);
                    return true;
                }
                return false;
            });
            final Set<String> updatedConnectionsSet = new HashSet<>();

            // A connection with the same uuid overwrites the stored one. A connection whose
            // endpoint was dropped is skipped and then removed by the sweep below.
            for (final NodesConnection<? extends AbstractNodeConnectionData> connection :
                nodesAndConnections.getConnections()) {
                if (nodes.containsKey(connection.getSourceId()) &&
                    nodes.containsKey(connection.getDestinationId())) {
                    updatedConnectionsSet.add(connection.getUuid());
                    connections.put(connection.getUuid(), connection);
                    if (!nodeDestinations.containsEntry(connection.getSourceId(), connection)) {
                        nodeDestinations.put(connection.getSourceId(), connection);
                    }
                }
            }
            // Connections missing from this input are removed from the map and from
            // nodeDestinations.
            connections.entrySet().removeIf(connection -> !updatedConnectionsSet.contains(connection.getKey()));
            nodeDestinations.entries().removeIf(entry -> !updatedConnectionsSet.contains(entry.getValue().getUuid()));

            //Update Global Properties
            globalStaticProperties.clear();
            globalScriptProperties.clear();

            // Both property maps were just cleared, so properties missing from this input are
            // gone. Each property goes into exactly one map, depending on isScript.
            for (final PropertyInput globalProperty : nodesAndConnections.getGlobalProperties()) {
                if (globalProperty.isScript()) {
                    globalScriptProperties.put(globalProperty.getId(), globalProperty);
                } else {
                    globalStaticProperties.put(globalProperty.getId(), globalProperty);
                }
            }

            propertiesCompiler.compileGlobalStaticProperties(globalStaticProperties);

            logger().trace("Building graph state ...");
            // The graph is rebuilt from scratch and initialised with the printer, so
            // getNodeGraphData and the other graph queries reflect the new nodes and connections.
            dagGraph.clear();
            fillDagGraph(dagGraph);
            dagGraph.init(dagGraphPrint);

            if (logger().isTraceEnabled()) {
                logger().trace("Finished building graph state {}", dagGraphPrint.getPrinter());

                logger().trace("Finished updating nodes ({}) and connections ({}) to storage, Took: {}",
                               nodes.size(),
                               connections.size(), TextHelper.endTime(startTime));
            }
        } finally {
            updateWorkFlowLock.unlock();
        }
    }

    /**
     * Stores the config unless the update can be skipped: not forced, a node already saved, and a
     * revision above 0 equal to the saved one. Example: saved revision 3 and incoming 3 keep the
     * old object. Incoming revision 0, or force set to true, always replaces it.
     */
    public void updateSingleNode(
        @NotNull NodeConfiguration<? extends AbstractNodeConfigurationData> config, boolean force) {
        final NodeConfiguration<? extends AbstractNodeConfigurationData> savedNode = nodes.get(config.getInstanceId());

        if (!force && (savedNode != null) && (config.getRevision() > 0) && (savedNode.getRevision() == config
            .getRevision())) {
            logger().trace("Node {} revision did not changed from {}", config.getInstanceId(), config.getRevision());
        } else {
            try {
                nodes.put(config.getInstanceId(), config);
            } catch (Exception e) {
                logger().error("Config load {}", config.getInstanceId(), e);
            }
        }
    }

    /**
     * Adds one edge per connection whose ends both exist. Nodes with no connection are added as
     * independent only if their type has no input ports, so an unconnected node with input ports
     * stays out of the graph. A node whose type lookup throws is skipped.
     */
    private void fillDagGraph(DefaultDag<String, NodeResults> graph) {
        Set<String> hasConnections = ConcurrentHashMap.newKeySet();

        for (NodesConnection<?> conn : connections.values()) {
            if (nodes.containsKey(conn.getSourceId()) &&
                nodes.containsKey(conn.getDestinationId())) {
                graph.addDependency(conn.getSourceId(), conn.getDestinationId());
                hasConnections.add(conn.getSourceId());
                hasConnections.add(conn.getDestinationId());
                logger().trace("Finished init connection {}", conn);
            }
        }

        for (NodeConfiguration<? extends AbstractNodeConfigurationData> node : nodes.values()) {
            try {
                if (!hasConnections.contains(node.getInstanceId()) &&
                    !node.getNodeType().isHasInputPorts()) {
                    graph.addIndependent(node.getInstanceId());
                }
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Builds a separate graph from the current maps without calling init, so this copy does not
     * touch dagGraph or dagGraphPrint.
     */
    public DefaultDag<String, NodeResults> createDagCopy() {
        DefaultDag<String, NodeResults> newCopy = new DefaultDag<>();
        fillDagGraph(newCopy);

        return newCopy;
    }

    /**
     * Unchecked cast: the caller chooses T. The method returns null for an unknown id.
     */
    public <T extends AbstractNodeConfigurationData> NodeConfiguration<T> getNodeConfig(String processorId) {
        return (NodeConfiguration<T>) nodes.get(processorId);
    }

    /**
     * This and the graph queries below read dagGraphPrint, so they reflect the graph as of the
     * last updateNodesConnectionsProperties call.
     */
    public NodeGraphData getNodeGraphData(String processorId) {
        return dagGraphPrint.getNodeData(processorId);
    }

    public boolean doShareDestination(String triggerProcessId, String processorId) {
        return dagGraphPrint.doShareDestination(triggerProcessId, processorId);
    }

    public List<String> getPreviousNodes(String processorId) {
        // Returns the dependency data computed by the printer, while getPreviousOneLevel returns
        // only the direct dependencies of the node.
        return dagGraphPrint.getNodeData(processorId).getDependenciesData(dagGraphPrint, false);
    }

    public Set<String> getPreviousOneLevel(String processorId) {
        return dagGraphPrint.getNodeData(processorId).getDependencies();
    }


    public boolean isConnectedNodes(@NotNull String fromNodeId, String targetNodeId) {
        return dagGraphPrint.isConnectedNodes(fromNodeId, targetNodeId);
    }

    /**
     * Returns the multimap's live view for this source. An id with no outgoing connections gives
     * an empty collection.
     */
    public Collection<NodesConnection<? extends AbstractNodeConnectionData>> getNodeDestinations(String nodeId) {
        return nodeDestinations.get(nodeId);
    }

    public boolean isRunning() {
        return base.getExecution().isRunning();
    }

    public boolean isLoading() {
        return base.getExecution().isLoading();
    }

    /**
     * Falls back to the class logger whenever the execution's logger throws, so logging keeps
     * working in failure and shutdown paths.
     */
    public Logger logger() {
        try {
            return base.getExecution().logger();
        } catch (Exception e) {
            return log;
        }
    }

    /**
     * Errors are logged and swallowed, so a failed lookup or save does not stop the manager from
     * starting.
     */
    private void markRunningAsFailed() {
        try {
            List<WorkFlowExecutionIteration> runningIterations = WorkFlowExecutionIteration.getRunningIterations(base.getExecution());
            runningIterations.forEach(iteration -> {
                markAsFailed(iteration, "Found " + iteration.getStatus() + ", marking it as failed");
            });
        } catch (Exception e) {
            logger().error("Failed while marking running stuck iterations, ignoring error.", e);
        }
    }

    /**
     * For each queued iteration the pool does not already hold, it resubmits the iteration using
     * its saved start input if auto-start is on. Otherwise, or when the input is missing or
     * submission throws, it marks the iteration FAILED with a message giving the reason.
     */
    private void startQueuedIterations(ExecutionStorage storage, boolean autoStartQueued) {
        List<WorkFlowExecutionIteration> queuedIterations = WorkFlowExecutionIteration.getQueuedIterations(
            base.getExecution());

        if (!queuedIterations.isEmpty()) {
            messagesStore().onNext(NodeProcessorMessage.buildExecutionInfo("Manager Started",
                                                            "Found " + queuedIterations.size() + " Queued iterations auto Start: " + autoStartQueued));
            queuedIterations.forEach(iteration -> {
                if (!iterationsPool.isActive(iteration.getId()) && !iterationsPool.isQueued(iteration.getId())) {
                    if (autoStartQueued) {
                        // Saved start inputs are keyed by the iteration's index, not by its id.
                        final IterationStartInput startInput = storage.getIterationStartInputStorage().get(iteration.getIteration());

                        if (startInput != null) {
                            try {
                                logger().info("Recovering Iteration {}:{} that was Queued and running it now ...",
                                              iteration.getId(),
                                              iteration.getIteration());
                                messagesStore().onNext(NodeProcessorMessage.buildIterationInfo(
                                    iteration.getId(), "Start Iteration Process",
                                    "Recovering Iteration that was Queued and running it now ..."
                                ));
                                iterationsPool.startAsync(iteration, startInput, true);
                            } catch (Exception e) {
                                logger().error("Can't start iteration {}", iteration.getIteration(), e);
                                markAsFailed(iteration, "Found stuck with status: " + iteration.getStatus() +
                                    ", but failed to be started: " + e.getMessage());
                            }
                        } else {
                            markAsFailed(iteration, "Can't find start input's for iteration " + iteration.getIteration());
                            logger().error("Can't find start input's for iteration {}", iteration.getIteration());
                        }
                    } else {
                        // The message names the user from startInputs, which the builder requires
                        // to be non-null.
                        markAsFailed(
                            iteration, "The user " + startInputs.getStartedByUser().getUsername() +
                                " specified not to auto start queued iterations, marking it as failed.");
                    }
                } else {
                    logger().warn("Found queued iteration {}:{}, but it's already running, ignoring it.",
                                  iteration.getId(),
                                  iteration.getIteration());
                }
            });
        }
    }

    /**
     * Emits an error message, marks the iteration FAILED and saves it. It then fails and saves
     * each of its nodes that is still RUNNING or STOPPING. The warning at the end reads the status
     * after the change, so it always logs FAILED.
     */
    private void markAsFailed(@NotNull WorkFlowExecutionIteration iteration, String message) {
        messagesStore().onNext(NodeProcessorMessage.buildIterationError(
            iteration.getId(), "Auto Start", message, null
        ));
        iteration.getData().setProgressMsg(message);
        iteration.setStatus(WorkFlowExecutionIterationStatus.FAILED);
        iteration.updateNow();
        iteration.getNodes().forEach(executionNode -> {
            if (executionNode.getStatus().equals(ExecutionNodeStatus.RUNNING) ||
                executionNode.getStatus().equals(ExecutionNodeStatus.STOPPING)) {

                executionNode.setStatus(ExecutionNodeStatus.FAILED);
                executionNode.getState().setProgressMessage("Found status running, setting it as failed");
                executionNode.update();
            }
        });
        logger().warn("Found status: " + iteration.getStatus() + " iteration {}:{}, Changed its message: {}",
                      iteration.getId(),
                      iteration.getIteration(), iteration.getData().getProgressMsg());
    }

    /**
     * Fetched through the factory's loader on every call, keyed by the execution, rather than held
     * in a field.
     */
    public ExecutionStorage storage() {
        return workFlowFactory.getStorageLoader().get(base.getExecution());
    }
    public MessagesStorage messagesStore() {
        return storage().getMessagesStore();
    }

    public StatsStorage statsStorage() {
        return storage().getStatsStorage();
    }

    /**
     * Saves STOPPING first, raises the stopping flag, then shuts down triggers before iterations
     * using stopInputs.force. After a 200 ms pause it finalizes. A failed finalize is only logged
     * as a warning, and the stop message is still emitted with the total online time.
     */
    private void stopManager(ExecutionStorage storage, long startTime, boolean withErrors) {
        final long startStopProcessTime = TextHelper.startTime();

        try {
            WorkFlowExecution execution = base.getExecution();

            logger().info("Stopping execution manager ...");

            execution.setStatus(WorkFlowExecutionStatus.STOPPING);
            execution.updateAll();
            stopping = true;
            triggersPool.shutdownTriggers(stopInputs.force);
            iterationsPool.shutdown(stopInputs.force);

            try {
                try {
                    Thread.sleep(200);
                } catch (Exception ignored) {}

                finalizeStopping(storage, withErrors);
            } catch (Exception e) {
                logger().warn("Save failed, might be another job already saved this execution {}", e.getMessage());
            }
            String stoppedMessage = String.format("%s (Online For: %s)",
                                                  stopInputs.stopMessage, TextHelper.endTime(startTime));
            messagesStore().onNext(NodeProcessorMessage.buildExecutionInfo(
                "Manager Stopped", stoppedMessage
            ));

            logger().info("WorkFlow Manager stopped successfully, Cause: {} (Took {})", stopInputs.getStopMessage(),
                          TextHelper.endTime(startStopProcessTime));
        } catch (Throwable e) {
            logger().error("Process Manager failed to stop", e);
        }
    }

    public boolean isForceStopping() {
        return stopping && stopInputs.force;
    }

    /**
     * Example: run() caught an exception, so withErrors is true and the status becomes FAILED. On
     * the waitForStopFinish path withErrors is false, and a status that is already FAILED is left
     * unchanged, with no recoverable or paused flags applied. Stats are updated and the execution
     * saved in every case.
     */
    private void finalizeStopping(ExecutionStorage storage, boolean withErrors) {
        final WorkFlowExecution base = this.base.getExecution();

        base.setEndAt(Instant.now());

        if (withErrors) {
            base.setStatus(WorkFlowExecutionStatus.FAILED);
        } else {
            if (!base.getStatus().equals(WorkFlowExecutionStatus.FAILED)) {
                base.setStatus(WorkFlowExecutionStatus.OFFLINE);
                base.setRecoverable(stopInputs.recoverable);
                base.getData().setPaused(stopInputs.markPaused);
                setStatusMessage("Manager stopped successfully.");
            }
        }

        setUpdatedStats();
        base.updateAll();
    }

    /**
     * Closes the execution's logger. The log line then goes to the class logger.
     */
    public void remove() throws IOException {
        base.getExecution().closeLogger();
        log.trace("Removed {}", key());
    }

    /**
     * Synchronized on the manager, the same monitor that run() waits on. Since wait releases it,
     * calls are not blocked by the parked thread.
     */
    public synchronized void setStatusMessage(String message) {
        base.getExecution().getData().setStatusMessage(message);
    }

    /**
     * Example: a COMPLETED event with totalSize 2048 adds one completed and 2048 bytes. A FAILED
     * event adds one failed. A null status changes no counter. The finally block still saves and
     * publishes the stats in every case.
     */
    public synchronized void onNodeProgressUpdate(@NotNull IterationFinishStateChangeEvent event) {
        try {
            if (event.getStatus() != null) {
                if (event.getStatus().equals(WorkFlowExecutionIterationStatus.COMPLETED)) {
                    statsStorage().getCompleted().incrementAndGet();
                } else if (event.getStatus().equals(WorkFlowExecutionIterationStatus.FAILED)) {
                    statsStorage().getFailed().incrementAndGet();
                }
                if (event.getTotalSize() > 0L) {
                    statsStorage().getDataSizeBytes().addAndGet(event.getTotalSize());
                }
            }
        } finally {
            setUpdatedStats();
        }
    }

    /**
     * Polls every 200 ms for up to one minute. It throws as soon as the manager reports stopped,
     * or when the minute runs out. The local started shadows the field of the same name.
     */
    public void waitForStartFinished() {
        final Instant started = Instant.now();
        final Duration timeOut = Duration.ofMinutes(1);

        while (!isStartedFully()) {
            if (isStopped()) {
                throw new RuntimeException("Manager " + key() + " stopped while waiting for it to start.");
            }

            try {
                synchronized (this) {
                    this.wait(200);
                }
            } catch (Exception ignored) {}

            if (started.plus(timeOut).isBefore(Instant.now())) {
                throw new RuntimeException("Reached timeout of " + timeOut + "while waiting for the manager " + key() +
                                               " to start.");
            }
        }
    }

    /**
     * Does not stop the thread itself. The caller must already have caused run() to exit. A live
     * thread is polled until stopped, bounded by the configured stopping timeout. A thread that is
     * not alive cannot finalize its own state, so finalizeStopping runs here with withErrors
     * false.
     */
    public void waitForStopFinish(ExecutionStorage storage) throws Exception {
        final long startTime = TextHelper.startTime();

        if (this.isAlive()) {
            WorkFlowConfigs workFlowConfigs = getWorkFlowConfigs();
            Instant started = Instant.now();

            synchronized (this) {
                while (!stopped) {
                    try {
                        this.wait(200);
                    } catch (Exception ignored) {}

                    if (started.plus(workFlowConfigs.getStoppingTimeOut().get()).isBefore(Instant.now())) {
                        messagesStore().onNext(NodeProcessorMessage.buildExecutionError(
                           "Manager Stopped",
                           "Reached timeout while waiting for the manager to shutdown.", null));
                        throw new Exception("Reached timeout while waiting for the manager to shutdown.");
                    }
                }
            }
            if (logger().isTraceEnabled()) {
                logger().trace("waitForStopFinish completed took: {}.", TextHelper.endTime(startTime));
            }
        } else {
            logger().debug("The thread is not alive, we can't wait for shutdown, marking it as stopped.");
            finalizeStopping(storage, false);
        }
    }

    /**
     * Runs an age pass and a count pass in batches of 500, sharing one counter capped at 15000.
     * Example: 1200 old iterations come back as 500, 500 and 200, and the short batch ends the
     * loop. Each do-while fetches at least one batch, even when the counter already reached the
     * cap. storage.cleanUp runs even when removeOldIterations is false.
     */
    public void cleanUp(boolean removeOldIterations) throws ExecutionException {
        if (cleaningUp) {
            log.warn("Already cleaning up, skipping this request.");
            return;
        }
        try {
            WorkFlowExecution execution = base.getExecution();

            this.cleaningUp = true;
            execution.updateOnly();
            ExecutionStorage storage = storage();

            if (removeOldIterations) {
                final int limitIterationsBatch = 500;
                final int maximumIterationsToClean = 15000;
                final AtomicInteger counter = new AtomicInteger();

                if (cleanUpOlderThanDuration != null) {
                    long startTime = TextHelper.startTime();
                    int lastSize;

                    do {
                        List<WorkFlowExecutionIteration> iterations = WorkFlowExecutionIteration.olderThanIterations(
                            execution, cleanUpOlderThanDuration, limitIterationsBatch
                        );
                        lastSize = iterations.size();
                        if (!iterations.isEmpty()) {
                            logger().debug("Cleaning up {} iterations, older than {}", iterations.size(),
                                        cleanUpOlderThanDuration);
                            cleanIterationsList(counter, iterations, storage);
                        }

                    } while (!isStopping() && !isStopped() && (lastSize >= limitIterationsBatch)
                        && (counter.get() < maximumIterationsToClean));
                    if (counter.get() > 0) {
                        messagesStore().onNext(NodeProcessorMessage.buildExecutionInfo(
                            "Cleanup Job", "Finished cleaning " + counter.get() + " iterations, Older than: " + cleanUpOlderThanDuration + ", Took: " + TextHelper.endTime(startTime)
                        ));
                    }
                }

                // The counter carries over from the age pass, so the count reported below includes
                // iterations removed by that pass.
                if (cleanUpAfterLimit >= 10) {
                    long startTime = TextHelper.startTime();
                    int lastSize;

                    do {
                        List<WorkFlowExecutionIteration> iterations = WorkFlowExecutionIteration.greaterThanLimit(
                            execution, cleanUpAfterLimit, limitIterationsBatch);
                        lastSize = iterations.size();
                        if (!iterations.isEmpty()) {
                            logger().debug("Cleaning up {} iterations, limit {} ...", iterations.size(),
                                        cleanUpAfterLimit);
                            cleanIterationsList(counter, iterations, storage);
                        }
                    } while (!isStopping() && !isStopped() && (lastSize >= limitIterationsBatch)
                        && (counter.get() < maximumIterationsToClean));

                    if (counter.get() > 0) {
                        messagesStore().onNext(NodeProcessorMessage.buildExecutionInfo(
                            "Cleanup Job", "Finished cleaning " + counter.get() + " iterations, After Limit: " + cleanUpAfterLimit + ", Took: " + TextHelper.endTime(startTime)
                        ));
                    }
                }
            }
            storage.cleanUp();
            ExecutionChangePublisher.publishExecution(base.getExecution());
        } catch (Throwable e) {
            logger().error("Failed while running cleanup, will continue after restart or next periodic run.", e);
            messagesStore().onNext(NodeProcessorMessage.buildExecutionWarning(
                "Cleanup Job",
                "Failed while running cleanup, will continue after restart or next periodic run, error: " + e.getMessage()));
        } finally {
            this.cleaningUp = false;
        }
    }

    /**
     * Deletes the iterations in parallel, which is why the counter is atomic. Running iterations
     * are skipped and not counted. The logged count is the running total across calls, not this
     * batch alone.
     */
    private void cleanIterationsList(@NotNull AtomicInteger counter, @NotNull List<WorkFlowExecutionIteration> iterations, @NotNull ExecutionStorage storage) {
        long startTime = TextHelper.startTime();
        iterations.stream().parallel().forEach(iteration -> {
            if (iteration.isRunning()) {
                logger().warn("Found running iteration {}:{} while cleaning up, skipping it from cleanup.",
                       iteration.getId(),
                       iteration.getIteration());
                return;
            }
            iteration.deleteIteration(storage, logger());
            counter.getAndIncrement();
        });
        logger().info("Finished cleaning {} iterations, Max Limit: {}, Cleanup After Date: {}, Took: {}",counter.get(),
                cleanUpAfterLimit, cleanUpOlderThanDuration, TextHelper.endTime(startTime));
    }

    /**
     * Delegates to the base, so the manager prints the same way as its execution base.
     */
    @Override
    public String toString() {
        return base.toString();
    }

    @Getter
    @SuperBuilder(toBuilder = true)
    public static class StartInputs {
        @NonNull private final WorkFlowBase base;
        private final int revision;

        private final boolean autoCreateExecution;
        private final NodesConnectionsPropertiesInput nodesAndConnections;
        @NonNull private final User startedByUser;
        @NonNull private final String startMessage;
        private final DeployStateFrom preserveStateFrom;
        private final List<StateValue> stateValues;
        private final boolean autoStart;
        private final boolean startQueued;
        @Builder.Default
        private final boolean autoDisableStartedTriggers = false;
        private final boolean startAllTriggers;
        private final Set<String> startedTriggers;
        private final int recoverRetries;
    }

    /**
     * Stop options read while stopping. force goes to both pool shutdowns and to isForceStopping.
     * recoverable and markPaused are applied by finalizeStopping only on a stop without errors.
     * All flags default to false, and toString leaves out key and byUser.
     */
    @Getter
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Builder
    @ToString(exclude = {"key", "byUser"})
    public static class StopInputs {
        @NonNull private final WorkFlowBase.Key key;
        private final User byUser;
        @NonNull private final String stopMessage;
        @Builder.Default
        private final boolean recoverable = false;
        @Builder.Default
        private final boolean force = false;
        @Builder.Default
        private final boolean markPaused = false;
        @Builder.Default
        private final boolean closeStorage = false;
    }

}
