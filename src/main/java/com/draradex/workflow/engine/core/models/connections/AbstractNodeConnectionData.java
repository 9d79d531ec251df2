/*
 * Base class for the data a node connection carries. It holds the node type id, which Jackson
 * passes to the creator constructor, and is Serializable with a fixed serialVersionUID so that
 * stored forms stay readable.
 */
package com.draradex.workflow.engine.core.models.connections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public abstract class AbstractNodeConnectionData implements Serializable {
  private static final long serialVersionUID = 1L;

  private String nodeTypeId;

  @JsonCreator
  public AbstractNodeConnectionData(@JsonProperty("nodeTypeId") String nodeTypeId) {
    this.nodeTypeId = nodeTypeId;
  }

}
