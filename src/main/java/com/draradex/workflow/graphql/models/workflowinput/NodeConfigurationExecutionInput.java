/*
 * Input-side subclass of NodeConfigurationExecution that adds no fields or behaviour.
 */
package com.draradex.workflow.graphql.models.workflowinput;

import com.draradex.workflow.engine.core.models.node.NodeConfigurationExecution;

public class NodeConfigurationExecutionInput extends NodeConfigurationExecution {
}
