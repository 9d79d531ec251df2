package com.draradex.workflow.engine.core.manager;

import akka.actor.ActorSystem;
import akka.actor.Cancellable;
import akka.dispatch.MessageDispatcher;

import com.draradex.core.helpers.AppConfig;
import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.LicenseExpiredException;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.engine.core.processor.ProcessorFactory;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorTrigger;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.executions.triggers.TriggerExecutionState;
import models.workflow.executions.triggers.TriggerStatus;
import models.workflow.executions.triggers.WorkFlowExecutionTrigger;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one running processor per processId and runs the runnable ones on a shared interval. The
 * map holds what is running, and the stopping set holds ids that are being shut down.
 */
public final class TriggersThreadPool {
    private static final Logger log = LoggerFactory.getLogger(TriggersThreadPool.class);

    private final ConcurrentHashMap<String, NodeProcessorTrigger<?, ?>> activeTriggers;
    private final Set<String> stopping;
    private final WorkFlowExecutionManager manager;
    /**
     * This is created lazily by the first runnable trigger and stays null when only non-runnable
     * triggers have started.
     */
    private Cancellable intervalExecutorInitializer;

    public TriggersThreadPool(@NotNull WorkFlowExecutionManager manager) {
        this.activeTriggers = new ConcurrentHashMap<>();
        this.stopping = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.manager = manager;
    }

    /**
     * The null check makes this a one-time setup, so later runnable triggers reuse the same
     * schedule. The check is not synchronized, so two concurrent first starts could each schedule
     * a job.
     */
    private void initIntervalExecutor() {
        if (intervalExecutorInitializer == null) {
            Duration schedulerInterval = manager.getWorkFlowConfigs().getTriggersSchedulerInterval().get();
            logger().info("Starting interval executor with period: {} ...", schedulerInterval);
            ActorSystem actorSystem = manager.getActorSystem();
            MessageDispatcher dispatcher = actorSystem.dispatchers().lookup("workflow.triggers");
            // The first scan runs 5 seconds after setup. After that, each scan begins the
            // configured interval after the previous one ends, so a slow scan pushes the next one
            // back and scans never overlap.
            intervalExecutorInitializer = actorSystem.scheduler().scheduleWithFixedDelay(
                    scala.concurrent.duration.Duration.create(5, TimeUnit.SECONDS), //Initial delay 5 seconds
                    scala.concurrent.duration.Duration.create(schedulerInterval.toMillis(), TimeUnit.MILLISECONDS), //Interval delay
                    this::schedulerProcess, //scheduling function
                    dispatcher //dispatcher service
            );
        }
    }

    public Set<String> getActiveTriggers() {
        // This returns a snapshot copy, so callers can iterate it while triggers are added or
        // removed.
        return new HashSet<>(activeTriggers.keySet());
    }

    /**
     * This method will run from scheduler interval
     * checks if any isRunnable processors and running check method
     */
    private void schedulerProcess() {
        // Everything is caught so that a single failing scan is logged and does not end the
        // repeating schedule.
        try {
            if (
                    AppConfig.shuttingDown || manager.isStopping() || manager.isStopped() || activeTriggers.isEmpty()
            )
                return;

            IterationsThreadPool iterationsPool = manager.getIterationsPool();
            long queueCount = iterationsPool.getQueueSize();
            long activeSize = iterationsPool.getActiveSize();
            // This is back-pressure. When the iterations queue has reached the configured buffer,
            // the whole scan is skipped instead of queuing more work. For example, with a buffer
            // of 100, a queue of 100 skips the scan and a queue of 99 runs it.
            if (queueCount < manager.getWorkFlowConfigs().getBackPressureBuffer().get()) {
                // Iterating the concurrent map's values is weakly consistent, so triggers added or
                // removed during the scan may or may not be visited.
                for (NodeProcessorTrigger<?, ?> activeTrigger : activeTriggers.values()) {
                    if (activeTrigger.isRunnable()) {
                        activeTrigger.scheduledProcess();
                        logger().trace("Running process on processId: {}", activeTrigger.getId());
                    }
                }
            } else {
                logger().warn("The Execution buffer is full (Active {}, Queued {}) skipping this scheduler scan, until freeing up.", activeSize, queueCount);
            }
        } catch (Throwable e) {
            logger().error("Failure occurred while running scheduling check of triggers processors", e);
        }
    }

    /**
     * Creates or gets the trigger execution for the given processId
     * from the current execution
     *
     * @param processId Id of the trigger (processId)
     * @return The trigger execution of the processId
     */
    private WorkFlowExecutionTrigger createTriggerExecution(String processId) {
        return manager.getExecution().createOrGetTriggerExecution(logger(), processId);
    }

    /**
     * Will iterate over active triggers and restart them, where things has changed
     * or start new trigger if not started yet
     *
     * @param startedByUser        Authenticated User
     * @param autoStartTriggers Set of all trigger processIds that
     *                             should be started (from workflow model)
     * @throws ExecutionException on execution failure
     */
    public void initTriggers(
            @NotNull User startedByUser,
            boolean autoDisableStartedTriggers,
            boolean startAllTriggers,
            Set<String> autoStartTriggers
    ) throws ExecutionException {
        ConcurrentHashMap<String, NodeConfiguration<? extends AbstractNodeConfigurationData>>
                storedNodes = manager.getNodes();

        /**
         * Check all current nodes for start/stop types and start their processors if allowed (enabled)
         * and allowed to start automatically
         */
        for (Map.Entry<String, NodeConfiguration<? extends AbstractNodeConfigurationData>> entry : storedNodes.entrySet()) {
            String nodeProcessId = entry.getKey();
            NodeConfiguration<? extends AbstractNodeConfigurationData> node = entry.getValue();

            try {
                if (node.hasStartStop()) {
                    if (node.getUi().isValid()) { //Check for validity

                        // This creates the trigger execution record if none exists yet, so every
                        // valid start/stop node has one even if it never starts.
                        WorkFlowExecutionTrigger triggerExecution = createTriggerExecution(node.getInstanceId());

                        TriggerExecutionState.TriggerAction lastAction = triggerExecution.getState().getLastAction();

                        //Check if allowed to autoStart
                        boolean autoStartTrigger = (autoStartTriggers != null && autoStartTriggers.contains(nodeProcessId)) || startAllTriggers;
                        // INIT marks a trigger that has never been started or stopped. Only this
                        // state allows the autostart list or startAllTriggers to start it.
                        boolean isInit = lastAction != null && lastAction.equals(TriggerExecutionState.TriggerAction.INIT);
                        // A trigger whose last action was START is resumed even when it is not in
                        // the autostart set.
                        boolean wasStarted = lastAction != null && lastAction.equals(TriggerExecutionState.TriggerAction.START);

                        /**
                         * If trigger is allowed to start automatically or have started before
                         */
                        if ((autoStartTrigger && isInit) || wasStarted) {

                            // In this mode, a trigger that would have started is instead recorded
                            // as stopped and auto-disabled, and no processor is created.
                            if (autoDisableStartedTriggers) {
                                triggerExecution.getState().setLastAction(TriggerExecutionState.TriggerAction.STOP);
                                triggerExecution.getState().setAutoDisabled(true);
                                triggerExecution.updateStopped();
                                logger().info("Auto disabled trigger {} from init allowAutoStart = false", nodeProcessId);
                            } else {
                                startOrRestartIfChanged(node, triggerExecution, startedByUser);
                            }
                        }
                    } else {
                        //Check if it was running and stop it
                        if (isRunning(nodeProcessId)) {
                            logger().info("Stopping trigger {} because it is not valid, and found running.", nodeProcessId);
                            stopTriggerById(nodeProcessId, startedByUser);
                        }
                    }
                }
            } catch (Exception e) {
                logger().error("Failed while running trigger {}, {}", nodeProcessId, node.getNodeTypeId(), e);
                manager.messagesStore().onNext(NodeProcessorMessage.buildExecutionError(
                        "Start Trigger Failed", String.format("Failed while running trigger %s, %s, Error: %s", nodeProcessId, node.getNodeTypeId(), e.getMessage()), e)
                );
            }
        }

        /**
         * After we already started or stopped the triggers processors
         * we need to check if there are any old execution triggers
         * what no longer exists - Delete them
         */
        List<WorkFlowExecutionTrigger> triggersExecutions = new ArrayList<>(manager.getExecution().triggers());
        for (int i = 0; i < triggersExecutions.size(); i++) {
            WorkFlowExecutionTrigger trigger = triggersExecutions.get(i);
            if (trigger != null) {
                try {
                    // An execution trigger whose node no longer exists in the workflow is stopped
                    // if running and then deleted.
                    if (!storedNodes.containsKey(trigger.getProcessId())) {

                        if (isRunning(trigger.getProcessId())) {
                            this.stopTriggerById(trigger.getProcessId(), startedByUser);
                        }

                        manager.getExecution().deleteTriggerById(
                                this.logger(),
                                trigger.getProcessId()
                        );
                    }
                } catch (Exception e) {
                    logger().error("Failed while deleting and stopping trigger {}", trigger.getProcessId(), e);
                }
            }
        }

    }

    /**
     * Start or Restart the Node and trigger processors
     * based on processId and found differences
     *
     * @param node             Current Node Configuration
     * @param triggerExecution Trigger Execution
     * @param user Started the new changes
     * @throws Exception Thrown in case any error in the run process
     */
    private void startOrRestartIfChanged(
            @NotNull NodeConfiguration<? extends AbstractNodeConfigurationData> node,
            WorkFlowExecutionTrigger triggerExecution,
            User user
    ) throws Exception {
        //Check the processor we already have since may have been changed.
        NodeProcessorTrigger<?, ?> processor = this.getActiveProcessor(node.getInstanceId());
        if (processor != null) {
            //restart if changed
            if (
                    processor.getRunningRevision() < node.getRevision()
            ) {
                manager.messagesStore().onNext(NodeProcessorMessage.buildTriggerInfo(
                        triggerExecution.getProcessId(),
                        "Config Changed",
                        "Restarting trigger since config has changed from revision "
                                + processor.getRunningRevision() + " to " + node.getRevision() + "."
                ));
                // The processor is removed from the active map by the force stop; without that,
                // startTrigger would see it as still running and return.
                stopTrigger(triggerExecution, user, false, false, true);
                try {
                    // There is a short pause between stop and start. An interrupt during the sleep
                    // is swallowed.
                    Thread.sleep(100);
                } catch (Exception ignored) {
                }
                startTrigger(triggerExecution, user);
            }
        } else {
            logger().info("Starting trigger {} from initTriggers ...", node.getInstanceId());
            startTrigger(triggerExecution, user);
        }
    }

    /**
     * This method will start a trigger from set of configs (revision, node type, etc...)
     * create processor, add it to active list, set config per processor, etc
     *
     * @param triggerExecution Trigger Execution object that needs to be started
     * @param startedBy        Who started this trigger (user)?
     * @throws Exception Thrown if the trigger is not valid, not licensed or failed to start;
     *                   an already running trigger just returns without start
     */
    private void startTrigger(
            @NotNull WorkFlowExecutionTrigger triggerExecution,
            @NotNull User startedBy
    ) throws Exception {
        try {
            // Starting a trigger that is already active is a no-op, not an error.
            if (isRunning(triggerExecution.getProcessId())) {
                logger().warn("Trigger " + triggerExecution.getProcessId() + " already started.");
                return;
            }

            this.removeStopping(triggerExecution.getProcessId());

            NodeConfiguration<AbstractNodeConfigurationData> triggerNode = manager.getNodeConfig(triggerExecution.getProcessId());

            if (!triggerNode.getUi().isValid()) {
                throw new Exception("Trigger is "+triggerNode.getUi().getValidationCause());
            }

            if (!triggerNode.getNodeType().licensed()) {
                throw new LicenseExpiredException("You don't have a license to use the trigger " +
                        triggerNode.getNodeType().getId());
            }

            //Create instance of the processor (by node type) per trigger
            NodeProcessorTrigger<?, ?> triggerProcessor = ProcessorFactory.createTriggerInstance(
                    manager,
                    triggerNode,
                    triggerExecution
            );

            //Add it to the active processors
            this.addActive(triggerProcessor);

            triggerProcessor.setAutoDisabled(false);
            try {
                triggerProcessor.setThreadName();
                //Starting of the triggers and update the trigger started state
                triggerProcessor.setLastAction(TriggerExecutionState.TriggerAction.START);   //Set that trigger was started

                // The interval scheduler is only created once some runnable trigger exists.
                if (triggerProcessor.isRunnable()) {
                    initIntervalExecutor();
                }

                triggerProcessor.updateStartedBy(startedBy);

                //Custom start function - done inside each processor structure
                triggerProcessor.start();

                logger().info("Allocating processId: {} (Runnable: {})", triggerExecution.getProcessId(), triggerProcessor.isRunnable());
                manager.messagesStore().onNext(NodeProcessorMessage.buildTriggerInfo(
                        triggerExecution.getProcessId(),
                        "Trigger Started",
                        "Trigger " + triggerExecution.getProcessId() + " Starting by " + startedBy.getUsername() + " (Runnable: " + triggerProcessor.isRunnable() + ")"
                ));
            } finally {
                triggerProcessor.unSetThreadName();
            }

        } catch (Exception e) {
            logger().error("Failed while starting trigger {}", triggerExecution.getProcessId(), e);

            //We already have triggerExecution with latest config status.
            publishTriggerStatus(triggerExecution, TriggerStatus.FAILED, e.getMessage());

            //Need to remove it.
            if (isRunning(triggerExecution.getProcessId())) {
                this.stopTrigger(triggerExecution, startedBy, false, false, true);
            }

            throw e;
        }
    }


    /**
     * This is private method will make sure to set
     * the latest trigger status messages
     * <p>
     * This should not be used in case Trigger Processor is available
     *
     * @param triggerExecution From Trigger Context
     * @param message          A custom message to be sent with the trigger status
     * @param status           Status of the triggerExecution
     */
    private void publishTriggerStatus(@NotNull WorkFlowExecutionTrigger triggerExecution, TriggerStatus status, String message) {
        triggerExecution.setStatus(status);
        triggerExecution.getState().setLastMessage(message);
        triggerExecution.updateNow();
    }


    /**
     * This method will stop trigger process from trigger execution (context Id)
     * and will update last state per node for start/stop index
     *
     * @param triggerExecution Trigger execution of the processor to stop
     * @param stoppedBy        Who stopped this trigger (user)?
     * @param manually         If it stopped manually or from engine destroy
     * @throws Exception IF trigger is not running
     */
    private void stopTrigger(@NotNull WorkFlowExecutionTrigger triggerExecution, User stoppedBy, boolean manually, boolean paused, boolean force) throws Exception {
        String processId = triggerExecution.getProcessId();
        // The running check is against the in-memory map, not the stored status. A record stored
        // as RUNNING with no live processor is reset to stopped before the error is raised.
        if (!isRunning(processId)) {
            if (triggerExecution.getStatus().equals(TriggerStatus.RUNNING)) {
                triggerExecution.updateStopped();
                logger().warn("Found in db stuck as running, setting it to stopped.");
            }
            throw new Exception("Trigger " + processId + " is not running!");
        }
        NodeProcessorTrigger<?, ?> processor = this.getActiveProcessor(processId);

        try {
            // While the stopping mark is set, isTriggerStopped reports true for this id.
            this.setStopping(processId);

            String stopMessage = stoppedBy != null ? "Stopped by " + stoppedBy.getUsername() : "";
            logger().debug("Stopping trigger processId: {}", processId);
            if (processor != null) {
                processor.setThreadName();

                processor.abort(StopEvent.builder().force(force).build());

                if (!manually && processor.executionTrigger().getState().isAutoDisabled()) {
                    stopMessage = "Auto Disabled";
                }

                // On a pause (a shutdown stop), the auto-disabled flag is cleared after the stop
                // message has been chosen.
                if (paused) {
                    processor.setAutoDisabled(false);
                }

                processor.updateTriggerStatus(TriggerStatus.STOPPED, stopMessage);

                // Only a manual stop records STOP as the last action. An engine stop keeps START,
                // so the next initTriggers resumes the trigger.
                if (manually) {
                    processor.setLastAction(TriggerExecutionState.TriggerAction.STOP);
                }

                processor.updateState();
            } else {
                publishTriggerStatus(triggerExecution, TriggerStatus.STOPPED, stopMessage);
            }

            logger().info("Trigger processId: {} stopped successfully", processId);

            String stoppedByStr = stoppedBy != null ? "Stopped by " + stoppedBy.getUsername() : "System";
            manager.messagesStore().onNext(NodeProcessorMessage.buildTriggerInfo(
                    triggerExecution.getProcessId(),
                    "Trigger Stopped",
                    "Trigger " + triggerExecution.getProcessId() + " " + stoppedByStr + " (Manually: " + manually + ")"
            ));
        } catch (Exception e) {
            Thread.sleep(100);

            logger().error("Failed while stopping trigger {}", processId, e);
            manager.messagesStore().onNext(NodeProcessorMessage.buildTriggerInfo(
                    triggerExecution.getProcessId(),
                    "Trigger Stopped",
                    "Trigger " + triggerExecution.getProcessId() + " Failed to stop: " + e.getMessage()
            ));
            if (processor != null) {
                processor.updateTriggerStatus(TriggerStatus.FAILED, e.getMessage());
                processor.updateState();
            } else {
                publishTriggerStatus(triggerExecution, TriggerStatus.FAILED, e.getMessage());
            }
            throw e;
        } finally {
            // The processor always leaves the active map, even when abort fails. removeActive also
            // calls onDestroy and clears the stopping mark.
            if (processor != null) {
                this.removeActive(processor);
                processor.unSetThreadName();
            }
        }
    }


    /**
     * Start a trigger processor
     * from old existing trigger execution
     * (it will reload config (instance info))
     *
     * @param processId Processor Id to start the node
     */
    public void startTriggerById(String processId, User startedBy) throws Exception {
        WorkFlowExecutionTrigger triggerExecution = createTriggerExecution(processId);
        this.startTrigger(triggerExecution, startedBy);
    }

    /**
     * Stop a node processor
     * and also will update the manager state of the node
     *
     * @param processId Processor Id to stop the node
     */
    public void stopTriggerById(String processId, User user) throws Exception {
        WorkFlowExecutionTrigger triggerExecution = createTriggerExecution(processId);
        this.stopTrigger(
                triggerExecution,
                user,
                true,
                false,
                true
        );
    }


    /**
     * Try to return current processor by processId
     *
     * @param processId Node processId
     * @return NodeProcessor if found
     */
    public synchronized NodeProcessorTrigger<?, ?> getActiveProcessor(String processId) {
        return activeTriggers.get(processId);
    }

    /**
     * Try to return current processor by NodeType
     *
     * @param nodeType Node Type to filter against
     * @return First NodeProcessor if found
     */
    public synchronized NodeProcessorTrigger<?, ?> getActiveProcessorByType(RegisteredNodeType nodeType) {
        // A parallelism threshold of 1 lets the search run in parallel. Because of that, when
        // several triggers share a type, any one of them may be returned, not necessarily the
        // first.
        return activeTriggers.searchValues(1, trigger -> {
            if (trigger.getNodeType().equals(nodeType)) {
                return trigger;
            }
            return null;
        });
    }

    /**
     * Check the current node is running
     *
     * @param processId Node processId
     * @return YES or NO
     */
    private synchronized boolean isRunning(String processId) {
        logger().trace("Checking isRunning: {}", processId);
        NodeProcessorTrigger<?, ?> processor = this.getActiveProcessor(processId);
        return processor != null;
    }

    /**
     * Add new Node processor into list of active processes
     *
     * @param processor New node processor instance to add (as input)
     */
    private synchronized void addActive(@NotNull NodeProcessorTrigger<?, ?> processor) {
        this.removeStopping(processor.getId());
        activeTriggers.put(processor.getId(), processor);
        logger().debug("Adding active: {}", processor.getId());
    }

    /**
     * Remove the Node processor from the active list
     *
     * @param processor Node Processor to delete from active list
     */
    public synchronized void removeActive(@NotNull NodeProcessorTrigger<?, ?> processor) {
        // The stopping mark is cleared before onDestroy, so isTriggerStopped for this id only
        // reflects the manager state from here on.
        this.removeStopping(processor.getId());
        processor.onDestroy();
        activeTriggers.remove(processor.getId());
        logger().debug("Removing active: {}", processor.getId());
    }

    /**
     * When the node is in stopping process - we set it as stopping, until the moment
     * when it was completely removed
     *
     * @param processId Processor Id to set
     */
    private synchronized void setStopping(String processId) {
        stopping.add(processId);
        logger().trace("Set Stopping: {}", processId);
    }

    /**
     * Remove the node from being in stopping state
     *
     * @param processId processor Id to remove from the stopping state list
     */
    private synchronized void removeStopping(String processId) {
        stopping.remove(processId);
        logger().trace("Remove Stopping: {}", processId);
    }

    /**
     * Check if current node is in stopping process
     *
     * @param processId processor Id to check about
     * @return is stopping - YES or NO
     */
    private synchronized boolean isStopping(String processId) {
        return stopping.contains(processId);
    }

    /**
     * Check about if currently trigger is stopping
     *
     * @param processId Id of the processor
     * @return trigger is stopping - YES or NO
     */
    public synchronized boolean isTriggerStopped(String processId) {
        // A trigger counts as stopped when it is being stopped itself or when the whole manager is
        // stopping or stopped.
        return isStopping(processId) || manager.isStopped() || manager.isStopping();
    }

    public void shutdownTriggers(boolean force) {
        try {
            /**
             * In case this is dev instance trigger node
             * we need to make sure to auto disable all
             * running triggers before shutdown
             */
            if (manager.isDev()) {
                // Auto-disabling runs before the stop loop because stopTrigger reads the flag to
                // write the "Auto Disabled" message. With paused=true, that same stop then clears
                // the flag.
                autoDisableTriggers();
            }

            //Cancelling the init scheduler
            if (intervalExecutorInitializer != null) {
                logger().info("Cancelling Interval executor ...");
                intervalExecutorInitializer.cancel();
            }

            //Destroy the inner processors
            for (NodeProcessorTrigger<?, ?> activeTrigger : activeTriggers.values()) {
                try {
                    stopTrigger(activeTrigger.executionTrigger(), null, false, true, force);
                } catch (Exception e) {
                    logger().error("Failed while stopping trigger {}", activeTrigger.getId(), e);
                    manager.messagesStore().onNext(NodeProcessorMessage.buildTriggerError(
                            activeTrigger.getId(),
                            "Trigger Stop",
                            e.getMessage(), e
                    ));
                }
            }

            activeTriggers.clear();

        } catch (Exception e) {
            logger().error("Error while shutting down triggers", e);
        } finally {
            // The maps are cleared in finally so that nothing from this pool survives a failed
            // shutdown.
            activeTriggers.clear();
            stopping.clear();
        }
    }

    private void autoDisableTriggers() {
        WorkFlow workFlow = manager.getWorkFlow();
        for (NodeConfiguration<? extends AbstractNodeConfigurationData> node : workFlow.getNodes()) {
            try {
                if (node != null && node.hasStartStop()) {
                    NodeProcessorTrigger<?, ?> processor = this.getActiveProcessor(node.getInstanceId());

                    if (processor != null && processor.isRunnable()) {
                        processor.setAutoDisabled(true);
                        logger().info("Auto disabling trigger {}", node.getInstanceId());
                    }
                }

            } catch (Exception e) {
                logger().error("Failed while auto disabling trigger {}", node.getInstanceId(), e);
            }
        }
    }

    /**
     * This falls back to the class logger when the manager's logger cannot be obtained.
     */
    public Logger logger() {
        try {
            return manager.logger();
        } catch (Exception e) {
            return log;
        }
    }
}
