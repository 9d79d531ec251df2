/*
 * Supplies an injectable Play execution context running on the Akka dispatcher configured as
 * workflow.processing, keeping that work off Play's default pool.
 */
package com.draradex.workflow.engine.core.manager.executors;

import akka.actor.ActorSystem;

import javax.inject.Inject;

import play.libs.concurrent.CustomExecutionContext;

public class IterationsProcessingContext extends CustomExecutionContext {

  @Inject
  public IterationsProcessingContext(ActorSystem actorSystem) {
    super(actorSystem, "workflow.processing");
  }
}
