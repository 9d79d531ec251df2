/*
 * Declares a delivery node that takes one DataFrame through its single input port and is typed to
 * output a WebUrl, using IMSPushConfigs and no connection data. Its init, validate and onAbort
 * hooks do nothing, and execute only writes a debug line with the node id.
 */
package com.draradex.workflow.builtin.triggers.infor.imspush;

import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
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
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.WebUrl;

import org.jetbrains.annotations.NotNull;

/**
 * The single INPUT port carries DataFrame values, matching the first type argument of
 * NodeProcessorSingleInput, while outputDataType matches the second.
 */
@NodeProcessor(
    category = NodeCategory.DELIVERY,
    id = "IMSPush",
    IdUnderscore = "IMS_PUSH",
    outputDataType = WebUrl.class,
    ports = {
        @NodeProcessorPort(
            direction = NodePortDirection.INPUT,
            name = "DataFrame",
            title = "DataFrame to be pushed to Infor IMS",
            portClass = DataFrame.class
        )
    }
)
public class IMSPushProcessor extends NodeProcessorSingleInput<DataFrame, WebUrl, IMSPushConfigs, EmptyConnectionData> {

  // Static factory equivalent to calling the constructor with the same context.
  @NotNull
  public static IMSPushProcessor create(ProcessorContext context) {
    return new IMSPushProcessor(context);
  }

  public IMSPushProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void init(IMSPushConfigs configurations) {

  }

  @Override
  public void validate(@NotNull NodeInputs<DataFrame> input) throws WorkFlowDataInvalidException {

  }

  @Override
  public void execute(@NotNull NodeDataWrap<DataFrame> input, OutputDispatcher<WebUrl> out) throws Exception {
    // getId is always called, but it is formatted into the message only when debug logging is
    // enabled.
    logger().debug("Executing the node {}", getId());

    String certKeyFile = "C:\\SampleUser\\suite\\tools\\keys\\Sample(TENANT_TRN).ionapi";

  }

  @Override
  public void onAbort(StopEvent event) {

  }
}
