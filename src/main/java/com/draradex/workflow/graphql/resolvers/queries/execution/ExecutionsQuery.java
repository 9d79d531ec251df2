/*
 * Answers read queries about workflow executions: paged execution and iteration lists, live stats,
 * messages and logs, iteration and node details, data-frame tables and download links. Each method
 * resolves the user, loads the execution, iteration or trigger by id, and checks ACL on the owning
 * workflow before reading anything. Reads mostly go through the execution storage that the
 * factory's storage loader provides. Every exception, including failed checks and missing records,
 * is rethrown as a `GraphQLException`, so GraphQL callers see a single error type.
 */
package com.draradex.workflow.graphql.resolvers.queries.execution;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.noms.websocket.helpers.ServerHelpers;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.stores.models.TriggerLogs;
import com.draradex.workflow.engine.core.storage.stores.models.TriggerMessages;
import com.draradex.workflow.graphql.models.execution.DataFrameFilterInput;
import com.draradex.workflow.graphql.models.execution.ExecutionDetailsStats;
import com.draradex.workflow.graphql.models.execution.ExecutionListInput;
import com.draradex.workflow.graphql.models.execution.ExecutionsResult;
import com.draradex.workflow.graphql.models.execution.PaginationDirection;
import com.draradex.workflow.graphql.models.execution.iteration.ExecutionIterationDetails;
import com.draradex.workflow.graphql.models.execution.iteration.ExecutionIterationsFilterInput;
import com.draradex.workflow.graphql.models.execution.iteration.ExecutionIterationsResult;
import com.draradex.workflow.graphql.models.execution.node.ExecutionNodeDetails;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import io.ebean.PagedList;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlowParent;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;
import models.workflow.executions.triggers.WorkFlowExecutionTrigger;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ExecutionsQuery extends AbstractGraphQLResolver {

  private final static Logger log = LoggerFactory.getLogger(ExecutionsQuery.class);
  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;

  @Inject
  public ExecutionsQuery(@NotNull WorkFlowFactory workFlowFactory) {
    this.workFlowFactory = workFlowFactory;
    sessionLoader = workFlowFactory.getSessionLoader();

  }

  /**
   * Returns one page of the workflow's executions for the requested environment. Each execution on
   * the page has its manager and messages initialised first. The total count is the paged list's
   * total, which covers every page rather than only this one.
   */
  public ExecutionsResult getExecutionsList(
    ExecutionListInput input,
    DataFetchingEnvironment environment) {

    try {

      User user = getUser(environment);

      var workFlowParent = WorkFlowParent.getById(input.getWorkFlowId());
      // Throws a `NullPointerException` with this message, which the catch below turns into a
      // `GraphQLException`.
      Objects.requireNonNull(workFlowParent, "Workflow " + input.getWorkFlowId() + " not found");

      // The permission check runs before any executions are queried, so a denied user triggers no
      // listing.
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_READ);

      PagedList<WorkFlowExecution> executions = WorkFlowExecution.getWorkFlowExecutions(
        workFlowParent,
        input.getEnv(),
        input.getPage(),
        input.getLimit()
                                                           );

      executions.getList().forEach(execution -> execution.initManagerAndMessages(workFlowFactory));

      return new ExecutionsResult(executions.getList(), executions.getTotalCount());
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  public ExecutionIterationsResult getExecutionIterations(
    ExecutionIterationsFilterInput input,
    DataFetchingEnvironment environment) {

    try {
      User user = getUser(environment);
      var execution = WorkFlowExecution.getById(input.getExecutionId());
      Objects.requireNonNull(execution, "Execution " + input.getExecutionId() + " not found");

      ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      // One storage is loaded for the execution and shared by every iteration on the page.
      var storage = workFlowFactory.getStorageLoader().get(execution);

      PagedList<WorkFlowExecutionIteration> iterations =
        WorkFlowExecutionIteration.getPaged(execution, input);

      for (final var iteration : iterations.getList()) {
        iteration.initIteration(storage);
      }

      return new ExecutionIterationsResult(iterations.getList(), iterations.getTotalCount());
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Combines manager liveness, a storage stats snapshot, started triggers and a count of queued
   * iterations into a single result.
   */
  public ExecutionDetailsStats getExecutionManagerStats(
    String executionId,
    DataFetchingEnvironment environment) {

    try {
      User user = getUser(environment);

      var execution = WorkFlowExecution.getById(executionId);
      Objects.requireNonNull(execution, "Execution " + executionId + " not found");
      ACLPermissionCheck.permCheck(execution.getWorkFlow(),
                                   user,
                                   ACLSubject.B2DATA_READ);

      ExecutionStorage storage = workFlowFactory.getStorageLoader().get(execution);

      // Initialised with the same storage whose stats snapshot is read below.
      execution.initManagerAndMessages(workFlowFactory, storage);

      return ExecutionDetailsStats
        .builder()
        .executionId(executionId)
        .managerAlive(execution.isManagerAlive())
        .stats(storage.getStatsStorage().getSnapshot())
        .startedTriggers(execution.startedTriggers())
        .queuedIterationsCount(WorkFlowExecutionIteration.getQueuedIterationsCount(execution))
        .build();
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  public WorkFlowExecutionIteration getExecutionIteration(
    String iterationId,
    DataFetchingEnvironment environment
  ) {
    try {
      User user = getUser(environment);
      var iteration = WorkFlowExecutionIteration.getById(iterationId, true);

      ACLPermissionCheck.permCheck(iteration.getParent().getWorkFlow(), user, ACLSubject.B2DATA_READ);

      var storage = workFlowFactory.getStorageLoader().get(iteration.getParent());
      iteration.initIteration(storage);

      return iteration;
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Direction, timestamp and limit are passed to the messages store unchanged; how they page is
   * decided there.
   */
  public List<NodeProcessorMessage> getExecutionMessages(
    String executionId,
    PaginationDirection dir,
    long timestamp,
    int limit,
    DataFetchingEnvironment environment
  ) {
    try {
      User user = getUser(environment);

      var execution = WorkFlowExecution.getById(executionId);
      Objects.requireNonNull(execution, "Execution " + executionId + " not found");
      ACLPermissionCheck.permCheck(execution.getWorkFlow(),
                                   user,
                                   ACLSubject.B2DATA_READ);

      var storage = workFlowFactory.getStorageLoader().get(execution);

      return storage.getMessagesStore().getExecutionMessages(dir, timestamp, limit);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  public TriggerMessages getTriggerMessages(
    String triggerId, PaginationDirection dir, long timestamp, int limit, DataFetchingEnvironment environment) {
    try {
      User user = getUser(environment);
      // Gives a clear error message when no user is resolved, before any trigger lookup.
      if (user == null) {
        throw new Exception("No user has been found!");
      }

      var executionTrigger = WorkFlowExecutionTrigger.getById(triggerId);

      // The trigger's execution provides both the workflow for the ACL check and the storage read
      // below. Messages are selected by the trigger's process id.
      var workFlowExecution = executionTrigger.getExecution();

      ACLPermissionCheck.permCheck(workFlowExecution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      return workFlowExecution.storage().getMessagesStore().getTriggerMessages(
        executionTrigger.getProcessId(),
        dir,
        timestamp,
        limit
      );
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  public TriggerLogs getTriggerLogs(
    String triggerId, PaginationDirection dir, String transactionId, long timestamp, int limit, DataFetchingEnvironment environment
  ) {
    try {
      User user = getUser(environment);
      if (user == null) {
        throw new Exception("No user has been found!");
      }

      var executionTrigger = WorkFlowExecutionTrigger.getById(triggerId);
      Objects.requireNonNull(executionTrigger, "WorkFlowExecutionTrigger " + triggerId + " is missing!");

      var workFlowExecution = executionTrigger.getExecution();

      ACLPermissionCheck.permCheck(workFlowExecution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      // Same path as trigger messages, but reads the logging storage and also passes the
      // transaction id.
      return workFlowExecution.storage().getLoggingStorage().getTriggerLogs(
        executionTrigger.getProcessId(),
        dir,
        transactionId,
        timestamp,
        limit
      );
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }


  /**
   * Builds the details object directly from the loaded iteration; no storage is loaded here.
   */
  public ExecutionIterationDetails getExecutionIterationDetails(
    String iterationId,
    DataFetchingEnvironment environment
  ) {

    try {
      User user = getUser(environment);
      if (user == null) {
        throw new Exception("No user has been found!");
      }

      var iteration = WorkFlowExecutionIteration.getById(iterationId, true);
      Objects.requireNonNull(iteration, "Iteration " + iterationId + " is missing!");

      var workFlowExecution = iteration.getParent();

      ACLPermissionCheck.permCheck(workFlowExecution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      ExecutionIterationDetails iterationDetails = new ExecutionIterationDetails(iteration);

      log.trace("Loading iteration details {}:{}", iteration.getId(), iteration.getIteration());
      return iterationDetails;

    } catch (Exception e) {
      throw new GraphQLException(e);
    }

  }

  public ExecutionNodeDetails getExecutionNodeDetails(
    String iterationId,
    String processId,
    DataFrameFilterInput filter,
    DataFetchingEnvironment environment
  ) {

    try {
      User user = getUser(environment);
      if (user == null) {
        throw new Exception("No user has been found!");
      }

      var iteration = WorkFlowExecutionIteration.getById(iterationId, true);
      Objects.requireNonNull(iteration, "Iteration " + iterationId + " is missing!");

      var workFlowExecution = iteration.getParent();

      ACLPermissionCheck.permCheck(workFlowExecution.getWorkFlow(), user, ACLSubject.B2DATA_READ);

      // The process id must match a node of this iteration, otherwise the request fails.
      Optional<WorkFlowExecutionNode> node = iteration.getNodeByProcessId(processId);
      if (node.isEmpty()) {
        throw new Exception("Can't find the executionNode for processId " + processId);
      }

      var previousNodesTypes = new HashSet<RegisteredNodeType>();

      //Getting the node manager to access its logic
      var manager = workFlowFactory.getIfPresent(
        workFlowExecution.getWorkFlow().getId(),
        workFlowExecution.getEnv()
      );

      // If no manager is present, the previous node types stay empty. A failure during the lookup
      // is logged and swallowed, keeping any types gathered before it, so node details are still
      // returned.
      if (manager != null) {
        try {
          // Looks only one level upstream. The set keeps each node type once, so two predecessors
          // of the same type add a single entry.
          Set<String> previousNodesIds = manager.getPreviousOneLevel(node.get().getProcessId());
          for (String previousNodeId : previousNodesIds) {
            previousNodesTypes.add(manager.getNodeConfig(previousNodeId).getNodeType());
          }
        } catch (Exception e) {
          log.warn("Failed while getting previous nodes of '{}' , could be because they are disabled.",
                   node.get().getProcessId());
        }
      }

      ExecutionNodeDetails nodeDetails = new ExecutionNodeDetails(iteration,
                                                                  node.get(),
                                                                  filter, previousNodesTypes);

      log.trace("Loading node details {}:{}", iteration.getIteration(), processId);

      return nodeDetails;
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }


  /**
   * Looks up a data frame by id among the node's outputs or inputs for this iteration, then
   * renders it as JSON using the storage, iteration number and filter.
   */
  public JsonNode getExecutionTableData(
    String iterationId,
    String processId,
    String nodeDataId,
    NodeDataDirection dataDirection,
    DataFrameFilterInput filter,
    DataFetchingEnvironment environment
  ) {

    try {

      final var user = getUser(environment);

      var iteration = WorkFlowExecutionIteration.getById(iterationId, true);
      ACLPermissionCheck.permCheck(
        iteration.getParent().getWorkFlow(),
        user,
        ACLSubject.B2DATA_READ
      );

      var storage = workFlowFactory.getStorageLoader().get(iteration.getParent());

      // Find selectedDataFrame
      DataFrame selectedDataFrame = null;
      List<DataFrameColumnSettings> frameColumns = null;

      // For outputs, only the first output is compared with the requested id.
      if (dataDirection.equals(NodeDataDirection.OUTPUT)) {
        NodeOutputs<AbstractData> outputs = storage
          .getInputOutputStorage()
          .getOutputs(processId, iteration.getIteration());

        DataFrame dataFrame = outputs.getFirstOutput().getGenericData(DataFrame.class);
        if (dataFrame.getId().equals(nodeDataId)) {
          selectedDataFrame = dataFrame;
        }

      } else if (dataDirection.equals(NodeDataDirection.INPUT)) {
        NodeInputs<AbstractData> inputs =
          storage.getInputOutputStorage().getInputs(processId, iteration.getIteration());

        // For inputs, every input is compared; if several match, the last one is selected.
        for (final var nodeDataWrap : inputs.getList()) {
          DataFrame dataFrame =
            nodeDataWrap.getGenericData(DataFrame.class);
          if (dataFrame.getId().equals(nodeDataId)) {
            selectedDataFrame = dataFrame;
          }
        }
      }
      if (selectedDataFrame != null) {
        frameColumns = selectedDataFrame.getColumns();
      }

      assert selectedDataFrame != null;
      return selectedDataFrame.tableToJson(storage, iteration.getIteration(), filter);

    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }


  /**
   * Requires `B2DATA_MOD`, not read permission. The name `session.log` maps to the workflow's
   * session log file. Any other path is resolved against the execution's working directory and
   * must stay inside it.
   */
  public String getDownloadLink(
    String executionId, String relativePath, DataFetchingEnvironment environment
  ) {
    try {
      final var user = getUser(environment);

      var execution = WorkFlowExecution.getById(executionId);
      ACLPermissionCheck.permCheck(execution.getWorkFlow(), user, ACLSubject.B2DATA_MOD);

      File file;

      if (relativePath.equals("session.log")) {
        var sessionLogFile = WorkFlowSession.getLogFile(execution.getWorkFlow().getId());
        file = new File(sessionLogFile);
      } else {
        file = new File(execution.getWorkingDir(), relativePath);
        // Keep the requested file inside the execution's working directory
        String baseDir = new File(execution.getWorkingDir(), ".").getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        // Comparing with the separator appended stops sibling folders that share a prefix from
        // passing. For example, with base `/w/exec1`, the path `../exec10/out.csv` resolves to
        // `/w/exec10/out.csv` and is rejected. `data/out.csv` resolves to `/w/exec1/data/out.csv`
        // and is accepted.
        if (!targetPath.equals(baseDir) && !targetPath.startsWith(baseDir + File.separator)) {
          throw new Exception("File " + relativePath + " is outside the working directory!");
        }
      }

      // Existence is checked only after the path has been confined, so a missing file is logged
      // and reported under the name the caller requested.
      if (!file.exists()) {
        log.warn("The file {} doesn't exists", file);
        throw new Exception("File " + relativePath + " doesn't exists!");
      }
      //Generate Download link
      return ServerHelpers.generateDownloadLink(file.getAbsolutePath(), file.getName());

    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }


}
