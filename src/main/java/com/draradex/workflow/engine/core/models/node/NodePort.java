package com.draradex.workflow.engine.core.models.node;

import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A port of a registered node type, read from its @NodeProcessorPort annotation. portClass is the
 * data class that travels through the port.
 */
@Getter
@AllArgsConstructor
@ToString
public class NodePort {

  private NodePortDirection direction;
  private String name;
  private String title;
  private String description;
  /**
   * The data class the port carries: AbstractData or a subclass of it.
   */
  private Class<? extends AbstractData> portClass;

}
