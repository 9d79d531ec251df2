/*
 * Identifies node data by iteration, node id and direction. The fields are final, and Lombok's
 * equality and hash cover all three, so the key suits map lookups.
 */
package com.draradex.workflow.engine.core.storage.models.inout;

import com.draradex.workflow.engine.core.processor.ProcessorContext;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode
@ToString(includeFieldNames = true)
@Getter
public class NodeDataKey implements Serializable {

  private final long iteration;
  private final String nodeId;
  private final NodeDataDirection dir;

  /**
   * Iteration-only key: node id stays null and direction NONE.
   */
  public NodeDataKey(long iteration) {
    this.iteration = iteration;
    this.nodeId = null;
    this.dir = NodeDataDirection.NONE;
  }

  /**
   * Copies the iteration and processor id from the context at construction time.
   */
  public NodeDataKey(@NotNull ProcessorContext context, NodeDataDirection dir) {
    this.iteration = context.iteration();
    this.nodeId = context.getProcessorId();
    this.dir = dir;
  }

  public NodeDataKey(long iteration, String nodeId, NodeDataDirection dir) {
    this.iteration = iteration;
    this.nodeId = nodeId;
    this.dir = dir;
  }

}
