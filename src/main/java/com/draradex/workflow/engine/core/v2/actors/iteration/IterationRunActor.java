/*
 * Defines an Akka typed behavior whose message type is IterationCommand, so only Start, Update or
 * other IterationCommand instances can be sent to it; the constructor hands the actor context to
 * AbstractBehavior.
 */
package com.draradex.workflow.engine.core.v2.actors.iteration;

import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Receive;

public class IterationRunActor extends AbstractBehavior<IterationCommand> {

    public IterationRunActor(ActorContext<IterationCommand> context) {
        super(context);
    }

    @Override
    public Receive<IterationCommand> createReceive() {
        return null;
    }
}
