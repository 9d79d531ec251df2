/*
 * Runs the node's configured script with no bindings and turns a returned tablesaw Table into one
 * DataFrame on the single "True" output port. execute evaluates the code under the current
 * transaction id. A String result is taken as error text, a Table is renamed, loaded into a new
 * DataFrame instance and sent, and any other type fails the node. init, validate and onAbort do
 * nothing, so no state is kept between runs.
 */
package com.draradex.workflow.builtin.nodes.scripting.scriptsourcetable;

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
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import tech.tablesaw.api.Table;

@SuppressWarnings("unused")
@NodeProcessor(
  id = "ScriptSourceTable",
  category = NodeCategory.DATASOURCE,
  ports = {
    @NodeProcessorPort(
      direction = NodePortDirection.OUTPUT,
      name = "True",
      title = "Output DataFrame",
      portClass = DataFrame.class
    )
  },
  properties = {}
)
public class ScriptSourceTableProcessor
  extends NodeProcessorSingleInput<EmptyData, DataFrame, ScriptSourceTableConfigs, EmptyConnectionData> {

  @NotNull
  public static ScriptSourceTableProcessor create(ProcessorContext context) {
    return new ScriptSourceTableProcessor(context);
  }

  public ScriptSourceTableProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void init(ScriptSourceTableConfigs configurations) {

  }

  @Override
  public void validate(NodeInputs<EmptyData> input) throws WorkFlowDataInvalidException {

  }



  @Override
  public void execute(NodeDataWrap<EmptyData> input, @NotNull OutputDispatcher<DataFrame> out) throws Exception {
    // The evaluation matches the object source: the configured code, the current transaction id,
    // and two empty maps.
    Object scriptResult = context.evalScript(
      this.transactionId(),
      getConfigs().getData().getCode(),
      ImmutableMap.of(),
      new HashMap<>()
    );
    // String results are error text from the script; only a tablesaw Table is accepted as data.
    if (scriptResult instanceof String) {
      throw new WorkflowNodeNoOutputsException(
        "Script response with error: " + scriptResult
      );
    } else if (scriptResult instanceof Table) {
      NodeDataWrap<DataFrame> newDataFrame;
      newDataFrame = out.newDataInstance(DataFrame.class);
      Table table = (Table) scriptResult;
      // The table is renamed to the new instance's id before it is loaded, so the stored table and
      // the instance that wraps it share one identifier.
      table.setName(newDataFrame.getId());
      DataFrame dataFrame = newDataFrame.getData();
      dataFrame.updateUuidFromData(newDataFrame);
      // The node's id fills two arguments and its current revision is recorded with the frame; the
      // frame is filled before send so the receiver gets the loaded data.
      dataFrame.initFromTable(context, null, table, getId(), getId(), getContext().getNode().getRevision());

      out.send(newDataFrame);
    } else {
      // Any other type, for example a JsonNode, fails with its class name in the message.
      throw new WorkflowNodeNoOutputsException(
        "Script response with type " + scriptResult.getClass() + ", it should return Table object error: " + scriptResult
      );
    }
  }

  @Override
  public void onAbort(StopEvent event) {

  }

}
