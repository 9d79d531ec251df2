package com.draradex.workflow.engine.core.models.node;

import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A port of a registered node type, read from its @NodeProcessorPort annotation. portClass is the
 * data class that travels through the port.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class NodePort implements Serializable {

  private static final long serialVersionUID = 1L;

  private NodePortDirection direction;
  private String name;
  private String title;
  private String description;
  private Class<? extends AbstractData> portClass;

}
