/*
 * Immutable settings for one workflow execution's log, built through Lombok's builder; its
 * identity is the execution alone.
 */
package com.draradex.workflow.engine.core.logging;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import models.workflow.builder.configs.WorkFlowConfigs;
import models.workflow.executions.WorkFlowExecution;

@ToString(onlyExplicitlyIncluded = true)
@Slf4j
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Getter
@Builder
public class WorkflowLogEntity {

  @ToString.Include
  public String getId(){
    return execution.getId();
  }

  /**
   * Equality and hashing use only this field, so entities for the same execution are one
   * WorkflowLogger cache key even when file or pattern differ.
   */
  @NonNull @EqualsAndHashCode.Include private final WorkFlowExecution execution;
  @ToString.Include(rank = 1) private final String logFile;
  @NonNull private final WorkFlowConfigs configs;
  @Builder.Default private final String pattern = null;
  @Builder.Default private final int maxLogBackupFiles = 100;

}
