/*
 * GraphQL mutations that create, update and delete workflow definitions, and store per-environment
 * UI data for a workflow's execution page. Create is routed through update, which uses the input's
 * creation flag to choose a new or an existing parent. Under a lock keyed on the parent's id and
 * DEV, update applies the input to the parent and its current DEV version and saves both. When
 * something changed, it also clears the parent cache, logs the update and refreshes a DEV
 * execution manager if one is present. Delete refuses while a session holds the workflow or while
 * a manager exists for it in PROD or DEV. Failures reach the client as GraphQLException.
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.core.defines.acts.ActivityAction;
import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.workflow.engine.core.manager.WorkFlowBase;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.graphql.models.Empty;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;
import com.draradex.workflow.graphql.models.workflowinput.NodesConnectionsPropertiesInput;
import com.draradex.workflow.graphql.models.workflowinput.WorkFlowInput;

import de.jkeylockmanager.manager.ReturnValueLockCallback;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import io.ebean.DB;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLObjectType;
import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutation for "workflow".
 */
@Singleton
public class WorkFlowMutation extends AbstractGraphQLMutationResolver {

  private static final Logger log = LoggerFactory.getLogger(WorkFlowMutation.class);

  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;

  /**
   * See {@link AbstractGraphQLMutationResolver}
   */
  @Inject
  public WorkFlowMutation(
      @NotNull WorkFlowFactory workFlowFactory) {
    this.workFlowFactory = workFlowFactory;
    this.sessionLoader = workFlowFactory.getSessionLoader();
  }

  /**
   * Creates a workflow, see {@link #workFlowUpdate}.
   */
  public WorkFlowBase workFlowCreate(
      WorkFlowInput _input,
      DataFetchingEnvironment _environment) {
    // Creating and editing share one path; the input's isCreation() flag decides which happens.
    return workFlowUpdate(_input, _environment);
  }

  /**
   * Updates a workflow (Create / Edit)
   */
  public WorkFlowBase workFlowUpdate(
      WorkFlowInput _input,
      DataFetchingEnvironment _environment) {
    try {
      // The timer starts before the checks and the lock wait, so the "Took" value in the update
      // log includes both.
      long startTime = TextHelper.startTime();
      final WorkFlowInputSet inputSet = _input.getInput();
      inputSet.init();

      final User user = getUser(_environment);

      // A missing user is rejected explicitly, before any permission check that takes the user.
      if (user == null)
        throw new Exception("No user has been found!");

      // A system-wide B2DATA_DEV check comes first. The per-object B2DATA_MOD check on the parent
      // follows once the parent is known.
      ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_DEV, false);

      // On creation, the parent comes from CreateEdit with no existing parent. This happens before
      // the per-object permission check and before the lock is taken.
      final WorkFlowParent workFlowParent = (!_input.isCreation())
          ?
          WorkFlowParent.getById(inputSet.getId())
          : WorkFlowParent.CreateEdit(null, user, _input);
      assert workFlowParent != null;
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_MOD);
      // The key pairs the parent id with DEV, since only the DEV version is edited here. Two
      // updates to the same workflow therefore run one after the other inside the callback.
      WorkFlowBase.Key key = WorkFlowBase.buildKey(workFlowParent.getId(),
          WorkFlowEnvironment.DEV);

      // The lock manager is a static field on WorkFlowFactory. The callback's untyped return value
      // is cast back to WorkFlowBase.
      return (WorkFlowBase) WorkFlowFactory.lockManagerLong.executeLocked(
          key, (ReturnValueLockCallback) () -> {
            try {
              workFlowParent.setCategory(_input.getCategory());
              workFlowParent.setName(_input.getName());
              workFlowParent.setDescription(_input.getDescription());
              workFlowParent.setUpdatedBy(user);
              WorkFlowSession session =
                  this.sessionLoader.readOnlySession(workFlowParent.getId());

              // updateLabels reports whether the labels changed; its two boolean flags are passed
              // as fixed values.
              boolean hasNewLabels = workFlowParent
                  .updateLabels(session.logger(), _input.getLabels(), true, false);

              WorkFlow workFlow = workFlowParent.current(WorkFlowEnvironment.DEV);
              // Update the current DEV version from the input
              boolean hasChanges = workFlow.updateFromInput(session, _input, user);

              // The DEV version is saved before the parent. markAsDirty makes Ebean write the
              // parent even when no setter changed a value.
              workFlow.save();
              workFlowParent.markAsDirty();
              workFlowParent.save();

              // The cache is cleared and the log is written only when updateFromInput or
              // updateLabels reported a change.
              if (hasChanges || hasNewLabels) {
                DB.cacheManager().clear(WorkFlowParent.class);

                session.info(user, "Updated Code: {} Name: {} Child Id: {} "
                        + "(Revision: {}) (Took: {}).",
                    workFlowParent.getCode(), workFlowParent.getName(), workFlow.getId(),
                    _input.getRevision(), TextHelper.endTime(startTime));
              }

              // This runs on every update, changed or not, before the returned base is built from
              // the parent and its DEV version.
              workFlowParent.initBeanAllowed(ACLObjectType.B2DATA, user);
              WorkFlowBase newBase = WorkFlowBase.build(workFlowParent, workFlow);
              // getIfPresent returns null when no DEV manager exists, and then nothing is
              // refreshed.
              WorkFlowExecutionManager manager =
                  workFlowFactory.getIfPresent(workFlowParent.getId(),
                      WorkFlowEnvironment.DEV);

              // A change to labels alone does not refresh the manager; only a change to the
              // workflow itself does.
              if (manager != null && hasChanges) {
                manager.updateNodesConnectionsProperties(
                    new NodesConnectionsPropertiesInput(workFlow));
                manager.refreshBase();
              }

              return newBase;
            } catch (Exception e) {
              // Checked exceptions inside the callback are wrapped in RuntimeException. The outer
              // catch then wraps that again in GraphQLException, so the original cause sits two
              // levels deep.
              throw new RuntimeException(e);
            }
          });
    } catch (Exception _e) {
      throw new GraphQLException(_e);
    }
  }

  /**
   * Delete a WorkFlow
   */
  public Empty workFlowDelete(
      long _workFlowId,
      DataFetchingEnvironment _environment) {
    try {
      final User user = getUser(_environment);

      if (user == null)
        throw new Exception("No user has been found!");

      ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_DEV, false);
      // The session is opened by id before the parent is loaded. It is passed into deleteWorkFlow
      // and used for the final log entry.
      WorkFlowSession session = sessionLoader.readOnlySession(_workFlowId);

      final WorkFlowParent workFlowParent = WorkFlowParent.getById(_workFlowId);
      assert workFlowParent != null;
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_MOD);
      // A non-null lockedBy means a session holds the workflow. The error names that session's
      // user.
      WorkFlowSession lockedBy = workFlowParent.lockedBy();

      if (lockedBy != null)
        throw new Exception("The workflow is locked by: " + lockedBy.getUser().getUsername());

      // The checks run in order: session lock, then a PROD manager, then a DEV manager. Any one of
      // them stops the deletion before anything is removed.
      if (workFlowFactory.getIfPresent(workFlowParent.getId(), WorkFlowEnvironment.PROD) != null)
        throw new Exception("The workflow is running in production!");

      if (workFlowFactory.getIfPresent(workFlowParent.getId(), WorkFlowEnvironment.DEV) != null)
        throw new Exception("The workflow is running in development, "
            + "if you have closed it recently wait few seconds until it full shutdown.");

      workFlowParent.deleteWorkFlow(workFlowFactory, user, session);

      // The log entry and the user activity use the name from the in-memory parent, which is still
      // readable after deleteWorkFlow returns.
      session.info(user, "Deleted: " + workFlowParent.getName());
      user.addActivity(ActivityAction.DELETED_WORKFLOW, 0L, _workFlowId,
          new String[]{String.valueOf(workFlowParent.getId()),
              workFlowParent.getName()});
      return new Empty(0);
    } catch (Exception _e) {
      throw new GraphQLException(_e);
    }
  }

  /**
   * Updates Execution UI data
   *
   * Used for execution page to store the data for UI
   */
  public Empty updateSessionData(Long _workFlowId, WorkFlowEnvironment _env,
                                 JsonNode _uiData, DataFetchingEnvironment _environment) {
    try {
      final User user = getUser(_environment);
      WorkFlowParent workFlowParent = WorkFlowParent.getById(_workFlowId);
      if (workFlowParent == null)
        throw new GraphQLException("Can't find workflow " + _workFlowId);
      // Storing UI data needs only B2DATA_READ, a lighter permission than the other mutations in
      // this class require.
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_READ);

      WorkFlowSession session = sessionLoader.readOnlySession(_workFlowId);
      // The data is stored in the workflow's session under the given environment, so DEV and PROD
      // keep separate UI data.
      session.setSessionData(_env, _uiData);
      // The guard means getUsername() and the argument array are evaluated only when trace logging
      // is on.
      if (log.isTraceEnabled())
        log.trace("WorkFlow {}:{} User {} Updated UI data for execution.",
            _workFlowId, _env, user.getUsername());

      return new Empty(0);
    } catch (Exception _e) {
      throw new GraphQLException(_e);
    }
  }

}
