/*
 * Base for node processors that receive all of their inputs together as one list. The constructor
 * passes the MULTIPLE port type to AbstractNodeProcessor. Subclasses implement the list form of
 * execute, while the single-input form throws NotImplementedException. getInputByPortId lets an
 * implementation pick one input out of that list by its port id.
 */
package com.draradex.workflow.engine.core.processor.interfaces;

import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodePortType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;

public abstract class NodeProcessorMultipleInputs<
  IN extends AbstractData,
  OUT extends AbstractData,
  CF extends AbstractNodeConfigurationData,
  CN extends AbstractNodeConnectionData> extends AbstractNodeProcessor<IN, OUT, CF, CN> {

  protected NodeProcessorMultipleInputs(ProcessorContext context) {
    super(context, NodePortType.MULTIPLE);
  }

  /**
   * Scans the list in order and returns the first input whose port id equals portId. A missing
   * port raises an exception rather than returning null, and so does an empty list. Each input
   * must carry a non-null port id, because equals is called on it.
   */
  public NodeDataWrap<IN> getInputByPortId(@NotNull List<NodeDataWrap<IN>> inputs, String portId)
    throws Exception {
    for (NodeDataWrap<IN> input : inputs) {
      if (input.getPortId().equals(portId)) {
        return input;
      }
    }
    throw new Exception("Can't find input from portid " + portId);
  }

  @Override
  public abstract void execute(List<NodeDataWrap<IN>> inputs, OutputDispatcher<OUT> out)
    throws Exception;

  /**
   * A processor of this kind only handles batches, so any call with a single wrapped input is
   * rejected.
   */
  @Override
  public void execute(NodeDataWrap<IN> input, OutputDispatcher<OUT> out)
    throws Exception {
    throw new NotImplementedException();
  }
}
