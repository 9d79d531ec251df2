/*
 * Declares the ExecutionManagerActor class, which has no fields or methods.
 */
package com.draradex.workflow.engine.core.v2.actors;

public class ExecutionManagerActor {
}
