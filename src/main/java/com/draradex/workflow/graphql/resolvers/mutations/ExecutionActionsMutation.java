/*
 * GraphQL mutations that start, stop, reset, reload the configs of, and remove workflow
 * executions. Each mutation that targets a workflow loads the workflow parent, checks the
 * B2DATA_MOD permission for the calling user, and builds a key from the workflow id and
 * environment. It then does its work inside lockManagerLong.executeLocked for that key, so
 * mutations on the same workflow and environment run one at a time. Inside the lock it looks up
 * the factory's in-memory manager for the key and calls the private start and stop helpers, which
 * wrap factory calls, record failure status and log to a read-only session. Exceptions leave the
 * public methods as GraphQLException.
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.workflow.engine.core.manager.WorkFlowBase;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.graphql.models.Empty;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;
import com.draradex.workflow.graphql.models.deplyment.DeployStateFrom;
import com.draradex.workflow.graphql.models.execution.WorkFlowExecutionInput;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.WorkFlowExecutionStatus;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single shared instance serves all requests; its only state is the two final fields set at
 * construction, so nothing is kept per request.
 */
@Singleton  
public class ExecutionActionsMutation extends AbstractGraphQLMutationResolver {

  private final static Logger log = LoggerFactory.getLogger(ExecutionActionsMutation.class);

  /**
   * Source of the running managers, looked up by workflow id and environment, and the target of
   * every start and stop call.
   */
  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;

  @Inject
  public ExecutionActionsMutation(
          @NotNull WorkFlowFactory workFlowFactory
  ) {
    this.workFlowFactory = workFlowFactory;
    // The session loader comes from the injected factory, so sessions and managers come from the
    // same place.
    this.sessionLoader = workFlowFactory.getSessionLoader();
  }

  /**
   * Returns the execution that ends up current for the input's workflow and environment. It is the
   * running manager's execution if one is alive and started, or a paused stored execution when
   * forceStart is false; otherwise a new manager is started on a base built from the stored
   * execution, which may be null.
   */
  public WorkFlowExecution workFlowExecutionStart(
          WorkFlowExecutionInput input,
          boolean forceStart,
          boolean startQueued,
          boolean autoDisableStartedTriggers,
          DataFetchingEnvironment environment
  ) {
    try {

      final WorkFlowInputSet inputSet = input.getInput();
      // init is called before the input's id, environment or nodes are read.
      inputSet.init();

      final User user = getUser(environment);

      // This exception is caught below and reaches the client as a GraphQLException.
      if (user == null) {
        throw new Exception("No user has been found!");
      }
      final WorkFlowParent workFlowParent = WorkFlowParent.getById(inputSet.getId());
      // Assertions run only when the JVM has them enabled; otherwise a null parent is passed on to
      // the permission check.
      assert workFlowParent != null;

      ACLPermissionCheck.permCheck(workFlowParent,
              user,
              ACLSubject.B2DATA_MOD);

      final WorkFlowBase.Key key = WorkFlowBase.buildKey(inputSet.getId(), inputSet.getEnv());
      // The session is loaded before the lock is taken and is used only for logging inside it.
      final WorkFlowSession session = sessionLoader.readOnlySession(inputSet.getId());

      // Everything that reads or changes the manager for this key runs under the lock, and the
      // lambda's return value becomes the mutation result.
      return WorkFlowFactory.lockManagerLong.executeLocked(key, () -> {

        WorkFlowExecutionManager currentlyRunning = workFlowFactory
                .getIfPresent(inputSet.getId(), inputSet.getEnv());

        // If workflow already running just return its execution.
        if (
                (currentlyRunning != null) &&
                        currentlyRunning.isAlive() &&
                        (currentlyRunning.isStarted())
        ) {
          // The running manager is reused, so any stop already scheduled for it is removed before
          // its execution is returned.
          workFlowFactory.removeScheduledStopping(currentlyRunning.key());
          return currentlyRunning.getExecution();
        }

        /* A paused execution is returned as is, unless force start is requested. */
        final WorkFlowExecution execution = workFlowParent.getExecutionByEnv(inputSet.getEnv());
        if ( execution != null && execution.getData().isPaused() && !forceStart ) {
          return execution;
        }

        // Unlike a reset, the start is built on the stored execution for this environment when
        // there is one, and it passes no previously active triggers.
        WorkFlowBase base = WorkFlowBase.build(
              workFlowParent,
              workFlowParent.current(inputSet.getEnv()),
              execution // Can be null
        );

        WorkFlowExecutionManager wfManager = start(
                user,
                session,
                key,
                WorkFlowExecutionManager.StartInputs
                  .builder()
                  .base(base)
                  .revision(input.getRevision())
                  .autoCreateExecution(true)
                  .startedByUser(user)
                  .startMessage("Manually started by " + user.getUsername())
                  .nodesAndConnections(inputSet.getNodesConnectionsProperties())
                  .autoStart(true)
                  .autoDisableStartedTriggers(autoDisableStartedTriggers)
                  .startedTriggers(null)
                  .startQueued(startQueued)
                .build()
        );

        // The new execution is given the factory and the manager's storage before it is returned.
        wfManager.getExecution().initManagerAndMessages(
                this.workFlowFactory,
                wfManager.storage()
        );

        session.info(user, "STARTED: {}", wfManager);

        return wfManager.getExecution();
      });
    } catch (Exception e) {
      // Every failure, including the ones thrown inside the lock, is wrapped here.
      throw new GraphQLException(e);
    }
  }

  /**
   * Stops the manager for the workflow and environment and marks the execution paused (markPaused
   * true), while leaving its storage open. If no manager exists, the fallback rules in stop apply.
   */
  public WorkFlowExecution workFlowExecutionStop(
          Long workFlowId,
          WorkFlowEnvironment env,
          boolean force,
          DataFetchingEnvironment environment
  ) {
    try {

      final User user = getUser(environment);

      final WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
      assert workFlowParent != null;

      ACLPermissionCheck.permCheck(workFlowParent,
              user,
              ACLSubject.B2DATA_MOD);

      final WorkFlowBase.Key key = WorkFlowBase.buildKey(workFlowId, env);
      final WorkFlowSession session = sessionLoader.readOnlySession(workFlowId);

      return WorkFlowFactory.lockManagerLong.executeLocked(key, () -> {
        // The stop helper's result is the mutation's result: a fresh copy of the stopped
        // execution, or the PROD execution whose status was adjusted.
        return stop(user, session, key, workFlowParent, env, force, true, false);
      });

    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Replaces the current execution with a new one. It stops any running manager, keeping the set
   * of triggers that were active, then deletes or archives the stored execution, optionally
   * copying its states, and starts a new manager with those states and triggers.
   */
  public WorkFlowExecution workFlowExecutionReset(
          WorkFlowExecutionInput input,
          boolean preserveState,
          boolean force,
          boolean autoDisableStartedTriggers,
          boolean archive,
          DataFetchingEnvironment environment
  ) {
    try {

      final WorkFlowInputSet inputSet = input.getInput();
      inputSet.init();

      final User user = getUser(environment);

      if (user == null) {
        throw new Exception("No user has been found!");
      }
      final WorkFlowParent workFlowParent = WorkFlowParent.getById(inputSet.getId());
      assert workFlowParent != null;

      ACLPermissionCheck.permCheck(workFlowParent,
              user,
              ACLSubject.B2DATA_MOD);

      final WorkFlowBase.Key key = WorkFlowBase.buildKey(inputSet.getId(), inputSet.getEnv());
      final WorkFlowSession session = sessionLoader.readOnlySession(inputSet.getId());

      return WorkFlowFactory.lockManagerLong.executeLocked(key, () -> {

        Set<String> currentActiveTriggers = null;


        WorkFlowExecutionManager currentlyRunning = workFlowFactory
                .getIfPresent(inputSet.getId(), inputSet.getEnv());

        // isRunning is the test here, while a start checks isAlive and isStarted.
        if ((currentlyRunning != null) && currentlyRunning.isRunning()) {
          workFlowFactory.removeScheduledStopping(currentlyRunning.key());
          // The active triggers are read before the stop and passed to the new manager as
          // startedTriggers.
          currentActiveTriggers = currentlyRunning.getTriggersPool().getActiveTriggers();
          // Stopping for a reset neither marks the execution paused nor closes its storage.
          stop(user, session, key, workFlowParent, inputSet.getEnv(), force, false, false);

          try {
            // A 100 ms pause follows the stop. An interrupt becomes a RuntimeException, which the
            // outer catch turns into a GraphQLException.
            Thread.sleep(100);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }

          session.info(user, "- Previous execution Key {} has stopped successfully, Active Triggers: {}",
                  currentlyRunning.getBase().key(), currentActiveTriggers);
        }

        // taken from previous execution if exists in case preserving state is true.
        ArrayList<StateValue> newExecutionStates = new ArrayList<>();

        final WorkFlowExecution execution = workFlowParent.getExecutionByEnv(inputSet.getEnv());
        if (execution != null) {
          try {
            /* Need to preserve the state before destroying the old execution */
            if (preserveState) {

              // The values are copied into a new list, so the states stay available after the old
              // execution is deleted. For example, three stored states become a three-element list
              // that is passed as stateValues.
              newExecutionStates = new ArrayList<>(execution.storage().getAllStates().values());

              session.info(user, "- Preserving {} states from previous execution {} ...",
                      newExecutionStates.size(),
                      execution.getId());
            }
            // Deleting goes through deleteExecution, which refuses while a running manager still
            // holds this execution. Archiving instead removes the execution from the workflow's
            // runtime.
            if (! archive) {
              session.info(user, "- Deleting previous execution {}, while restarting ...", execution.getId());
              this.deleteExecution(session, user, execution);
            } else {
              workFlowParent.getRuntime().deleteExecutionFromWorkFlowLast(session, user, execution);
              session.info(user, "- Archiving previous execution {}, while restarting ...", execution.getId());
            }
          } finally {
            // The parent is refreshed even when deletion fails, so later reads see the current
            // stored state; the failure still propagates.
            workFlowParent.refresh();
          }
        }

        // The base is built from the parent and environment only, without the old execution. When
        // preserveState is false the state list is empty and NEW_STATE is requested.
        WorkFlowExecutionManager wfManager = start(
                user,
                session,
                key,
                WorkFlowExecutionManager.StartInputs
                        .builder()
                        .base(WorkFlowBase.build(workFlowParent, inputSet.getEnv()))
                        .autoCreateExecution(true)
                        .startedByUser(user)
                        .startMessage("Manually reset execution by " + user.getUsername())
                        .nodesAndConnections(inputSet.getNodesConnectionsProperties())
                        .autoStart(true)
                        .preserveStateFrom(
                                preserveState ?
                                        DeployStateFrom.PREVIOUS_STATE
                                        :
                                        DeployStateFrom.NEW_STATE
                        )
                        .stateValues(newExecutionStates)
                        .autoDisableStartedTriggers(autoDisableStartedTriggers)
                        .startedTriggers(currentActiveTriggers)
                        .build()
        );

        final WorkFlowExecution newExecution = wfManager.getExecution();

        session.info(user,
                "RESET to new Execution: {}, Env {}, Preserve State: {}, Archive: {} Force stop: {}, Auto Disable: {}",
                newExecution.getId(),
                inputSet.getEnv(),
                preserveState,
                archive,
                force,
                autoDisableStartedTriggers
        );
        return newExecution;
      });
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Writes the input's configs for the execution's environment to the workflow and persists it,
   * then sets the input's revision on the execution and persists that too. The running flag is
   * used only in the log line.
   */
  private void updateCurrentExecution(
          User user,
          @NotNull WorkFlowSession session,
          @NotNull WorkFlowExecutionInput input,
          @NotNull WorkFlow workFlow,
          @NotNull WorkFlowExecution execution,
          boolean running
  ) {
      workFlow.refresh();
      workFlow.updateConfigs(execution.getEnv(), input.getConfigs(), user);
      workFlow.update();

      execution.setRevision(input.getRevision());
      execution.updateAll();

      session.info(user, "Updated Execution {} configs, env {}, workFlow: {}, Manager Running: {}, with revision {}.",
              execution.getId(),
              execution.getEnv(),
              workFlow.getId(),
              running,
              execution.getRevision());
  }

  /**
   * Applies config changes to a workflow environment. With a live manager it either restarts the
   * manager or applies the configs in place. Without one it only updates the stored workflow and
   * execution and returns that execution, or null when none exists. getUser is called outside the
   * try, so a failure there is not wrapped as a GraphQLException.
   */
  public WorkFlowExecution workFlowExecutionReload(
          WorkFlowExecutionInput input,
          boolean force,
          boolean restart,
          DataFetchingEnvironment environment
  ) {
    final User user = getUser(environment);
    try {

      final WorkFlowInputSet inputSet = input.getInput();
      inputSet.init();

      final WorkFlowParent _workFlowParent = WorkFlowParent.getById(inputSet.getId());
      assert _workFlowParent != null;

      ACLPermissionCheck.permCheck(_workFlowParent,
              user,
              ACLSubject.B2DATA_MOD);

      final WorkFlowBase.Key key = WorkFlowBase.buildKey(inputSet.getId(), inputSet.getEnv());
      final WorkFlowSession session = sessionLoader.readOnlySession(inputSet.getId());

      return WorkFlowFactory.lockManagerLong.executeLocked(key, () -> {

        // In PROD a restart passes null nodes and connections instead of the nodes from the input.
        boolean isProd = inputSet.getEnv().equals(WorkFlowEnvironment.PROD);

        if (
                (input.getConfigs() != null) &&
                isProd
        ) {

        }
        session.info(user, "Applying configs for the execution, env {} ...", inputSet.getEnv());

        WorkFlowExecutionManager currentManager = workFlowFactory.getIfPresent(inputSet.getId(), inputSet.getEnv());

        if (currentManager != null) {

          WorkFlowExecution execution = currentManager.getExecution();
          WorkFlow workFlow = currentManager.getWorkFlow();

          // The configs are persisted before the restart or the in-place apply, so both paths read
          // the updated workflow.
          updateCurrentExecution(
                  user,
                  session,
                  input,
                  workFlow,
                  execution,
                  true);

          try {
            // A 250 ms pause follows the persisting of configs and comes before the restart or
            // apply.
            Thread.sleep(250);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }

          if (restart) {

            // The restart uses the parent and workflow held by the current manager rather than the
            // ones loaded for the permission check.
            WorkFlowParent workFlowParent = currentManager.getWorkFlowParent();

            Set<String> activeTriggers = currentManager.getTriggersPool().getActiveTriggers();

            // The storage is closed on this stop, unlike stops made by the stop and reset
            // mutations. The returned execution is a fresh copy and becomes the base of the new
            // start.
            execution = stop(user, session, key, workFlowParent, inputSet.getEnv(), force, false, true);

            // Restarted managers start queued, keep the previously active triggers, and never
            // disable them automatically.
            currentManager = start(
                    user,
                    session,
                    key,
                    WorkFlowExecutionManager.StartInputs
                        .builder()
                        .base(WorkFlowBase.build(workFlowParent, workFlow, execution))
                        .startedByUser(user)
                        .startMessage("Reloaded by " + user.getUsername() + ", to apply config changes.")
                        .nodesAndConnections(isProd ? null : inputSet.getNodesConnectionsProperties())
                        .autoStart(true)
                        .startQueued(true)
                        .autoDisableStartedTriggers(false)
                        .startedTriggers(activeTriggers)
                        .build()
            );

            // The info message is pushed to the new manager's message store, so it shows up in the
            // restarted execution's messages.
            currentManager.messagesStore().onNext(NodeProcessorMessage.buildExecutionInfo(
                    "Configs Apply",
                    "Config changes has been applied with a restart, force: " + force
            ));
          } else {
            // Without a restart the live manager receives the workflow configs that
            // updateCurrentExecution has just saved.
            currentManager.applyConfigs(workFlow.getConfigs());

            currentManager.messagesStore().onNext(NodeProcessorMessage.buildExecutionInfo(
                    "Configs Apply",
                    "Applied config changes without restart"
            ));
          }

          session.info(user, "Applied changes to Execution: {}, Env {}, Restarted: {}",
                  execution.getId(),
                  execution.getEnv(),
                  restart
          );
          // After a restart this is the new manager's execution, not the one that was stopped.
          return currentManager.getExecution();
        } else {
          final WorkFlowExecution execution = _workFlowParent.getExecutionByEnv(inputSet.getEnv());
          // With no stored execution the configs are saved to the current workflow and the
          // mutation returns null.
          if (execution == null) {
            final WorkFlow workFlow = _workFlowParent.current(inputSet.getEnv());
            workFlow.refresh();
            workFlow.updateConfigs(inputSet.getEnv(), input.getConfigs(), user);
            workFlow.update();
            return null;
          }
          // The execution is looked up from the parent a second time here, rather than reusing the
          // one checked above.
          this.updateCurrentExecution(
                  user,
                  session,
                  input,
                  _workFlowParent.current(inputSet.getEnv()),
                  _workFlowParent.getExecutionByEnv(inputSet.getEnv()),
                  false);
          return execution;
        }
      });
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Deletes a stored execution by id after checking permission on its workflow, and returns
   * Empty(1) on success. An unknown id or an execution still held by a running manager fails with
   * a GraphQLException.
   */
  public Empty workFlowExecutionRemove(
          String executionId,
          DataFetchingEnvironment environment
  ) {
    try {

      final User user = getUser(environment);

      final WorkFlowExecution execution = WorkFlowExecution.getById(executionId);
      if (execution == null) {
        throw new Exception("Execution is missing from DB.");
      }

      ACLPermissionCheck.permCheck(execution.getWorkFlow(),
              user,
              ACLSubject.B2DATA_MOD);

      final WorkFlowSession session = sessionLoader.readOnlySession(
              execution.getWorkFlow().getId()
      );

      this.deleteExecution(session, user, execution);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
    return new Empty(1);
  }

  /**
   * Delegates to the factory. On failure, when the base carries an execution, it writes the error
   * message into that execution's status message, persists it and logs it, then logs to the
   * session. Every exception, checked or not, is rethrown wrapped in a RuntimeException.
   */
  @NotNull
  private WorkFlowExecutionManager start(
          User user,
          WorkFlowSession session,
          WorkFlowBase.Key key,
          @NotNull WorkFlowExecutionManager.StartInputs input) {
    try {
      return workFlowFactory.start(input);
    } catch (Exception e) {

      WorkFlowExecution execution = input.getBase().getExecution();
      if (execution != null) {
        execution.getData().setStatusMessage(
                "Failure while starting, error: " + e.getMessage()
        );
        execution.updateAll();
        execution.logger().warn("Failure while starting.", e);
      }

      session.error(user, "Failed while starting workFlow {}", key, e);
      try {
        throw e;
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Stops the manager for the key as non-recoverable, with the caller's force, pause and
   * close-storage choices. If a manager was stopped, its execution is re-read from the database.
   * If none was found in PROD, a stored PROD execution gets its status adjusted and is returned;
   * any other case throws.
   */
  private WorkFlowExecution stop(
          User user,
          WorkFlowSession session,
          WorkFlowBase.Key key,
          @NotNull WorkFlowParent workFlowParent,
          WorkFlowEnvironment env,
          boolean force,
          boolean markPaused,
          boolean closeStorage
  ) {
    WorkFlowExecutionManager manager = null;
    try {
      session.info(user, "Stopping ...");
      manager = workFlowFactory.stop(WorkFlowExecutionManager.StopInputs.builder()
              .key(key)
              .byUser(user)
              .stopMessage("Manually stopped by " + user.getUsername())
              .recoverable(false)
              .force(force)
              .markPaused(markPaused)
              .closeStorage(closeStorage)
              .build()
      );
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    if (manager != null) {
      session.info(user, "STOPPED: {}, Env {}", manager);
      // The re-read returns the status as it was persisted by the stop, not the manager's
      // in-memory copy.
      return WorkFlowExecution.getById(manager.getExecution().getId());
    } else {
      // This fallback applies only to PROD and only when the runtime holds a PROD execution. Other
      // environments, or PROD without one, end in the exception below.
      if (env.equals(WorkFlowEnvironment.PROD) && (workFlowParent.getRuntime().getProdExecution() != null)) {
        WorkFlowExecution prodExecution = workFlowParent.getRuntime().getProdExecution();
        // A LIVE execution with no manager becomes FAILED, and one already FAILED becomes OFFLINE.
        // Any other status is returned unchanged.
        if (prodExecution.getStatus().equals(WorkFlowExecutionStatus.LIVE)) {
          prodExecution.setStatus(WorkFlowExecutionStatus.FAILED);
          prodExecution.getData().setStatusMessage("Failed due to manager not started.");
          prodExecution.updateAll();
          session.warn(user, "Setting last execution {} to failed due to no running workflow manager found!", prodExecution.getId());
        } else if (prodExecution.getStatus().equals(WorkFlowExecutionStatus.FAILED)) {
          prodExecution.setStatus(WorkFlowExecutionStatus.OFFLINE);
          prodExecution.getData().setStatusMessage("Stopped after found failed.");
          prodExecution.updateAll();
          session.warn(user, "Stopped {} after found failed.", prodExecution.getId());
        }
        return prodExecution;
      } else {
        session.error(user, "No manager is running with Env: {} ", env);
        throw new RuntimeException("No manager is running for workflow " + workFlowParent.getId());
      }
    }
  }

  /**
   * Refuses to delete an execution that the running manager for its workflow and environment
   * currently holds, and logs a warning and throws in that case. A manager holding a different
   * execution id does not block the delete, which goes to WorkFlowExecution.deleteExecution.
   */
  private void deleteExecution(
          WorkFlowSession session,
          User user,
          @NotNull WorkFlowExecution execution) {
    final WorkFlowExecutionManager runningManager = this.workFlowFactory.getIfPresent(
            execution.getWorkFlow().getId(),
            execution.getEnv()
    );

    if (
            (runningManager != null) &&
                    runningManager.getExecution().getId().equals(execution.getId())
    ) {
      final String error = "The execution is running now, stop the workflow " + runningManager.key() + " to be able to remove it.";
      session.warn(user, error);
      throw new RuntimeException(error);
    }

    WorkFlowExecution.deleteExecution(
            this.workFlowFactory,
            execution,
            user, session, true);
  }

}
