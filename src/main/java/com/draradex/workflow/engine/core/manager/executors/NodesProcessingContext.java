/*
 * Injectable Play execution context whose tasks run on the Akka dispatcher configured as
 * workflow.nodes, apart from the default pool.
 */
package com.draradex.workflow.engine.core.manager.executors;

import akka.actor.ActorSystem;

import javax.inject.Inject;

import play.libs.concurrent.CustomExecutionContext;

public class NodesProcessingContext extends CustomExecutionContext {

  @Inject
  public NodesProcessingContext(ActorSystem actorSystem) {
    super(actorSystem, "workflow.nodes");
  }
}
