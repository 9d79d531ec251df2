/*
 * Runs a configured script as a boolean condition. When it holds, the input is forwarded unchanged
 * through the True port; otherwise nothing is sent and the node is marked SKIPPED. In a preview
 * run that is not running all nodes, a condition node upstream of the previewed node skips the
 * script and always forwards, so the previewed node still receives data. A script result that is a
 * File counts as true, and that File is kept in the createdFile field.
 */
package com.draradex.workflow.builtin.nodes.functions.conditionalif;

import com.google.common.collect.ImmutableMap;
import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.InputDataInstanceException;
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
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.Any;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import models.workflow.executions.iterations.nodes.ExecutionNodeStatus;

import org.jetbrains.annotations.NotNull;

/**
 * ConditionProcessor Class
 */
@NodeProcessor(
        id = "Condition",
        category = NodeCategory.FUNCTIONS,
        ports = {
                @NodeProcessorPort(
                        direction = NodePortDirection.INPUT,
                        name = "Input",
                        title = "Any Input",
                        portClass = Any.class
                ),
                @NodeProcessorPort(
                        direction = NodePortDirection.OUTPUT,
                        name = ConditionProcessor.OUTPUT_PORT_ID_TRUE,
                        title = "Output if the condition = true",
                        portClass = Any.class
                ),
        })
public class ConditionProcessor
        extends NodeProcessorSingleInput<Any, Any, ConditionalConfigs, EmptyConnectionData> {

    // Serves as both the declared output port name and the port used by sendThrough.
    public static final String OUTPUT_PORT_ID_TRUE = "True";
    public static final String OUTPUT_PORT_ID_FALSE = "False";

    // Holds the File returned by the condition script when the script yields one; set only in
    // execute.
    private File createdFile;

    @NotNull
    public static ConditionProcessor create(ProcessorContext context) {
        return new ConditionProcessor(context);
    }

    // Protected, so outside the package and subclasses instances are obtained through create.
    protected ConditionProcessor(ProcessorContext context) {
        super(context);
    }

    @Override
    public void init(ConditionalConfigs configurations) {

    }

    @Override
    public void validate(NodeInputs<Any> input) throws WorkFlowDataInvalidException {

    }

    /**
     * Execute the node to process the input and output the result.
     *
     * @param out Output Destination class
     */
    @Override
    public void execute(
            NodeDataWrap<Any> input,
            @NotNull OutputDispatcher<Any> out
    ) throws WorkflowNodeNoOutputsException, InputDataInstanceException, IOException, ExecutionException {

        // In a partial run, the process id names the node being previewed, and the forcing rule
        // below applies.
        if (!context.getInput().isRunAll()) {
            String processId = context.getInput().getProcessId();
            boolean isPreviousOfTargetNodeId = manager().isConnectedNodes(getId(), processId);
            boolean isTargetedNode = this.getId().equals(processId);

            // Forcing applies only when this node feeds the previewed node and is not the
            // previewed node itself. When this node is the target, its script is evaluated
            // normally.
            if (!isTargetedNode && isPreviousOfTargetNodeId) {
                addWarning("Condition",
                        "This conditional node is a previous of the node we are previewing " + processId + ", " +
                                "we automatically force it to be True"
                );
                out.sendThrough(OUTPUT_PORT_ID_TRUE, input);
                return;
            }
        }

        // The script's return value alone decides the branch.
        Object executeCondition = context.evalScript(
                "condition",
                getConfigs().getData().getCode(),
                ImmutableMap.of(),
                new HashMap<>()
        );

        // Maps the script result to a condition: a File gives true, a Boolean gives its own value,
        // and anything else, including null or a string such as "yes", gives false.
        if (executeCondition instanceof File) {
            this.createdFile = (File) executeCondition;
            this.markConditionInNode(input, true, out);
        } else if (executeCondition instanceof Boolean) {
            Boolean executeConditionBoolean = (Boolean) executeCondition;
            this.markConditionInNode(input, executeConditionBoolean, out);
        } else {
            this.markConditionInNode(input, false, out);
        }
    }

    // True sends the input through the True port. False only records information and sets the
    // SKIPPED status, so nothing downstream of this node receives data.
    private void markConditionInNode(
            NodeDataWrap<Any> input,
            @NotNull Boolean condition,
            @NotNull OutputDispatcher<Any> out
    ) {
        // Auto-unboxes the condition. Every caller passes a non-null value.
        if (condition) {
            logger().info("Condition returned: True");
            addInformation("Condition", "Node returned condition = true");
            out.sendThrough(OUTPUT_PORT_ID_TRUE, input);
        } else {
            addInformation("Condition", "Returned: False, skipping execution");
            getExecutionNode().setStatus(ExecutionNodeStatus.SKIPPED);
        }
    }

    // No running work has to be stopped on abort.
    @Override
    public void onAbort(StopEvent event) {

    }
}
