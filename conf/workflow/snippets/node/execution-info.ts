/**
 * @title Describe the execution
 * @tags context, execution, Context
 * The execution's name, its environment and the node the script runs in.
 */
Context.getName() + " (" + Context.environment() + ") node " + Context.getNodeId()
