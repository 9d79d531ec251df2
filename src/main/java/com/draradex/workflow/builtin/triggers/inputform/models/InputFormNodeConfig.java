/*
 * Pairs a node id with a map of JSON values for that node.
 */
package com.draradex.workflow.builtin.triggers.inputform.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class InputFormNodeConfig implements Serializable {

  private final String nodeId;
  /**
   * Final and with no setter, so callers fill it through getValues().
   */
  private final HashMap<String, JsonNode> values = new HashMap<>();

  public InputFormNodeConfig(String nodeId) {
    this.nodeId = nodeId;
  }

}
