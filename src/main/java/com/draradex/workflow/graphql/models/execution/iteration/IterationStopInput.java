/*
 * Identifies an iteration to stop; env falls back to DEV when not supplied.
 */
package com.draradex.workflow.graphql.models.execution.iteration;

import lombok.Data;
import models.workflow.builder.WorkFlowEnvironment;

@Data
public class IterationStopInput {
  private Long workFlowId;
  private WorkFlowEnvironment env = WorkFlowEnvironment.DEV;
  private String iterationId = null;

}
