/*
 * Runs the node's configured script with no bindings and turns its result into one JSON object on
 * the single "True" output port. execute calls context.evalScript with the current transaction id
 * and the code from the configs. A String result is taken as the script's error text, a JsonNode
 * is wrapped in a new DataObject and sent, and any other type fails the node. init, validate and
 * onAbort do nothing, so no state is kept between runs.
 */
package com.draradex.workflow.builtin.nodes.scripting.scriptsourceobject;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.exceptions.WorkflowNodeNoOutputsException;
import com.draradex.workflow.engine.core.models.connections.EmptyConnectionData;
import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorPort;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorSingleInput;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataObject;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
@NodeProcessor(
  id = "ScriptSourceObject",
  category = NodeCategory.DATASOURCE,
  ports = {
    @NodeProcessorPort(
      direction = NodePortDirection.OUTPUT,
      name = "True",
      title = "Output Object",
      portClass = DataObject.class
    )
  },
  properties = {}
)
public class ScriptSourceObjectProcessor
  extends NodeProcessorSingleInput<EmptyData, DataObject, ScriptSourceObjectConfigs, EmptyConnectionData> {

  @NotNull
  public static ScriptSourceObjectProcessor create(ProcessorContext context) {
    return new ScriptSourceObjectProcessor(context);
  }

  public ScriptSourceObjectProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void init(ScriptSourceObjectConfigs configurations) {

  }

  @Override
  public void validate(NodeInputs<EmptyData> input) throws WorkFlowDataInvalidException {

  }



  @Override
  public void execute(NodeDataWrap<EmptyData> input, @NotNull OutputDispatcher<DataObject> out) throws Exception {
    // The script gets an empty immutable map and a fresh empty HashMap as its two extra arguments,
    // so no values are supplied to it; the transaction id ties the evaluation to the current run.
    Object scriptResult = context.evalScript(
      this.transactionId(),
      getConfigs().getData().getCode(),
      ImmutableMap.of(),
      new HashMap<>()
    );
    // A String result is treated as an error report rather than data, so a script that returns
    // plain text fails the node with that text in the message.
    if (scriptResult instanceof String) {
      throw new WorkflowNodeNoOutputsException(
        "Script response with error: " + scriptResult
      );
    } else if (scriptResult instanceof JsonNode) {
      NodeDataWrap<DataObject> newDataFrame;
      // A new output instance is taken from the dispatcher and filled with the script's JsonNode
      // before sending, so one script result gives exactly one output.
      newDataFrame = out.newDataInstance(DataObject.class);
      newDataFrame.getData().setData((JsonNode) scriptResult);
      out.send(newDataFrame);
    } else {
      throw new WorkflowNodeNoOutputsException(
        "Script response with type " + scriptResult.getClass() + ", it should return JsonNode error: " + scriptResult
      );
    }
  }

  @Override
  public void onAbort(StopEvent event) {

  }

}
