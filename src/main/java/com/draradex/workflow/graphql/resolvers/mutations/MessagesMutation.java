/*
 * Marks items of one execution as seen in its configuration storage, following the MarkSeenInput,
 * and queues the owning workflow id with ManagerPublisher. An unknown execution id is only logged
 * as a warning and still returns Empty(0). Errors from the permission check or storage are
 * rethrown as GraphQLException.
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.graphql.models.Empty;
import com.draradex.workflow.graphql.models.execution.MarkSeenInput;
import com.draradex.workflow.graphql.resolvers.subscriptions.manager.ManagerPublisher;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MessagesMutation extends AbstractGraphQLMutationResolver {

  private static final Logger log = LoggerFactory.getLogger(MessagesMutation.class);

  private final WorkFlowFactory workFlowFactory;

  @Inject
  public MessagesMutation(
          @NotNull WorkFlowFactory workFlowFactory
  ) {
    this.workFlowFactory = workFlowFactory;
  }

  /**
   * Requires B2DATA_MOD on the execution's workflow, because marking as seen changes stored state.
   */
  public Empty markAsSeen(String executionId, MarkSeenInput input, DataFetchingEnvironment environment) {
    try {
      final User user = getUser(environment);

      final WorkFlowExecution execution = WorkFlowExecution.getById(executionId);
      if (execution != null) {
        ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_MOD);

        ExecutionStorage storage = workFlowFactory
                .getStorageLoader().get(execution);

        storage.getConfigurationStorage().markAllSeen(input);
        // Queued after the storage change, so the manager publisher picks up the updated seen
        // state.
        ManagerPublisher.addWorkFlowToQueue(execution.getWorkFlow().getId());
      } else {
        // A missing execution is not treated as an error, so the caller cannot tell it apart from
        // a successful call.
        log.warn("Execution not found: {}", executionId);
      }
      return new Empty(0);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

}
