/*
 * Connection data with nothing beyond the node type id, which Jackson hands to the creator
 * constructor when it reads a connection.
 */
package com.draradex.workflow.engine.core.models.connections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class EmptyConnectionData extends AbstractNodeConnectionData {

  @JsonCreator
  public EmptyConnectionData(@JsonProperty("nodeTypeId") String nodeTypeId) {

    super(nodeTypeId);
  }
}
