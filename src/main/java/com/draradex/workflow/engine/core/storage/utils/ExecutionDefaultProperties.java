/*
 * Builds the fixed property sets that describe a workflow execution and one of its iterations,
 * each as a list of static property inputs tagged with its domain. Both methods accept null and
 * still return the full list of names, with null values. Without that context only HOME_DIR and
 * the iteration start time keep real values.
 */
package com.draradex.workflow.engine.core.storage.utils;

import com.draradex.core.helpers.FileHelper;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.jetbrains.annotations.NotNull;

public class ExecutionDefaultProperties {

  @NotNull
  public static List<PropertyInput> executionList(WorkFlowExecutionManager manager) {
    // The home directory is read once and used both as HOME_DIR and as the base that WORKING_DIR
    // is made relative to.
    final String homeDir = FileHelper.getNOMSHomeDir();
    List<PropertyInput> props = new ArrayList<>();

    props.add(PropertyInput.createStaticProperty("HOME_DIR", NodePropertyDomainType.EXECUTION,
      homeDir, FlowDataType.String, "Home Directory"));
    // The three WORKFLOW_ values come from the parent workflow of the managed execution, the rest
    // from the execution itself.
    props.add(PropertyInput.createStaticProperty("WORKFLOW_ID", NodePropertyDomainType.EXECUTION,
      manager == null ? null : manager.getWorkFlowParent().getId(), FlowDataType.String, "The workflow id"));
    props.add(PropertyInput.createStaticProperty("WORKFLOW_CODE", NodePropertyDomainType.EXECUTION,
      manager == null ? null : manager.getWorkFlowParent().getCode(), FlowDataType.String, "The workflow code"));
    props.add(PropertyInput.createStaticProperty("WORKFLOW_NAME", NodePropertyDomainType.EXECUTION,
      manager == null ? null : manager.getWorkFlowParent().getName(), FlowDataType.String, "The workflow name"));

    props.add(PropertyInput.createStaticProperty("EXECUTION_ID", NodePropertyDomainType.EXECUTION,
      manager == null ? null : manager.getExecution().getId(), FlowDataType.String, ""));
    // The environment is stored as its string form under the String type.
    props.add(PropertyInput.createStaticProperty("ENV", NodePropertyDomainType.EXECUTION,
      manager == null ? null : manager.getExecution().getEnv().toString(), FlowDataType.String, ""));
    // The working directory is given relative to the home directory, not as the stored path.
    props.add(PropertyInput.createStaticProperty("WORKING_DIR", NodePropertyDomainType.EXECUTION,
      manager == null ? null : FileHelper.getRelativePath(homeDir, manager.getExecution().getWorkingDir()), FlowDataType.String, ""));
    props.add(PropertyInput.createStaticProperty("DEBUG", NodePropertyDomainType.EXECUTION,
      manager == null ? null : manager.getExecution().getData().isDebug(), FlowDataType.Boolean, ""));
    props.add(PropertyInput.createStaticProperty("RECOVERABLE", NodePropertyDomainType.EXECUTION,
      manager == null ? null : manager.getExecution().isRecoverable(), FlowDataType.Boolean, ""));
    // The whole execution data object is serialized to JSON and kept as a JsonNode property, while
    // DEBUG above reads one flag of that same object.
    props.add(PropertyInput.createStaticProperty("EXECUTION_DATA", NodePropertyDomainType.EXECUTION,
      manager == null ? null : JsonHelper.toJson(manager.getExecution().getData()), FlowDataType.JsonNode, ""));

    return props;
  }

  @NotNull
  public static List<PropertyInput> iterationList(WorkFlowExecutionIteration iteration) {
    // Start time falls back to the current instant when there is no iteration or it has no
    // recorded start, so ITERATION_START_TIME is never null.
    Instant startedAt = (iteration == null || iteration.getStartedAt() == null) ? Instant.now() : iteration.getStartedAt();
    List<PropertyInput> props = new ArrayList<>();
    // The three EXEC_BY_ values describe the user who ran the iteration, including the timezone
    // from that user's settings.
    props.add(PropertyInput.createStaticProperty("EXEC_BY_USERID", NodePropertyDomainType.ITERATION,
      iteration == null ? null : iteration.getExecutedBy().getId(), FlowDataType.String, ""));
    props.add(PropertyInput.createStaticProperty("EXEC_BY_USERNAME", NodePropertyDomainType.ITERATION,
      iteration == null ? null : iteration.getExecutedBy().getUsername(), FlowDataType.String, ""));
    props.add(PropertyInput.createStaticProperty("EXEC_BY_USER_TIMEZONE", NodePropertyDomainType.ITERATION,
      iteration == null ? null : iteration.getExecutedBy().getSettings().getTimezone(), FlowDataType.String, "The user default timezone"));
    props.add(PropertyInput.createStaticProperty("ITERATION_ID", NodePropertyDomainType.ITERATION,
      iteration == null ? null : iteration.getId(), FlowDataType.String, ""));
    // The iteration counter is exposed as a Long, while ITERATION_ID below is the iteration's
    // string id.
    props.add(PropertyInput.createStaticProperty("ITERATION_INDEX", NodePropertyDomainType.ITERATION,
      iteration == null ? null : iteration.getIteration(), FlowDataType.Long, ""));
    props.add(PropertyInput.createStaticProperty("ITERATION_START_TIME", NodePropertyDomainType.ITERATION,
      startedAt, FlowDataType.Instant, ""));
    props.add(PropertyInput.createStaticProperty("TRIGGER_NODE", NodePropertyDomainType.ITERATION,
      iteration == null ? null : iteration.getTriggerProcessId(), FlowDataType.String, ""));

    return props;
  }
}
