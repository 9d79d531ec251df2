/*
 * Provides mutations that start or restart, stop, delete and re-publish iterations of workflow
 * executions. Starting and stopping go through the factory's WorkFlowExecutionManager, run on the
 * iterations executor and are limited to five seconds by Futures.timeout. Deleting works directly
 * on the stored iteration and its execution storage. Changes are published through
 * IterationsChangePublisher or ExecutionChangePublisher, and each action is logged to the
 * workflow's read-only session.
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.manager.executors.IterationsProcessingContext;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.graphql.models.Empty;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStopInput;
import com.draradex.workflow.graphql.models.execution.iteration.PushIterationsInput;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.ExecutionChangePublisher;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.IterationsChangePublisher;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.concurrent.Futures;
import play.libs.concurrent.HttpExecution;

@Singleton
public class IterationMutation extends AbstractGraphQLMutationResolver {

  private static final Logger log = LoggerFactory.getLogger(IterationMutation.class);

  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;
  /**
   * Executor for iteration work. It is wrapped with HttpExecution.fromThread on the request thread
   * before each async call.
   */
  final private IterationsProcessingContext ec;
  final private Futures futures;

  @Inject
  public IterationMutation(
          @NotNull WorkFlowFactory workFlowFactory,
          IterationsProcessingContext ec,
          Futures futures
  ) {
    this.workFlowFactory = workFlowFactory;
    this.sessionLoader = workFlowFactory.getSessionLoader();
    this.ec = ec;
    this.futures = futures;
  }

  /**
   * Needs B2DATA_EXECUTE on the workflow, and also system-wide B2DATA_DEV when the DEV environment
   * is targeted. Refuses to run while the manager is stopping or stopped. Resolves to the started
   * iteration, or fails if starting takes longer than five seconds.
   */
  public CompletionStage<WorkFlowExecutionIteration> startIteration (
          @NotNull IterationStartInput input,
          DataFetchingEnvironment environment
  ) throws Exception {
    final WorkFlowInputSet inputSet = input.getInput();
    // Must run before the environment, id and execute-as name are read below.
    inputSet.init();

    final User user = getUser(environment);
    if (user == null) throw new Exception("No user has been found!");
    if (inputSet.getEnv().equals(WorkFlowEnvironment.DEV)) {
      ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_DEV, false);
    }

    final long startTime = TextHelper.startTime();
    final WorkFlowExecutionManager workFlowExecutionManager =
            workFlowFactory.get(inputSet.getId(), inputSet.getEnv());
    ACLPermissionCheck.permCheck(
            workFlowExecutionManager.getWorkFlowParent(), user, ACLSubject.B2DATA_EXECUTE);
    // An empty execute-as name means the iteration runs as the calling user.
    if (inputSet.getExecuteAsUserName().isEmpty())
      inputSet.setExecuteAsUserName(user.getUsername());

    final WorkFlowSession session = sessionLoader.readOnlySession(inputSet.getId());

    // Both state checks come before any work is scheduled, so a refused start leaves nothing
    // running.
    if (workFlowExecutionManager.isStopping())
      throw new GraphQLException("The workflow is stopping. Please try again later.");

    if (workFlowExecutionManager.isStopped())
      throw new GraphQLException("The workflow is stopped. Please start it again.");

    Executor executor = HttpExecution.fromThread(ec);

    return futures.timeout(
            CompletableFuture.supplyAsync(() -> {
              try {
                WorkFlowExecutionIteration iteration;
                // A given iteration id means restarting that iteration
                if (input.getIterationId() != null &&
                        !input.getIterationId().isEmpty()) {
                  // Otherwise a new manual iteration is started from the same input.
                  iteration = workFlowExecutionManager.reStartManualIteration(input);
                } else {
                  iteration = workFlowExecutionManager.startManualIteration(input);

                }
                // Published under the parent execution's id, so subscribers of that execution
                // receive the new iteration.
                IterationsChangePublisher.publishIteration(
                        iteration.getParent().getId(),
                        iteration);
                session.info(user, "Started new iteration {}:{}:{} (Took: {})", inputSet.getEnv(), iteration.getId(), iteration.getIteration(),
                        TextHelper.endTime(startTime));
                return iteration;
              } catch (Throwable e) {
                // Throwable is caught, so errors as well as exceptions fail the stage instead of
                // escaping the executor thread.
                throw new RuntimeException(e);
              }
            }, executor),
            Duration.ofSeconds(5)
    );
  }


  /**
   * Checks that the iteration belongs to the given workflow before doing anything. Without a
   * loaded manager, only a QUEUED iteration is aborted directly; any other status is left as is,
   * and both cases return Empty(0).
   */
  public CompletionStage<Empty> stopIteration (
          IterationStopInput input,
          DataFetchingEnvironment environment
  ) {
    try {
      final User user = getUser(environment);

      WorkFlowParent workFlowParent = WorkFlowParent.getById(input.getWorkFlowId());
      assert workFlowParent != null;
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_EXECUTE);
      final WorkFlowSession session = sessionLoader.readOnlySession(workFlowParent.getId());
      WorkFlowExecutionIteration iteration =
              WorkFlowExecutionIteration.getById(input.getIterationId(), false);
      // Compares the workflow id of the iteration's parent execution with the requested workflow.
      // A mismatch stops the request even though execute permission was granted.
      if (!Objects.equals(iteration.getParent().getWorkFlow().getId(), workFlowParent.getId()))
        throw new Exception("The iteration does not belong to the given workflow!");

      final WorkFlowExecutionManager workFlowExecutionManager =
              workFlowFactory.getIfPresent(input.getWorkFlowId(), input.getEnv());
      // No loaded manager: only a queued iteration can be cancelled directly
      if (workFlowExecutionManager == null) {
        if (iteration.getStatus().equals(WorkFlowExecutionIterationStatus.QUEUED)) {
          iteration.setAsAborted("The iteration was cancelled.");
          session.info(user, "Iteration {}:{}:{} was cancelled.", input.getEnv(), iteration.getId(), iteration.getIteration());
        }
        return CompletableFuture.completedFuture(new Empty(0));

      } else {
        Executor executor = HttpExecution.fromThread(ec);

        return futures.timeout(
                CompletableFuture.supplyAsync(() -> {
                  // The stop future is not awaited: Empty is returned as soon as the request is
                  // issued. The five-second timeout therefore covers only issuing the call, and
                  // the outcome is reported only through the session log in whenComplete.
                  workFlowExecutionManager.stopIteration(
                          input.getIterationId(),
                          true
                  ).whenComplete((item, error) -> {
                    if (error != null) {
                      session.error(user, "Iteration {}:{} was cancelled with error: {}",
                              input.getEnv(), input.getIterationId(), error.getMessage());
                    } else {
                      session.info(user, "Iteration {}:{} was cancelled.",
                              input.getEnv(), input.getIterationId());
                    }
                  });
                  return new Empty(0);
                }, executor),
                Duration.ofSeconds(5)
        );
      }
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }


  /**
   * A RUNNING iteration is refused. Any other status is removed through the execution's storage
   * and logger, after which the whole execution is published again.
   */
  public Empty deleteIteration (String iterationId, DataFetchingEnvironment environment) {
    try {
      final User user = getUser(environment);

      WorkFlowExecutionIteration iteration =
              WorkFlowExecutionIteration.getById(iterationId, false);
      WorkFlowExecution execution = iteration.getParent();
      // Permission is checked against the execution's workflow, since no workflow id is passed in.
      ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_EXECUTE);
      final WorkFlowSession session = sessionLoader.readOnlySession(execution.getWorkFlow().getId());

      if (iteration.getStatus().equals(WorkFlowExecutionIterationStatus.RUNNING))
        throw new Exception("The iteration is running, can't be deleted!");

      ExecutionStorage storage = workFlowFactory.getStorageLoader().get(execution);

      iteration.deleteIteration(storage, execution.logger());
      // Runs after the deletion, so subscribers receive the execution without the removed
      // iteration.
      ExecutionChangePublisher.publishExecution(execution);

      session.info(user, "Iteration {}:{}:{} deleted successfully.",
              execution.getEnv(), iteration.getId(), iteration.getIteration());

      return new Empty(0);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Needs only B2DATA_READ and changes nothing; each listed iteration id is published again to the
   * execution's subscribers. An empty list returns Empty(0) without publishing anything.
   */
  public Empty pushIterations (PushIterationsInput input, DataFetchingEnvironment environment) {
    try {
      final User user = getUser(environment);

      final WorkFlowExecution execution =
              WorkFlowExecution.getById(input.getExecutionId());
      ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      for (String iterationId : input.getIterationIds()) {
        IterationsChangePublisher.publishIteration(execution.getId(), iterationId);
        log.trace("Re-pushing iteration {}", iterationId);
      }
      return new Empty(0);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

}
