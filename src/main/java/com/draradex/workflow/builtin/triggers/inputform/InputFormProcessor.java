/*
 * Declares a trigger-only, reactive node in the general category whose input and output data are
 * EmptyData and whose settings are InputFormConfigs. Every lifecycle hook here, namely onStart,
 * onDestroy, validate, onAbort and execute, has an empty body, so the node keeps no state of its
 * own. When an HTTP flow input arrives, triggerProcess logs the current configs at debug level and
 * returns null as its output.
 */
package com.draradex.workflow.builtin.triggers.inputform;

import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowInput;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowTriggerOutput;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.TriggerDispatcher;
import com.draradex.workflow.engine.core.processor.annotations.NodeLicenseType;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorTrigger;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;

import org.jetbrains.annotations.NotNull;

/**
 * license sets the node's licence type to B2OUTPUT; no ports are declared, since the node is
 * triggered rather than fed.
 */
@NodeProcessor(
    id = "InputForm",
    category = NodeCategory.GENERAL,
    triggerType = NodeTriggerType.REACTIVE,
    triggerOnly = true,
    license = NodeLicenseType.B2OUTPUT
)
public class InputFormProcessor extends NodeProcessorTrigger<EmptyData, InputFormConfigs> {

  @NotNull
  public static InputFormProcessor create(ProcessorContext context) {
    return new InputFormProcessor(context);
  }

  public InputFormProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void onDestroy() {

  }

  @Override
  public void onStart(int revision, InputFormConfigs configurations) {

  }

  @Override
  public void validate(NodeInputs<EmptyData> inputs) throws WorkFlowDataInvalidException {

  }

  @Override
  public void onAbort(StopEvent event) {

  }

  @Override
  public HttpFlowTriggerOutput triggerProcess(HttpFlowInput input, TriggerDispatcher<EmptyData, InputFormConfigs> out) {
    // getConfigs is rendered through the Lombok-generated toString of InputFormConfigs, which
    // prints its inputForm.
    logger().debug("### InputFormProcessor Trigger is running now {}", this.getConfigs());
    // Null is handed back to the caller in place of an HttpFlowTriggerOutput.
    return null;
  }

  @Override
  public void execute(NodeDataWrap<EmptyData> input, OutputDispatcher<EmptyData> out) throws Exception {

  }
}
