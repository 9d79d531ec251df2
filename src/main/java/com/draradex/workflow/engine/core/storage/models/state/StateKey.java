package com.draradex.workflow.engine.core.storage.models.state;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import org.jetbrains.annotations.NotNull;

/**
 * Names a state value: a node's state (nodeId set) or a global state (nodeId null). toString is
 * the RocksDB key, in the same "#"-joined form as the property keys: "nodeId#name" for a node
 * state and "-#name" for a global one, so the two filters below are prefixes of exactly those keys.
 */
@Getter
@Builder
@EqualsAndHashCode
public class StateKey implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Changing either constant changes every stored state key, and the filters below would no longer
   * match existing keys.
   */
  private static final String SEPARATOR = "#";
  private static final String GLOBAL = "-";

  private final String nodeId;
  private final String name;

  /**
   * Jackson builds the key through this constructor, since the fields are final and have no
   * setters.
   */
  @JsonCreator
  public StateKey(@JsonProperty("nodeId") String nodeId, @JsonProperty("name") String name) {
    this.nodeId = nodeId;
    this.name = name;
  }

  /**
   * Prefix of every global state key.
   */
  @NotNull
  public static String filterGlobalState() {
    return GLOBAL + SEPARATOR;
  }

  /**
   * Prefix of every state key of the given node.
   */
  @NotNull
  public static String filterNodeState(String nodeId) {
    // The trailing separator keeps node "a" from matching the keys of node "ab": "a#" is not a
    // prefix of "ab#x".
    return nodeId + SEPARATOR;
  }

  @Override
  public String toString() {
    // For example, node "n1" with name "count" gives "n1#count", and a global "count" gives
    // "-#count".
    return (nodeId == null ? filterGlobalState() : filterNodeState(nodeId)) + name;
  }

}
