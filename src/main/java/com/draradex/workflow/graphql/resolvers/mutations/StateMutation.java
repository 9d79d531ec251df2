/*
 * GraphQL mutations that import, export and clear the saved state of one workflow execution. Each
 * method follows the same path. It loads the execution by id and checks that the caller holds
 * B2DATA_MOD on the execution's workflow. It then opens a read-only session for that workflow and
 * hands the work to the execution's state repository, passing the session logger. Any exception
 * raised along the way is rethrown wrapped in GraphQLException, so the client sees it as a GraphQL
 * error.
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.noms.websocket.helpers.ServerHelpers;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.graphql.models.Empty;
import com.draradex.workflow.graphql.models.execution.StateKeyInput;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.system.StoredFile;
import models.users.User;
import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exceptions: GraphQLException
 */
@Singleton
public class StateMutation extends AbstractGraphQLMutationResolver {
  private static final Logger log = LoggerFactory.getLogger(StateMutation.class);
  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;

  /**
   * See {@link AbstractGraphQLMutationResolver}
   */
  @Inject
  public StateMutation(@NotNull WorkFlowFactory workFlowFactory) {
    this.workFlowFactory = workFlowFactory;
    // The loader is taken from the injected factory once, here, and every mutation in this class
    // reads sessions through it.
    this.sessionLoader = workFlowFactory.getSessionLoader();
  }

  /**
   * Imports Execution State
   */
  public Empty importExecutionState(
      String _executionId,
      Long _storedFileId,
      boolean _override,
      DataFetchingEnvironment _environment
  ) {
    try {
      final User user = getUser(_environment);
      WorkFlowExecution execution = WorkFlowExecution.getById(_executionId);

      // The permission is checked on the workflow that owns the execution, and before the stored
      // file is opened or any state is touched.
      ACLPermissionCheck.permCheck(
          execution.getWorkFlow(), user, ACLSubject.B2DATA_MOD);
      // The session is used here only to give the repository a logger.
      WorkFlowSession session = sessionLoader.readOnlySession(execution.getWorkFlow().getId());
      StoredFile storedFile = StoredFile.getbyid(_storedFileId);
      // The stored file record gives a path on local disk. If no file exists at that path, the
      // call fails with a message naming it, and the repository is never called.
      File stateFile = new File(storedFile.getFileFullPath());
      if (!stateFile.exists())
        throw new Exception("File " + stateFile + " doesn't exists!");
      // The _override flag is passed through unchanged; the repository decides how imported
      // entries meet existing ones.
      execution.storage().getStateRepository()
          .importState(stateFile, _override, session.logger());

      // Empty(0) is a placeholder result, because the mutation has no data to return.
      return new Empty(0);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Exports Execution State
   */
  public String exportExecutionState(
      String _executionId,
      DataFetchingEnvironment _environment
  ) {
    try {
      final User user = getUser(_environment);
      WorkFlowExecution execution = WorkFlowExecution.getById(_executionId);

      ACLPermissionCheck.permCheck(
          execution.getWorkFlow(), user, ACLSubject.B2DATA_MOD);
      WorkFlowSession session = sessionLoader.readOnlySession(execution.getWorkFlow().getId());

      // The export writes a file and returns it. Its existence is checked before it is logged or
      // linked, so a download link never points at a missing file.
      File stateFile = execution.storage().getStateRepository().exportState(
          execution.getId(), session.logger());
      if (!stateFile.exists()) {
        log.warn("The file {} doesn't exists", stateFile);
        throw new Exception("File " + stateFile + " doesn't exists!");
      }
      // The export is recorded in the workflow's session log against the calling user, with both
      // the full path and the bare file name.
      session.info(user, "Exported state to {}, Filename: {}",
          stateFile.getAbsolutePath(), stateFile.getName());
      // The client gets a download link built from the absolute path and the name, not the file's
      // contents.
      return ServerHelpers.generateDownloadLink(
          stateFile.getAbsolutePath(), stateFile.getName());
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Clear ExecutionState
   */
  public Empty clearExecutionState(
      String _executionId,
      List<StateKeyInput> _input,
      DataFetchingEnvironment _environment
  ) {
    try {
      final User user = getUser(_environment);
      WorkFlowExecution execution = WorkFlowExecution.getById(_executionId);

      ACLPermissionCheck.permCheck(
          execution.getWorkFlow(), user, ACLSubject.B2DATA_MOD);
      WorkFlowSession session = sessionLoader.readOnlySession(execution.getWorkFlow().getId());

      // Only the keys listed in _input are handed to the repository; how each key is matched is up
      // to the repository.
      execution.storage().getStateRepository().clearState(_input, session.logger());
      return new Empty(0);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

}
