/*
 * Opens GraphQL subscriptions that stream one workflow execution's log lines, execution record,
 * iterations, node messages and state values. Each resolver method follows the same order. It
 * takes the calling User from the environment's local context, loads the execution by id and
 * checks read permission on its workflow. It then builds a publisher tagged with the GraphQL
 * execution id and hands back that publisher's reactive stream. Any exception on that path,
 * including one from a missing execution or a refused check, reaches the client as a
 * GraphQLException.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.execution;

import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.models.LogResults;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.ExecutionChangePublisher;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.IterationsChangePublisher;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.LogAddPublisher;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.MessagesChangePublisher;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.StatesChangePublisher;

import graphql.GraphQLException;
import graphql.kickstart.tools.GraphQLSubscriptionResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionSubscription implements GraphQLSubscriptionResolver {

  private final static Logger log = LoggerFactory.getLogger(ExecutionSubscription.class);
  private final WorkFlowFactory workFlowFactory;

  @Inject
  public ExecutionSubscription(@NotNull WorkFlowFactory workFlowFactory) {
    this.workFlowFactory = workFlowFactory;
  }

  /**
   * The limit caps how many existing lines from the end of the log file are sent first; lines
   * logged after that arrive as they are written.
   */
  public Publisher<LogResults> logListener(String executionId, int limit, DataFetchingEnvironment environment) {
    try {
      // The local context must hold a User; anything else fails the cast and is rethrown below as
      // a GraphQLException.
      User user = (User) environment.getLocalContext();
      WorkFlowExecution execution = WorkFlowExecution.getById(executionId);
      // The check runs before any publisher is built, so a failure it throws leaves no publisher
      // or log listener behind.
      ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_READ);
      // Unlike the other listeners, the log publisher is built directly and is not kept in a
      // static per-execution registry; it registers itself with the workflow logger instead.
      LogAddPublisher logAddPublisher = new LogAddPublisher(environment.getExecutionId(), execution, limit);
      log.trace("Subscription {} log viewer opened for user {}", execution.getId(), user.getUsername());
      return logAddPublisher.getPublisher();
    } catch (Exception e) {
      // Wrapping keeps the resolvers free of checked exceptions and turns a null execution, whose
      // getWorkFlow call fails, into a GraphQL error.
      throw new GraphQLException(e);
    }
  }


  /**
   * Emits the whole execution, reloaded and initialised, once right after opening and then after
   * each change signalled for this execution id.
   */
  public Publisher<WorkFlowExecution> executionListener(String executionId, DataFetchingEnvironment environment) {
    try {
      User user = (User) environment.getLocalContext();
      WorkFlowExecution execution = WorkFlowExecution.getById(executionId);
      ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      // create also records the publisher under the execution id so the static publish methods can
      // reach it.
      ExecutionChangePublisher executionPublisher =
              ExecutionChangePublisher.create(workFlowFactory, environment.getExecutionId(), execution);
      log.trace("Subscription {} monitor opened for user {}", executionId, user.getUsername());
      return executionPublisher.getPublisher();
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * The limit sets how many most recently updated iterations are sent first; later emissions carry
   * only the iterations reported as changed since.
   */
  public Publisher<List<WorkFlowExecutionIteration>> iterationsListener(String executionId, int limit, DataFetchingEnvironment environment) {
    try {
      User user = (User) environment.getLocalContext();
      WorkFlowExecution execution = WorkFlowExecution.getById(executionId);

      ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      final IterationsChangePublisher iterationsChangePublisher =
                      IterationsChangePublisher.create(workFlowFactory,
                              environment.getExecutionId(), execution, limit);

      log.trace("Subscription {} monitor opened for user {}", executionId, user.getUsername());
      return iterationsChangePublisher.getPublisher();
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  public Publisher<List<NodeProcessorMessage>> messagesListener(String executionId, int limit, DataFetchingEnvironment environment) {
    try {
      User user = (User) environment.getLocalContext();
      WorkFlowExecution execution = WorkFlowExecution.getById(executionId);

      ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      // The limit is passed through unchanged to the messages publisher.
      final MessagesChangePublisher messagesChangePublisher =
              MessagesChangePublisher.create(workFlowFactory,
                      environment.getExecutionId(), execution, limit);

      log.trace("Subscription {} monitor opened for user {}", executionId, user.getUsername());
      return messagesChangePublisher.getPublisher();
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  public Publisher<Collection<StateValue>> statesListener(String executionId, DataFetchingEnvironment environment) {
    try {
      User user = (User) environment.getLocalContext();
      WorkFlowExecution execution = WorkFlowExecution.getById(executionId);

      ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      // Takes no limit, unlike the iteration and message listeners.
      final StatesChangePublisher statesChangePublisher =
              StatesChangePublisher.create(workFlowFactory, environment.getExecutionId(), execution);

      log.trace("Subscription {} monitor opened for user {}", executionId, user.getUsername());
      return statesChangePublisher.getPublisher();
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }
}
