/*
 * Gathers one empty input record and one empty output record per processor for a single iteration,
 * in concurrent maps, so that several threads can register processors at once without extra
 * locking.
 */
package com.draradex.workflow.engine.core.storage.stores.models;

import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodePortType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.stores.InputOutputStorage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.ToString;

/**
 * The empty inputs and outputs of the processors of one iteration, collected while the processors
 * are created (in parallel) and written together by InputOutputStorage.commitTransaction. Both
 * maps are keyed by InputOutputStorage.inOutPropertyKey.
 */
@Getter
@ToString
public class IterationTransaction {

  /**
   * Fixed at construction; every key and every record created by initProcessorInputOutput carries
   * this iteration.
   */
  private final long iteration;
  /**
   * The Lombok getters return these live maps, not copies, so later puts are visible to any
   * holder.
   */
  private final Map<String, NodeInputs<?>> inputs = new ConcurrentHashMap<>();
  private final Map<String, NodeOutputs<?>> outputs = new ConcurrentHashMap<>();

  public IterationTransaction(long iteration) {
    this.iteration = iteration;
  }

  /**
   * A second call with the same processorId overwrites both earlier entries whenever
   * inOutPropertyKey yields the same keys, because put replaces the value.
   */
  public <IN extends AbstractData, OUT extends AbstractData> void initProcessorInputOutput(
      String processorId, Class<IN> inputDataType, NodePortType inputPortType, Class<OUT> outputDataType) {
    inputs.put(
        InputOutputStorage.inOutPropertyKey(processorId, iteration, NodeDataDirection.INPUT),
        NodeInputs.createInstance(iteration, processorId, inputDataType, inputPortType));
    outputs.put(
        InputOutputStorage.inOutPropertyKey(processorId, iteration, NodeDataDirection.OUTPUT),
        NodeOutputs.createInstance(iteration, processorId, outputDataType));
  }

}
