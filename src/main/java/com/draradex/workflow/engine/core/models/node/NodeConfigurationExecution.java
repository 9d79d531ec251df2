/*
 * Per-node execution limits: timeout, failures allowed before trigger shutdown, parallel thread
 * count, data-frame batch size and maximum input size. The two Inherent flags, both true by
 * default, make the Safe getters return the workflow-level value from WorkFlowConfigs instead of
 * the node's own setting.
 */
package com.draradex.workflow.engine.core.models.node;

import ch.qos.logback.core.util.FileSize;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.DurationDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.DurationSerializer;

import java.io.Serializable;
import java.time.Duration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import models.workflow.builder.configs.WorkFlowConfigs;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@Slf4j
public class NodeConfigurationExecution implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean timeOutCheck = false;
  @JsonDeserialize(using = DurationDeserializer.class)
  @JsonSerialize(using = DurationSerializer.class)
  private Duration executionTimeout = Duration.ofMinutes(5);
  private int triggerShutdownAfterFailures = 5;

  private boolean parallelInherent = true;
  /**
   * Defaults to half the processor count at construction, using integer division; for example, 8
   * cores gives 4 and 7 cores gives 3.
   */
  private int parallelThreadNo = Runtime.getRuntime().availableProcessors() / 2;

  private boolean dataFrameBatchSizeInherent = true;
  private int dataFrameBatchSize = 500000;
  /**
   * Kept as size text such as 16MB and parsed only when getMaxNodeFileSize is called.
   */
  private String maxNodeInputsSize = "16MB";

  /**
   * When inherent, the workflow-level setting wins. An explicit count at or above the CPU count is
   * cut to 80%, at least 1, e.g. 10 on 8 cores becomes 8 and 1 on 1 core stays 1; below the CPU count it is
   * returned unchanged.
   */
  @JsonIgnore
  public int getParallelSafe(WorkFlowConfigs workFlowConfigs) {
    if (this.parallelInherent) {
      return workFlowConfigs.getNodeParallelThreadNo().get();
    }
    if (this.parallelThreadNo >= Runtime.getRuntime().availableProcessors()) {
      int newValue = Math.max(1, (int) (this.parallelThreadNo * 0.8));
      log.warn(
              "The defined node parallel execution is: {} we will lower it to {} to not block the system!",
              this.parallelThreadNo,
              newValue
      );
      return newValue;
    }
    return this.parallelThreadNo;
  }

  /**
   * Same inherit-or-own choice as getParallelSafe, but the node's own value is returned without
   * any capping.
   */
  @JsonIgnore
  public int getDataFrameBatchSizeSafe(WorkFlowConfigs workFlowConfigs) {
    if (this.dataFrameBatchSizeInherent) {
      return workFlowConfigs.getNodeDataFrameBatchSize().get();
    } else {
      return this.dataFrameBatchSize;
    }
  }

  /**
   * Parsed with logback FileSize on every call rather than cached, so a malformed size string
   * fails here, not when it is set.
   */
  public FileSize getMaxNodeFileSize() {
    return FileSize.valueOf(this.maxNodeInputsSize);
  }
}
