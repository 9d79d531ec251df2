/*
 * Per-node context: each instance is bound to one node id and one iteration number. It registers
 * three helpers under the names Context, Property and NodeInputReader, each built with that same
 * iteration and node id. The first constructor places it under an IterationContext for nodes run
 * inside an iteration; the second places it directly under the GlobalContext and uses iteration 0.
 * Because the helpers receive these values at construction, a different node or iteration needs a
 * new context.
 */
package com.draradex.workflow.engine.core.compiler.context;

import com.draradex.workflow.engine.core.compiler.objects.NodeInputReader;
import com.draradex.workflow.engine.core.compiler.objects.PropertyUtil;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Inner Context to contain the iteration variables and other bindings
 */
public class NodeContext extends AbstractContext {

    static private final Logger log = LoggerFactory.getLogger(NodeContext.class);
    public final static String EVALUATION_PREFIX = "evaluations_";

    private final long iteration;// Current iteration number (Required)
    private final String nodeId; // Current nodeId (Required)


    /**
     * For Iteration Nodes
     */
    public NodeContext(final @NotNull WorkFlowExecutionManager manager, IterationContext iterationContext,
                       long iteration, String nodeId) {
        // The iteration number is a separate argument rather than read from the parent
        // IterationContext, so callers must pass a value that matches the parent.
        super(iterationContext);
        this.iteration = iteration;
        this.nodeId = nodeId;
        functionAdd("Context", new CodeContext(manager, iteration, nodeId));
        functionAdd("Property", new PropertyUtil(manager.storage().getPropStore(), iteration, nodeId));
        functionAdd("NodeInputReader",
                new NodeInputReader(manager.storage(), manager.getExecution(), iteration, nodeId));
    }

    /**
     * For Non-Iteration Nodes
     */
    public NodeContext(final @NotNull WorkFlowExecutionManager manager, GlobalContext globalContext, String nodeId) {
        // Here the parent is the GlobalContext itself, so no iteration-level entries such as
        // FileUtil are in this context's chain.
        super(globalContext);
        this.iteration = 0;
        this.nodeId = nodeId;
        functionAdd("Context", new CodeContext(manager, 0, nodeId));
        functionAdd("Property", new PropertyUtil(manager.storage().getPropStore(), 0, nodeId));
        functionAdd("NodeInputReader",
                new NodeInputReader(manager.storage(), manager.getExecution(), 0, nodeId));
    }

    @Override
    public long getIteration() {
        return iteration;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

}
