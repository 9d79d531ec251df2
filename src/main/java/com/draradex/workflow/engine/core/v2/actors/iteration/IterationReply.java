/*
 * Declares IterationReply, an interface with no members.
 */
package com.draradex.workflow.engine.core.v2.actors.iteration;

public interface IterationReply {
}
