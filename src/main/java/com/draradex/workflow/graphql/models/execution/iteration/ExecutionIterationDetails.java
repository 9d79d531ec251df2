/*
 * Exposes one workflow execution iteration's id, number, logs and node messages for the GraphQL
 * layer. The constructor resolves the parent execution's storage once, and both loaders read
 * through it. Logs are looked up by the numeric iteration, while messages are looked up by the
 * string iteration id. A load failure is logged through the iteration's own logger and returns an
 * empty list, so callers never see the exception.
 */
package com.draradex.workflow.graphql.models.execution.iteration;

import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionIterationDetails {

  private static final Logger log = LoggerFactory.getLogger(ExecutionIterationDetails.class);
  private final ExecutionStorage storageRef;

  private final WorkFlowExecutionIteration iteration;

  public ExecutionIterationDetails(@NotNull WorkFlowExecutionIteration iteration) throws ExecutionException {
    this.iteration = iteration;
    // Resolved eagerly so that a storage lookup failure surfaces as the constructor's
    // ExecutionException rather than inside a getter.
    this.storageRef = iteration.getParent().storage();
  }

  public String iterationId() {
    return iteration.getId();
  }

  public long iteration() {
    return iteration.getIteration();
  }

  public List<String> getLogs() {
    try {
      // Keyed by the iteration number, not the id, so two iterations sharing a number would read
      // the same logs.
      return storageRef.getLoggingStorage().getIterationLogs(iteration.getIteration());
    } catch (Exception e) {
      iteration.logger().error("Failed to load logs for iteration {}:{}", iterationId(), iteration(), e);
      // A fresh mutable empty list stands in for the result, so a query gets no logs instead of an
      // error.
      return new ArrayList<>();
    }
  }

  public Collection<NodeProcessorMessage> getMessages() {
    try {
      return storageRef.getMessagesStore().getIterationMessages(iteration.getId());
    } catch (Exception e) {
      iteration.logger().error("Failed to load messages for iteration {}:{}", iterationId(), iteration(), e);
      return new ArrayList<>();
    }
  }


}
