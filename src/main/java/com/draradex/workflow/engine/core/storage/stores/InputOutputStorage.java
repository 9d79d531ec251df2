/*
 * Stores the inputs and outputs of each processor per iteration in two repositories, under string
 * keys that begin with the iteration number. Single values go straight to the repositories, while
 * an IterationTransaction collects many entries that commitTransaction then writes to RocksDB in
 * one batch. Because every key starts with "iteration#", all data of one iteration can be removed
 * by prefix.
 */
package com.draradex.workflow.engine.core.storage.stores;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodePortType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.repositories.NodeInputsRepository;
import com.draradex.workflow.engine.core.storage.repositories.NodeOutputsRepository;
import com.draradex.workflow.engine.core.storage.stores.models.IterationTransaction;

import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputOutputStorage {

  private static final Logger log = LoggerFactory.getLogger(InputOutputStorage.class);
  private final Logger logger;
  /**
   * Used only by commitTransaction, to write the batch that both repositories fill.
   */
  private final RocksDB rdb;
  private final NodeInputsRepository inputsRepository;
  private final NodeOutputsRepository outputsRepository;

  public InputOutputStorage(final @NotNull WorkFlowExecution execution,
                            final RocksDB rdb,
                            final NodeInputsRepository inputsRepository,
                            final NodeOutputsRepository outputsRepository) {
    this.logger = execution.logger();
    this.rdb = rdb;
    this.inputsRepository = inputsRepository;
    this.outputsRepository = outputsRepository;
  }


  public <T extends AbstractData> void setInputs(final String processorId,
                                                 final long iteration,
                                                 NodeInputs<T> inputs) {
    inputsRepository.put(inOutPropertyKey(processorId, iteration, NodeDataDirection.INPUT), inputs);
  }

  public <T extends AbstractData> void setOutputs(final String processorId,
                                                  final long iteration,
                                                  final NodeOutputs<T> outputs) {
    outputsRepository.put(inOutPropertyKey(processorId, iteration, NodeDataDirection.OUTPUT), outputs);
  }

  /**
   * The cast is unchecked: the caller's choice of T is not compared with the stored data, so a
   * wrong T shows up only when the elements are used.
   */
  @SuppressWarnings("unchecked")
  public <T extends AbstractData> NodeInputs<T> getInputs(final String processorId, final long iteration) {
    return (NodeInputs<T>) inputsRepository.get(inOutPropertyKey(processorId, iteration, NodeDataDirection.INPUT));
  }

  @SuppressWarnings("unchecked")
  public <T extends AbstractData> NodeOutputs<T> getOutputs(final String processorId, final long iteration) {
    return (NodeOutputs<T>) outputsRepository.get(inOutPropertyKey(processorId, iteration, NodeDataDirection.OUTPUT));
  }

  /**
   * For example, iteration 7, processor "p1" and INPUT give "7#p1INPUT". The direction name is
   * appended directly after the processor id, without a separator.
   */
  public static @NotNull String inOutPropertyKey(String processorId, long iteration, @NotNull NodeDataDirection dir) {
    return iteration + "#" + processorId + dir.name();
  }

  /**
   * The "#" ends the number, so the prefix "7#" matches keys of iteration 7 but not those of 70 or
   * 17.
   */
  public String filterIterationKey(long iteration) {
    return iteration + "#";
  }

  /**
   * True only when both entries exist; a node with just one of them counts as having neither.
   */
  public boolean hasInputOutput(final String processorId, final long iteration) {
    return (
      inputsRepository.has(inOutPropertyKey(processorId, iteration, NodeDataDirection.INPUT)) &&
        outputsRepository.has(inOutPropertyKey(processorId, iteration, NodeDataDirection.OUTPUT))
    );
  }

  /**
   * The transaction starts on its own, and nothing reaches RocksDB until it is passed to
   * commitTransaction.
   */
  public IterationTransaction createTransaction(final long iteration) {
    return new IterationTransaction(iteration);
  }

  public <IN extends AbstractData, OUT extends AbstractData>
  void clearNodeData(String processorId, long iteration,
                     Class<IN> inputDataClassType,
                     NodePortType inputPortType,
                     Class<OUT> outputDataClassType) {

    // Both entries are replaced with freshly created instances for the given types, overwriting
    // whatever the node had stored for this iteration.
    final NodeInputs<IN> inputs = NodeInputs.createInstance(iteration, processorId,
      inputDataClassType, inputPortType);
    final NodeOutputs<OUT> outputs = NodeOutputs.createInstance(iteration, processorId,
      outputDataClassType);

    this.setInputs(processorId, iteration, inputs);
    this.setOutputs(processorId, iteration, outputs);

  }

  public synchronized void commitTransaction(final @NotNull IterationTransaction transaction)
    throws RocksDBException {
    long startTime = TextHelper.startTime();
    // Both native handles are closed by try-with-resources, even when the write fails.
    try (final WriteBatch batch = new WriteBatch();
         final WriteOptions options = new WriteOptions()) {

      // setLowPri(false) keeps this write at normal priority.
      options.setLowPri(false);

      //Inputs
      for (var entry : transaction.getInputs().entrySet()) {
        inputsRepository.putInBatch(batch, entry.getKey(), entry.getValue());
      }

      //Outputs
      for (var entry : transaction.getOutputs().entrySet()) {
        outputsRepository.putInBatch(batch, entry.getKey(), entry.getValue());
      }

      // Entries from both maps reach RocksDB in one batch write, which RocksDB applies atomically.
      // A RocksDBException propagates and skips the debug log below.
      rdb.write(options, batch);
    }

    logger.debug("Transaction for iteration {} committed. (Inputs: {}, Outputs: {}, Took: {})",
      transaction.getIteration(),
      transaction.getInputs().size(),
      transaction.getOutputs().size(),
      TextHelper.endTime(startTime)
    );

  }

  /**
   * Removes the inputs and outputs of every processor in the iteration through the shared
   * "iteration#" prefix.
   */
  public void deleteIterationData(final @NotNull WorkFlowExecutionIteration iteration) {
    inputsRepository.deleteByPrefix(filterIterationKey(iteration.getIteration()));
    outputsRepository.deleteByPrefix(filterIterationKey(iteration.getIteration()));
  }

}
