/*
 * Second level of the chain: it creates its own ExecutionContext as parent, so each instance has a
 * separate helper map but shares the static reserved table. It then loads the execution-wide
 * system properties from the manager into itself. Iteration and node id stay 0 and null.
 */
package com.draradex.workflow.engine.core.compiler.context;

import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.utils.ExecutionDefaultProperties;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Most outer context
 */
public class GlobalContext extends AbstractContext {

    public GlobalContext(final @NotNull WorkFlowExecutionManager manager) {
        super(new ExecutionContext(manager));
        List<NodePropertyValue> systemProperties = PropertyInput.getPropertiesAsValues(
                ExecutionDefaultProperties.executionList(manager));
        addPropertiesList(systemProperties, true);
    }

    @Override
    public long getIteration() {
        return 0;
    }

    @Override
    public String getNodeId() {
        return null;
    }
}
