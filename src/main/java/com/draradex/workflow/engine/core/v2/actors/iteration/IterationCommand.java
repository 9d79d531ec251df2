/*
 * Defines the message type of IterationRunActor: every command is JsonSerializable, and Start and
 * Update are command classes with no members.
 */
package com.draradex.workflow.engine.core.v2.actors.iteration;

import com.draradex.workflow.engine.core.v2.utils.JsonSerializable;

public interface IterationCommand extends JsonSerializable {
    class Start implements IterationCommand {

    }

    class Update implements IterationCommand {

    }
}
