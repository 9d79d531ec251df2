/*
 * Names an execution, its environment and the iteration ids it applies to.
 */
package com.draradex.workflow.graphql.models.execution.iteration;

import java.util.List;

import lombok.Data;
import models.workflow.builder.WorkFlowEnvironment;

@Data
public class PushIterationsInput {
  private String executionId;
  private WorkFlowEnvironment env;
  private List<String> iterationIds;

}
