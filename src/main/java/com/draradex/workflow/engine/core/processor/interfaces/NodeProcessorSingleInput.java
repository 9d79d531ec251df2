/*
 * Base for node processors that handle one wrapped input per call. The constructor passes the
 * SINGLE port type to AbstractNodeProcessor, and subclasses supply the single-input execute. The
 * list form of execute throws NotImplementedException. It mirrors NodeProcessorMultipleInputs with
 * the two execute variants swapped.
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

public abstract class NodeProcessorSingleInput<
  IN extends AbstractData,
  OUT extends AbstractData,
  CF extends AbstractNodeConfigurationData,
  CN extends AbstractNodeConnectionData>
  extends AbstractNodeProcessor<IN, OUT, CF, CN> {

  protected NodeProcessorSingleInput(ProcessorContext context) {
    super(context, NodePortType.SINGLE);
  }

  @Override
  public abstract void execute(NodeDataWrap<IN> input, OutputDispatcher<OUT> out)
    throws Exception;

  /**
   * A processor of this kind never accepts a batch, so callers must route each input through the
   * single-input execute on its own.
   */
  @Override
  public void execute(List<NodeDataWrap<IN>> inputs, OutputDispatcher<OUT> out)
    throws Exception {
    throw new NotImplementedException();
  }

}
