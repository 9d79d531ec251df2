/*
 * Builds store keys as object arrays of iteration, node id and property id, plus shorter prefix
 * arrays that select a group of keys.
 */
package com.draradex.workflow.engine.core.storage.utils;

import com.draradex.workflow.engine.core.storage.models.inout.NodeDataKey;

import java.io.Serializable;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Key consists of
 *  - Iteration ID
 *  - Node ID
 *  - Property ID (If exists)
 */
public class PropertyStoreKey implements Serializable {
  /**
   * Global properties sit at iteration 0 under node "-", so globalStoreKey("A") equals
   * iterationStoreKey(0, "A") element by element.
   */
  @NotNull
  @Contract(value = "_ -> new", pure = true)
  public static Object[] globalStoreKey(String globalProp) {
    return new Object[]{0L, "-", globalProp};
  }

  @NotNull
  @Contract(value = " -> new", pure = true)
  public static Object[] filterGlobalProps() {
    return new Object[]{0L, "-"};
  }

  /**
   * Iteration-level properties use "-" in the node slot, for example {3L, "-", "X"} for iteration
   * 3 and property X.
   */
  @NotNull
  @Contract(value = "_, _ -> new", pure = true)
  public static Object[] iterationStoreKey(long iteration, String iterationProp) {
    return new Object[]{iteration, "-", iterationProp};
  }

  public static Object[] filterIterationWithoutNodeProps(long iteration) {
    return new Object[]{iteration, "-"};
  }

  /**
   * This prefix puts an empty string, not "-", in the node slot.
   */
  public static Object[] filterIterationProps(long iteration) {
    return new Object[]{iteration, ""};
  }

  /**
   * Delegates with the iteration and node id taken from the data key.
   */
  public static Object[] nodeStoreKey(NodeDataKey nodeDataKey, String nodeProp) {
    return nodeStoreKey(nodeDataKey.getIteration(), nodeDataKey.getNodeId(), nodeProp);
  }

  public static Object[] nodeStoreKey(long iteration, String nodeId, String nodeProp) {
    return new Object[]{iteration, nodeId, nodeProp};
  }

  public static Object[] filterNodeProps(long iteration, String nodeId) {
    return new Object[]{iteration, nodeId};
  }
}
