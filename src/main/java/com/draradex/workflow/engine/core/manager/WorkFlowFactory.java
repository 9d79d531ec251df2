/*
 * Keeps a registry of running workflow execution managers, keyed by workflow id and environment,
 * together with the loaders, executors, debouncer and JEXL engines those managers share. start
 * finds or creates the execution, stops any manager already under the same key, builds a new
 * manager, optionally starts it and then registers it. stop interrupts a manager, waits for it,
 * unregisters it and can close its storage. A periodic cleanup job resumes stopped production runs
 * up to the configured retry count and drops other stopped managers. shutdown cancels that job,
 * stops every manager and then closes the executors and loaders; the constructor publishes the
 * instance through the static current field.
 */
package com.draradex.workflow.engine.core.manager;

import akka.actor.ActorSystem;
import akka.actor.Cancellable;

import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.DateHelper;
import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.app.auth.GlobalController;
import com.draradex.noms.app.dbcon.DBConnectionLoader;
import com.draradex.workflow.engine.core.compiler.WorkFlowCompiler;
import com.draradex.workflow.engine.core.deployment.DeployService;
import com.draradex.workflow.engine.core.exceptions.ExecutionNotFoundException;
import com.draradex.workflow.engine.core.exceptions.LicenseExpiredException;
import com.draradex.workflow.engine.core.manager.executors.IterationsProcessingContext;
import com.draradex.workflow.engine.core.manager.executors.NodesProcessingContext;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.engine.core.storage.StorageLoader;
import com.draradex.workflow.engine.helpers.Debouncer;
import com.draradex.workflow.graphql.models.workflowinput.NodesConnectionsPropertiesInput;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;

import io.ebean.text.json.EJson;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.builder.configs.WorkFlowConfigs;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.WorkFlowExecutionStatus;

import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JxltEngine;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Application;

import scala.concurrent.duration.Duration;

@Singleton
public final class WorkFlowFactory {
    private final static Logger log = LoggerFactory.getLogger(WorkFlowFactory.class);
    /**
     * Per-key lock manager whose lock waits are bounded by one minute; the long variant on the
     * next line allows up to fifteen minutes for slower critical sections.
     */
    public final static KeyLockManager lockManager = KeyLockManagers.newLock(1, TimeUnit.MINUTES);
    public final static KeyLockManager lockManagerLong = KeyLockManagers.newLock(15, TimeUnit.MINUTES);

//
// ---- Instance section
//
    public static WorkFlowFactory current;

//
// ---- Props Section
    private final Application app;
    private final ActorSystem actorSystem;
    /**
     * These collaborators are created in the constructor with this factory passed in, so they can
     * reach back to its getters.
     */
    private final PluginsSystemService pluginsSystem;
    private final WorkFlowSessionLoader sessionLoader;
    private final StorageLoader storageLoader;
    private final DBConnectionLoader dbLoader;
    private final DeployService deployService;

//
// ---- Worker Section
//
    private final ConcurrentHashMap<WorkFlowBase.Key, WorkFlowExecutionManager> runningWorkflows = new ConcurrentHashMap<>();
    /**
     * Runs delayed tasks on timeoutExecutor. scheduleStopping registers its work here under an id
     * built from the workflow key.
     */
    public final Debouncer debounceService;
    /**
     * Handle of the periodic cleanUp task. shutdown cancels it first, so no sweep runs while
     * managers are being stopped.
     */
    private final Cancellable cleanUpJob;
    /**
     * Both executors come from the injected processing contexts. startAsync and the cleanup
     * schedule run on the iterations context.
     */
    private final Executor iterationsExecutorService;
    private final Executor nodesExecutorService;
    /**
     * Fixed pool of six threads. It backs the debouncer and is shut down only in shutdown.
     */
    private final ScheduledExecutorService timeoutExecutor;
    /**
     * Four low-priority threads for publishing updates, exposed publicly so other components can
     * schedule on it.
     */
    public final ScheduledExecutorService graphQlPublisherExecutor;

//
// ---- Jexl Compiler Section
    private final JexlEngine jexl;
    /**
     * Template engine built on top of jexl, so it shares that engine's configuration and class
     * loader.
     */
    private final JxltEngine jexlTemplateEngine;


    /**
     * The collaborators receive this before jexl, the executors and the debouncer are assigned, so
     * any of those fields read during their construction would still be null.
     */
    @Inject
    public WorkFlowFactory(
        Application app,
        @NotNull final IterationsProcessingContext iterationsProcessingContext,
        @NotNull final NodesProcessingContext nodesProcessingContext,
        @NotNull ActorSystem actorSystem,
        DBConnectionLoader dbLoader) throws IOException {

        this.app = app;
        this.actorSystem = actorSystem;
        this.dbLoader = dbLoader;
        pluginsSystem = new PluginsSystemService(this, dbLoader);
        sessionLoader = new WorkFlowSessionLoader(this);
        storageLoader = new StorageLoader(this);
        deployService = new DeployService(this);

        // The engine is built with the Play application class loader returned by classLoader().
        this.jexl = WorkFlowCompiler.initJexlEngine(this.classLoader());
        this.jexlTemplateEngine = WorkFlowCompiler.createJexlTemplateEngine(this.jexl);

        // From here on, other code can reach this singleton through the static current field.
        current = this;

        // The first sweep runs one minute after startup, then one runs every 90 seconds in
        // production and every 30 seconds otherwise. Sweeps run on the iterations processing
        // context.
        this.cleanUpJob =
            actorSystem.scheduler()
                .scheduleWithFixedDelay(
                    Duration.create(1, TimeUnit.MINUTES),
                    Duration.create((AppConfig.isProd) ? 90 : 30, TimeUnit.SECONDS),
                    this::cleanUp,
                    iterationsProcessingContext
            );

        this.iterationsExecutorService = iterationsProcessingContext.current();
        this.nodesExecutorService = nodesProcessingContext.current();
        this.timeoutExecutor = Executors.newScheduledThreadPool(6,
            new BasicThreadFactory.Builder().namingPattern("b2data-timeout-%d").build());
        // Must follow the timeoutExecutor assignment, because the debouncer is handed that pool.
        this.debounceService = new Debouncer(this.timeoutExecutor);
        // A thread priority of 1 is Thread.MIN_PRIORITY, so publishing yields to workflow work
        // under contention.
        this.graphQlPublisherExecutor = Executors.newScheduledThreadPool(4,
            new BasicThreadFactory.Builder().namingPattern("graphql-publisher-%d").priority(1).build());

        //Warm up the json serializer
        EJson.write(new Object());
        log.info("Initialized WorkflowFactory completed");
    }

    /**
     * Class loader of the running application
     *
     * @return the application ClassLoader
     */
    public ClassLoader classLoader() {
        return this.app.classloader();
    }

    /**
     * Blocks the caller while any previous manager under the same key stops and, when autoStart is
     * set, until the new manager finishes starting. The manager is registered and returned even
     * when it is not auto-started.
     */
    @NotNull
    public WorkFlowExecutionManager start(
        @NotNull final WorkFlowExecutionManager.StartInputs startInputs
    ) throws Exception {
        final long startTime = TextHelper.startTime();
        WorkFlowExecution execution;

        // The starting user is mandatory; a null value fails here with a NullPointerException
        // before anything is stopped or created.
        Objects.requireNonNull(startInputs.getStartedByUser(), "Start by user can't be null!");
        if (!startInputs.getBase().hasExecution()) {
            // Without an execution on the base, autoCreateExecution must be true. Otherwise start
            // fails before touching the running map.
            if (!startInputs.isAutoCreateExecution()) {
                throw new Exception("Can't start workflow without execution, " +
                    "and you specify to not auto create execution!");
            }
            // An existing execution for this environment is reused; a new one is created only when
            // the lookup returns null.
            execution = startInputs.getBase().getParent().getExecutionByEnv((startInputs.getBase().getEnv()));
            if (execution == null)
                execution = startInputs.getBase().getParent().getRuntime().
                    createExecutionByEnv(startInputs.getBase().getEnv(), startInputs.getStartedByUser(), startInputs.getRevision());
        } else {
            execution = Objects.requireNonNull(startInputs.getBase().getExecution(), "Execution can't be null!");
        }

        // Copies the inputs with the resolved execution attached; the manager and the state
        // restore use this copy.
        final WorkFlowExecutionManager.StartInputs input = startInputs.toBuilder()
            .base(startInputs.getBase().toBuilder().execution(execution).build()).build();

        // The key depends only on workflow id and environment, so it matches any manager already
        // running this workflow in the same environment.
        final WorkFlowBase.Key key = startInputs.getBase().key();
        // Cancels a pending debounced stop for this key, which would otherwise stop the new
        // manager a few seconds after it starts.
        this.removeScheduledStopping(key);
        try {
            final WorkFlowExecutionManager.StopInputs stopInputs = WorkFlowExecutionManager.StopInputs
                .builder().key(key).byUser(startInputs.getStartedByUser())
                .stopMessage("Stopping previous running workflow.").recoverable(false).markPaused(false)
                .build();
            // Stops the previous manager under this key as non-recoverable and not paused; when
            // none is registered, stop just returns null.
            this.stop(stopInputs);
        } catch (Throwable e) {
            log.warn("Exception while stopping the old running workflow {} will wait and continue.", execution.getWorkFlow().getId(), e);
            // A failed stop does not abort the start: after a short pause the new manager is built
            // and later replaces the old map entry.
            Thread.sleep(250);
        }

        /*
         * Make sure the workflow has been validated and the start inputs nodesAndConnections
         * been created after the validation to ensure we have the latest compiled
         * If there is no nodesAndConnections yet, create it after validation is done
         */
        NodesConnectionsPropertiesInput nodesAndConnections;
        // Only non-production executions may run caller-supplied nodes and connections. Production
        // always revalidates the stored workflow and builds them from it.
        if (!execution.isProd() && startInputs.getNodesAndConnections() != null) {
            nodesAndConnections = startInputs.getNodesAndConnections();
        } else {
            final WorkFlow workFlow = startInputs.getBase().getWorkFlow();
            workFlow.validate();
            log.trace("Workflow Validated");
            nodesAndConnections = new NodesConnectionsPropertiesInput(workFlow);
        }

        final WorkFlowExecutionManager manager =
            new WorkFlowExecutionManager(this, actorSystem, input.getBase(),
                nodesAndConnections, input.getStartedByUser(), input.getRecoverRetries());

        // Preserve old workflow state
        if (input.getPreserveStateFrom() != null) {
            // Copies state from the given source into the new manager's state repository before it
            // starts.
            manager.storage().getStateRepository()
                .restoreStateFrom(input.getPreserveStateFrom(), input.getStateValues(), true);
        }

        // waitForStartFinished blocks until the manager reports its start is done, so the
        // registration below happens after a completed start.
        if (input.isAutoStart() && !manager.isRunning()) {
            manager.setStartInputs(input);
            manager.start();
            manager.waitForStartFinished();
        }

        // put replaces any entry for the key. While start runs, lookups by key still see the old
        // manager or nothing.
        this.runningWorkflows.put(key, manager);
        log.info("Starting {} (Total: {}, Took: {})",
            manager, this.runningWorkflows.size(), TextHelper.endTime(startTime));
        return manager;
    }

    /**
     * start runs synchronously on the caller thread. The returned future then polls isStarted
     * every 20 ms on the iterations executor and completes with the manager. If three minutes pass
     * first, it completes exceptionally with a RuntimeException wrapping the timeout.
     */
    public CompletableFuture<WorkFlowExecutionManager> startAsync(
        @NotNull final WorkFlowExecutionManager.StartInputs input
    ) throws Exception {
        final WorkFlowExecutionManager manager = start(input);
        return CompletableFuture.supplyAsync(() -> {
            try {
                final Instant started = Instant.now();
                final java.time.Duration timeOut = java.time.Duration.ofMinutes(3);
                while (!manager.isStarted()) {
                    try {
                        Thread.sleep(20);
                    } catch (Exception ignored) {
                    }
                    // Example: polling began at 10:00:00 with a three-minute limit. The first
                    // check after 10:03:00 finds the deadline before now and throws.
                    if (started.plus(timeOut).isBefore(Instant.now())) {
                        throw new Exception("Reached timeout of " + timeOut + "while waiting for the manager " + manager + " to start.");
                    }
                }
                return manager;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, this.iterationsExecutorService);
    }

    /**
     * After five seconds, stops the manager under key with closeStorage true, then logs to the
     * given session logger. The debounce id "stopping-" + key is the same one
     * removeScheduledStopping looks for. Failures inside the task are rethrown as
     * RuntimeException.
     */
    public void scheduleStopping(final @NotNull Logger session, final @NotNull WorkFlowBase.Key key, boolean recoverable) {
        this.debounceService.debounce(this.getClass(), "stopping-" + key, () -> {
            try {
                this.stop(WorkFlowExecutionManager.StopInputs.builder().key(key)
                    .recoverable(recoverable).stopMessage("Scheduled stop from builder when closed")
                    .markPaused(false).closeStorage(true).build());
                session.info("Workflow {} in DEV has stopped.", key);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 5l, TimeUnit.SECONDS);
    }

    public void removeScheduledStopping(final @NotNull WorkFlowBase.Key key) {
        // Must match the id format used in scheduleStopping, or the pending stop would not be
        // found and removed.
        final String id = "stopping-" + key;
        if (this.debounceService.hasKey(this.getClass(), id)) {
            this.debounceService.remove(this.getClass(), id);
            log.info("Removed stopping {} with a debounce.", key);
        }
    }

    /**
     * Returns null when no manager is registered under the key. Otherwise it returns the removed
     * manager after it has stopped.
     */
    @Nullable
    public WorkFlowExecutionManager stop(
        @NotNull WorkFlowExecutionManager.StopInputs inputs
    ) throws Exception {
        if (this.runningWorkflows.containsKey((inputs.getKey()))) {
            final WorkFlowExecutionManager manager = this.runningWorkflows.get(inputs.getKey());
            // The execution is captured before the manager is removed, because closing its storage
            // happens after removal.
            final WorkFlowExecution execution = manager.getExecution();

            // The stop inputs are set before the interrupt, so the manager has the stop message
            // and flags while it stops.
            manager.setStopInputs(inputs);

            // Stop the workflow
            if (!manager.isStopped()) {
                manager.interrupt();
                // Only a manager that is not already stopped is interrupted and waited on. An
                // already stopped one is just unregistered.
                manager.waitForStopFinish(manager.storage());
            }

            manager.logger().trace("Removing the workflow manager from the list of running workflows.");
            this.runningWorkflows.remove(inputs.getKey());
            // Unregistering happens before manager.remove(), so lookups stop returning the manager
            // before it is torn down.
            manager.remove();

            if (inputs.isCloseStorage()) {
                this.getStorageLoader().closeExecutionStorage(execution);
            }
            log.info("Stopped {}, Inputs: {}, (Total: {})",
                manager, inputs, this.runningWorkflows.size());
            return manager;
        }
        return null;
    }


    //
    // ---- Getters Section
    //
    public WorkFlowExecutionManager get(Long workFlowId, final WorkFlowEnvironment env)
        throws ExecutionNotFoundException {
        // Builds the key from id and environment and delegates, so a workflow that is not running
        // throws instead of returning null.
        return get(WorkFlowBase.buildKey(workFlowId, env));
    }

    /**
     * Unlike get, this returns null when nothing runs under the key and never queries the
     * database.
     */
    public WorkFlowExecutionManager getIfPresent(Long workFlowId, final WorkFlowEnvironment env) {
        return runningWorkflows.get(WorkFlowBase.buildKey(workFlowId, env));
    }

    /**
     * Returns the manager only when it runs this exact execution. Example: the manager for
     * workflow 7 in PROD runs execution 12, so passing execution 11 returns null.
     */
    public WorkFlowExecutionManager getPerExecution(@NotNull final WorkFlowExecution execution) {
        final WorkFlowExecutionManager manager = runningWorkflows
            .get((WorkFlowBase.buildKey(execution.getWorkFlow().getId(), execution.getEnv())));
        if (manager!=null && manager.getExecution().getId().equals(execution.getId()))
            return manager;
        return null;
    }

    /**
     * Returns the registered manager or throws ExecutionNotFoundException. The message says
     * whether the workflow does not exist, is a production workflow that is not deployed, or is
     * simply offline.
     */
    public WorkFlowExecutionManager get(WorkFlowBase.Key key)
        throws ExecutionNotFoundException {
        if (runningWorkflows.containsKey(key)) {
            return runningWorkflows.get(key);
        }
        WorkFlowParent workFlowParent = WorkFlowParent.getById(key.getWorkFlowId());
        if (workFlowParent != null) {
            if (key.getEnv().equals(WorkFlowEnvironment.PROD) && !workFlowParent.deployed()) {
                throw new ExecutionNotFoundException("The workflow " +workFlowParent.getName()+", Id: "
                    + key.getWorkFlowId() + ", is not deployed!");
            }
            throw new ExecutionNotFoundException("The workflow " +workFlowParent.getName()+", Id: "
                + key.getWorkFlowId() + ", Environment: "+key.getEnv()+" is offline!");
        } else {
            throw new ExecutionNotFoundException("The workflow " + key + ", doesn't exists!");
        }
    }

    /**
     * Find workflows without ended execution and resume running it
     * only if the workflow Auto Recover is turn ON
     */
    public CompletableFuture<Boolean> recoverLiveExecutionsAsync() {
        // No executor is passed, so recovery runs on the common ForkJoinPool and does not block
        // the caller.
        return CompletableFuture.supplyAsync(this::recoverLiveExecutions);
    }

    @NotNull
    private Boolean recoverLiveExecutions() {
        List<WorkFlowParent> liveWorkFlows= WorkFlowParent.getRecoverable();
        if (!liveWorkFlows.isEmpty()) {
            // The license check only logs an error here; the recovery loop below still runs.
            if (!hasB2dataOrB2OutputLicense()) {
                log.error("Your license to use B2Data has expired, " +
                    "we can't auto restore your {} running workflows.", liveWorkFlows.size());
            }
            // Each recoverable workflow is handled in parallel, and a failure in one does not stop
            // the others.
            liveWorkFlows.parallelStream().forEach(liveWorkflow -> {
                WorkFlowExecution liveExecution = liveWorkflow.getRuntime().getProdExecution();
                try {
                    // An execution left LIVE is first reset to OFFLINE and persisted, so its
                    // stored status is consistent before any resume.
                    if (liveExecution.getStatus().equals(WorkFlowExecutionStatus.LIVE)) {
                        liveExecution.setStatus(WorkFlowExecutionStatus.OFFLINE);
                        liveExecution.getData().setStatusMessage(
                            "Found stuck on Online while recovering, setting it to offline.");
                        liveExecution.updateAll();
                        log.info("Found {} stuck on Online while recovering, setting it to offline.", liveExecution.getId());
                    }

                    final WorkFlow workFlowProd = liveWorkflow.current(WorkFlowEnvironment.PROD);
                    // Only workflows whose production config enables auto recovery are resumed.
                    // The others keep the OFFLINE status set above.
                    if (workFlowProd.getConfigs().getAutoRecoverOnFailure().get()) {
                        log.debug("Recovering execution {} ...", liveExecution.getId());
                        final WorkFlowBase base = WorkFlowBase.build(liveWorkflow, workFlowProd, liveExecution);
                        // Resumes with no user, so the stored startedBy is kept, and with a retry
                        // count of 0 because this is a fresh recovery.
                        this.resumeExecution(base, null, null,
                            workFlowProd.getConfigs().getAutoStartQueued().get(), 0);
                    }
                } catch (Throwable e) {
                    // Any failure, including in the status reset, marks the execution FAILED and
                    // non-recoverable, so later recovery runs skip it.
                    liveExecution.setStatus(WorkFlowExecutionStatus.FAILED);
                    liveExecution.setRecoverable(false);
                    liveExecution.getData().setStatusMessage(
                        "Failure while auto recovery, error: " + e.getMessage());
                    liveExecution.updateAll();
                    liveExecution.logger().warn("Failure while auto recovery, " +
                        "marking it as failed.", e);
                    log.error("Failed while recovering executionId {}",liveExecution.getId(), e);
                }
            });
        }
        // Always returns true; individual failures are only recorded on the executions and in the
        // log.
        return true;
    }

    /**
     * Sets every execution in the stopping state to OFFLINE and persists it. A failure is logged
     * and ends the loop for any remaining executions.
     */
    public void fixStoppingWorkflows() {
        try {
            final List<WorkFlowExecution> stoppingExecutions = WorkFlowExecution.getStopping();
            for (WorkFlowExecution stoppingExecution : stoppingExecutions) {
                stoppingExecution.setStatus(WorkFlowExecutionStatus.OFFLINE);
                stoppingExecution.updateAll();
                log.warn("Found stopping execution {}, set it to offline.", stoppingExecution.getId());
            }
        } catch (Exception e) {
            log.error("Failed while fix stuck workflows", e);
        }
    }


    //
    // ---- Operation Section (Play/Pause/Recover/Reset/etc ...)
    //

    /**
     * Resume the execution of the given workflow base
     */
    public void resumeExecution(final @NotNull WorkFlowBase base,
                                final NodesConnectionsPropertiesInput nodesAndConnections,
                                final User resumedByUser,
                                final boolean autoStartQueued,
                                final int recoverRetries) throws Exception {
        // The base must carry an execution. Its startedBy user is either kept or replaced below,
        // and then used as the starting user.
        final WorkFlowExecution liveExecution = base.getExecution();

        liveExecution.logger().info("-");
        // startedBy is replaced only when a user is given and its username differs from the stored
        // one, or nothing is stored yet.
        if (resumedByUser != null && (liveExecution.getStartedBy() == null ||
            !liveExecution.getStartedBy().getUsername().equals(resumedByUser.getUsername()))) {
            liveExecution.logger().info("- Changed started by from {} to {}",
                (liveExecution.getStartedBy() != null) ? liveExecution.getStartedBy().getUsername() : "",
                resumedByUser.getUsername());
            liveExecution.setStartedBy(resumedByUser);
        }

        liveExecution.getData().setStatusMessage("Execution resumed.");
        // If no user was passed and the execution has no startedBy, this dereference throws before
        // anything is started.
        liveExecution.logger().info("Resuming execution by user {} ...",
            liveExecution.getStartedBy().getUsername());
        // The future from startAsync is not awaited. The synchronous part of start still blocks
        // here, but the three-minute start timeout is never reported to this caller.
        startAsync(WorkFlowExecutionManager.StartInputs.builder().base(base)
            .startedByUser(liveExecution.getStartedBy()).startMessage("Resuming execution")
            .nodesAndConnections(nodesAndConnections).autoStart(true).autoDisableStartedTriggers(false)
            .startQueued(autoStartQueued).startedTriggers(null).recoverRetries(recoverRetries)
            .build());
    }

    public static boolean hasB2dataOrB2OutputLicense() {
        // Valid when the GlobalController check passes together with the trial flag; otherwise the
        // result falls back to the data-license flag.
        if (GlobalController.hasb2Win() && trialLicense()) return true;
        return hasB2DataLicense();
    }

    public static boolean hasB2DataLicense() {
        // Boolean.parseBoolean returns false for a missing property, so the license is absent
        // unless the property is exactly "true", ignoring case.
        return Boolean.parseBoolean(System.getProperty("hasB2Data"));
    }

    /**
     * With silent true this only reports the expiry flag. Otherwise an expired license throws
     * LicenseExpiredException, and a valid one returns false.
     */
    public static boolean isLicenseExpired(boolean silent) throws LicenseExpiredException {
        boolean expired = Boolean.parseBoolean(System.getProperty("b2DataIsExpired"));
        if (expired && !silent) {
            throw new LicenseExpiredException("Your license to use B2Data has expired.");
        }
        return expired;
    }

    public static LocalDate expireDate() throws ParseException {
        // Parsing is delegated to DateHelper, which may throw ParseException for a malformed
        // property value.
        return DateHelper.parsePropertyExpireDate("b2DataExpireDate");
    }

    public static boolean trialLicense() {
        return Boolean.parseBoolean(System.getProperty("b2DataTrial"));
    }

    /**
     * Looping over all running workflows and check if there is workflow that should
     *      stop, clean it from the map
     */
    private void cleanUp() {
        // Iterating the ConcurrentHashMap values is weakly consistent, so entries removed during
        // the loop do not break the iteration.
        try {
            log.trace("Running cleanup ...");
            for (WorkFlowExecutionManager manager : this.runningWorkflows.values()) {
                // Managers that are loaded and not in the middle of stopping get their periodic
                // internal cleanup.
                if (manager.isLoaded() && !manager.isStopping()) {
                    manager.cleanUp(true);
                }
                if (manager.isStopped()) {
                    WorkFlowConfigs workFlowConfigs = manager.getWorkFlowConfigs();
                    //Try to recover prod runs
                    if (!manager.isDev() && manager.getWorkFlowParent().deployed()
                        && workFlowConfigs.getAutoRecoverOnFailure().get()) {
                        // Example: with a retry count of 3, retries 0, 1 and 2 resume the run with
                        // counts 1, 2 and 3. At 3 only the error is logged.
                        if (manager.getRecoverRetries() < workFlowConfigs.getAutoRecoverRetryCount().get()) {
                            int recoverCount = manager.getRecoverRetries() + 1;
                            manager.logger().warn("Found stopped manager " +
                                "{}, trying to recover it for retry {} ...", manager.key().getWorkFlowId(),
                                recoverCount);

                            // The resume goes through start, which stops the old manager under
                            // this key and registers the new one in its place.
                            this.resumeExecution(
                                manager.getBase(),
                                null, null,
                                workFlowConfigs.getAutoStartQueued().get(),
                                recoverCount);
                        } else {
                            manager.logger().error("Failed to recover workflow {}, " +
                                    "tried for {} times.", manager.key().getWorkFlowId(),
                                manager.getRecoverRetries());
                        }
                        // Both branches skip removal, so a production manager that has used up its
                        // retries stays in the map and is logged again on each sweep.
                        continue;
                    }
                    log.warn("Found stopped manager {}, should be cleaned up", manager.key());
                    this.runningWorkflows.remove(manager.key());
                }
            }
            // Other cleanup
            this.sessionLoader.cleanUp();
            this.storageLoader.cleanUp();
            this.dbLoader.cleanUp();
        } catch (Throwable e) {
            log.error("Failed while running cleanup periodic job", e);
        }
    }

    /**
     * Total workflows running at the moment
     *
     * @return Number of running workflows
     */
    public int totalRunning() {
        // The size reflects registered managers, including stopped ones not yet swept.
        return this.runningWorkflows.size();
    }

    /**
     * Get current running workflow list
     *
     * @return Map running workflow list
     */
    public ConcurrentHashMap<WorkFlowBase.Key, WorkFlowExecutionManager> runningList() {
        // Returns the live map rather than a copy, so changes made by callers alter the registry
        // itself.
        return this.runningWorkflows;
    }

    /**
     * Shutdown and stop all workflows in parallel
     */
    public void shutdown() {
        long starTime = TextHelper.startTime();
        final int total = this.totalRunning();
        log.debug("Shutting down {} workflows ...", total);
        // Cancelled before stopping the managers, so the cleanup sweep cannot resume a manager
        // that is being shut down.
        this.cleanUpJob.cancel();
        // Managers are stopped as recoverable and not paused, with no user, so recovery can resume
        // them on the next start. One failure is logged without affecting the others.
        this.runningWorkflows.entrySet().parallelStream().forEach(entry -> {
            final WorkFlowExecutionManager manager = entry.getValue();
            try {
                this.stop(WorkFlowExecutionManager.StopInputs.builder().key(manager.key())
                    .byUser(null).stopMessage("Server shutting down").recoverable(true)
                    .markPaused(false).force(false).build());
            } catch (Throwable e) {
                log.error("Failed while shutting down {}", manager.key(), e);
            }
        });

        // forEach returns only after every stop has finished, so the pools and loaders close after
        // all managers have stopped.
        this.timeoutExecutor.shutdown();
        this.storageLoader.shutDownDbs();
        this.sessionLoader.shutdown();
        this.graphQlPublisherExecutor.shutdown();
        this.dbLoader.shutdown();
        log.info("Finished shutting down {} workflows (Took: {})", total, TextHelper.endTime(starTime));
    }

    /**
     * Looping over all running executions before starting
     *      and set them to offline!
     */
    public void checkStuckRunningExecutions() {
        // Meant to run before any workflow starts, since it sets every execution in a running
        // state to OFFLINE, including any that a live manager owns.
        final List<WorkFlowExecution> runningExecutions = WorkFlowExecution.getAllRunning();
        for (WorkFlowExecution runningExecution : runningExecutions) {
            runningExecution.setStatus(WorkFlowExecutionStatus.OFFLINE);
            runningExecution.updateOnly();
            runningExecution.logger().warn("Found stuck on running while starting, setting it to offline.");
        }
    }

    public Application getApp() {
        return app;
    }

    public ActorSystem getActorSystem() {
        return actorSystem;
    }

    public PluginsSystemService getPluginsSystem() {
        return pluginsSystem;
    }

    public WorkFlowSessionLoader getSessionLoader() {
        return sessionLoader;
    }

    public StorageLoader getStorageLoader() {
        return storageLoader;
    }

    public DBConnectionLoader getDbLoader() {
        return dbLoader;
    }

    public DeployService getDeployService() {
        return deployService;
    }

    /**
     * The same live map that runningList returns.
     */
    public ConcurrentHashMap<WorkFlowBase.Key, WorkFlowExecutionManager> getRunningWorkflows() {
        return runningWorkflows;
    }

    public Debouncer getDebounceService() {
        return debounceService;
    }

    public Cancellable getCleanUpJob() {
        return cleanUpJob;
    }

    public Executor getIterationsExecutorService() {
        return iterationsExecutorService;
    }

    public Executor getNodesExecutorService() {
        return nodesExecutorService;
    }

    public ScheduledExecutorService getTimeoutExecutor() {
        return timeoutExecutor;
    }

    public JexlEngine getJexl() {
        return jexl;
    }

    public JxltEngine getJexlTemplateEngine() {
        return jexlTemplateEngine;
    }
}
