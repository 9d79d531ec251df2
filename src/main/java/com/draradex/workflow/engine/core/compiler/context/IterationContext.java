/*
 * Context for one iteration of an execution, placed under a GlobalContext. At construction it
 * registers a FileUtil rooted at this iteration's directory and adds the iteration's system
 * properties. It reports the iteration number but leaves the node id null.
 */
package com.draradex.workflow.engine.core.compiler.context;

import com.draradex.workflow.engine.core.compiler.objects.FileUtil;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.utils.ExecutionDefaultProperties;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.util.List;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Iteration Context, handles basic stuff
 */
public class IterationContext extends AbstractContext {

    private final long iteration;

    public IterationContext(final @NotNull WorkFlowExecutionManager manager, GlobalContext globalContext,
                            final @NotNull WorkFlowExecutionIteration iteration) {
        super(globalContext);
        // Copied as a plain long at construction, so getIteration keeps returning this number for
        // the life of the context.
        this.iteration = iteration.getIteration();

        // The directory is resolved from the execution and this iteration's number, and FileUtil
        // keeps it for its relative-path operations.
        functionAdd("FileUtil", new FileUtil(
                WorkFlowExecutionIteration.getIterationDir(manager.getExecution(), iteration.getIteration())
        ));

        List<NodePropertyValue> iterationSystemProperties = PropertyInput.getPropertiesAsValues(
                ExecutionDefaultProperties.iterationList(iteration));
        addPropertiesList(iterationSystemProperties, true);
    }

    @Override
    public String getNodeId() {
        return null;
    }

    @Override
    public long getIteration() {
        return iteration;
    }
}
