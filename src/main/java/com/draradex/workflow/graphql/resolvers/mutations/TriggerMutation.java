/*
 * GraphQL mutations that initialise, start and stop the triggers of a workflow in a chosen
 * environment. Each call takes the WorkFlowInputSet from its input and calls init() on it before
 * reading its id or environment. It then gets the execution manager for that id and environment
 * from the factory and checks B2DATA_EXECUTE on the manager's workflow parent before acting. Start
 * and stop pass the whole input to the manager and then log the trigger list to the workflow
 * session. Init pushes the input's node connection properties into the manager before initialising
 * its trigger pool.
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.graphql.models.Empty;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;
import com.draradex.workflow.graphql.models.execution.trigger.TriggerStartStopInput;
import com.draradex.workflow.graphql.models.execution.trigger.TriggersInitInput;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TriggerMutation extends AbstractGraphQLMutationResolver {
  private static final Logger log =
      LoggerFactory.getLogger(TriggerMutation.class);

  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;

  /**
   * See {@link AbstractGraphQLMutationResolver}
   */
  @Inject
  public TriggerMutation(
      @NotNull WorkFlowFactory workFlowFactory) {
    this.workFlowFactory = workFlowFactory;
    // The session loader comes from the injected factory, so sessions and managers here both come
    // from the same factory.
    this.sessionLoader = workFlowFactory.getSessionLoader();
  }

  /**
   * Init Triggers.
   */
  public Empty triggersInit(
      TriggersInitInput _input,
      DataFetchingEnvironment _environment
  ) {
    try {
      final WorkFlowInputSet inputSet = _input.getInput();
      // init() runs before getId() and getEnv() are read; all three methods keep this order.
      inputSet.init();
      final User user = getUser(_environment);
      final WorkFlowExecutionManager workFlowExecutionManager =
          workFlowFactory.get(inputSet.getId(), inputSet.getEnv());

      ACLPermissionCheck.permCheck(
          workFlowExecutionManager.getWorkFlowParent(),
          user, ACLSubject.B2DATA_EXECUTE);

      // The connection properties from the client's input are applied to the manager before the
      // trigger pool is initialised.
      workFlowExecutionManager.updateNodesConnectionsProperties(
          inputSet.getNodesConnectionsProperties());

      // Only trigger initialisation happens here, with fixed flags and no extra argument; unlike
      // start and stop, this method writes nothing to the session log.
      workFlowExecutionManager.getTriggersPool()
          .initTriggers(user, false, false, null);

      return new Empty(0);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Start Trigger.
   */
  public Empty triggerStart(
      TriggerStartStopInput _input,
      DataFetchingEnvironment _environment) {
    try {
      final WorkFlowInputSet inputSet = _input.getInput();
      inputSet.init();
      // The session is opened before the permission check, but it is used only after startTrigger
      // returns.
      WorkFlowSession session = sessionLoader.readOnlySession(inputSet.getId());
      final User user = getUser(_environment);
      final WorkFlowExecutionManager workFlowExecutionManager =
          workFlowFactory.get(inputSet.getId(), inputSet.getEnv());

      ACLPermissionCheck.permCheck(
          workFlowExecutionManager.getWorkFlowParent(),
          user, ACLSubject.B2DATA_EXECUTE);

      // The whole start/stop input goes to the manager, which reads the trigger list itself.
      workFlowExecutionManager.startTrigger(user, _input);
      // This message is written only if startTrigger returned without throwing, so a failed start
      // leaves no log entry.
      session.info(user, "Start Trigger(s) {}, Env: {}",
          _input.getTriggers(), inputSet.getEnv());
    } catch (Exception _e) {
      throw new GraphQLException(_e);
    }

    // The return sits outside the try block, so it is reached only when no exception was thrown.
    return new Empty(0);
  }

  /**
   * Stop Trigger.
   */
  public Empty triggerStop(
      TriggerStartStopInput _input,
      DataFetchingEnvironment _environment) {
    try {
      final WorkFlowInputSet inputSet = _input.getInput();
      inputSet.init();
      WorkFlowSession session = sessionLoader.readOnlySession(inputSet.getId());
      final User user = getUser(_environment);
      final WorkFlowExecutionManager workFlowExecutionManager =
          workFlowFactory.get(inputSet.getId(), inputSet.getEnv());

      ACLPermissionCheck.permCheck(
          workFlowExecutionManager.getWorkFlowParent(),
          user, ACLSubject.B2DATA_EXECUTE);

      // This mirrors triggerStart: same lookup order and same permission, but it calls
      // stopTrigger.
      workFlowExecutionManager.stopTrigger(user, _input);
      session.info(user, "Stop Trigger(s) {}, Env: {}",
          _input.getTriggers(), inputSet.getEnv());
    } catch (Exception _e) {
      throw new GraphQLException(_e);
    }

    return new Empty(0);
  }

}
