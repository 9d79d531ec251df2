package com.draradex.workflow.graphql.models.execution;

/**
 * Selects which nodes of a workflow run when an execution starts.
 */
@SuppressWarnings("unused")
public enum ExecutionStartType {
	/**
	 * Execute all start nodes
	 */
	ALL,
	
	/**
	 * Start execution from a given node
	 */
	START_FROM,
	
	/**
	 * Execute only one node and its sub nodes
	 */
	ONLY_ONE,
	
	
	/**
	 * Result nodeId and all its parents.
	 */
	UNTIL_NODE,
	
	/**
	 * Result node before the ones that is given as nodeId
	 */
	UNTIL_BEFORE_NODE;
}
