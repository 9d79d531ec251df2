package com.draradex.workflow.engine.helpers;

import com.google.common.collect.ImmutableSet;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.processor.NodeResults;
import com.draradex.workflow.engine.core.storage.models.inout.NodePortType;
import com.draradex.workflow.engine.dag.graph.Node;
import com.draradex.workflow.engine.dag.graph.TraversarAction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Records each visited node's path, visit order, dependencies and successors while building a
 * printable text of the traversal.
 */
public class ExecutionGraphPrint implements TraversarAction<String, NodeResults> {

  private final WorkFlowExecutionManager manager;
  private final AtomicInteger lastPathNumber = new AtomicInteger(0);
  private final AtomicInteger executionIndex = new AtomicInteger(1);
  private final ConcurrentHashMap<String, NodeGraphData> nodesData = new ConcurrentHashMap<>();
  /**
   * A plain HashMap, unlike nodesData, so doShareDestination is not safe to call from several
   * threads at once.
   */
  private final HashMap<String, Boolean> shardingPairs = new HashMap<>();

  private StringBuilder builder;

  public ExecutionGraphPrint(final WorkFlowExecutionManager manager) {
    this.manager = manager;
    this.builder = new StringBuilder();
  }

  @Override
  public void onNode(Node<String, NodeResults> node) {
    this.builder.append(node).append(node.getInComingNodes()).append(" ");

    Set<String> dependencies = new HashSet<>();
    for (final Node<String, NodeResults> depNode : node.getInComingNodes()) {
      dependencies.add(depNode.getValue());
    }
    Set<String> successors = new HashSet<>();
    for (final Node<String, NodeResults> successor : node.getOutGoingNodes()) {
      successors.add(successor.getValue());
    }

    // executionIndex starts at 1 and increases across all paths until the traversal ends; clear
    // resets the maps but not the counters.
    nodesData.put(node.getValue(), NodeGraphData.builder()
      .nodeId(node.getValue())
      .pathId(lastPathNumber.get())
      .executionIndex(executionIndex.getAndIncrement())
      .dependencies(ImmutableSet.copyOf(dependencies))
      .successors(ImmutableSet.copyOf(successors))
      .build());
  }

  @Override
  public void clear() {
    this.builder = new StringBuilder();
    nodesData.clear();
    shardingPairs.clear();
  }

  /**
   * Walks successors depth-first without a visited set, so it ends only on acyclic graphs, and a
   * node shared by many branches is explored once per branch.
   */
  public boolean isConnectedNodes(final @NotNull String fromNodeId, final String targetNodeId) {
    // A node counts as connected to itself even when it was never visited.
    if (fromNodeId.equals(targetNodeId)) {
      return true;
    }
    final NodeGraphData checkNode = nodesData.get(fromNodeId);
    if (checkNode != null) {
      if (checkNode.getSuccessors().contains(targetNodeId)) {
        return true;
      }
      for (final String successor : checkNode.getSuccessors()) {
        if (isConnectedNodes(successor, targetNodeId)) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * Check if the trigger and the other node target the same node, that way we do not
   * create shared resources for them.
   *
   * @param triggerNodeId the trigger node id
   * @param nodeId        the node id to check with
   * @return true if the trigger and the node target the same node
   */
  public boolean doShareDestination(final String triggerNodeId, final String nodeId) {
    // Results are cached per ordered pair, so (A,B) and (B,A) are computed and stored separately.
    final String uniquePairKey = triggerNodeId + "-" + nodeId;
    if (!shardingPairs.containsKey(uniquePairKey)) {
      // Lets check if the target output node is same for both trigger and the node
      // if this happen, we share the storage resource from trigger
      final Optional<String> firstTriggerSuccessors = this.getNodeData(triggerNodeId).getSuccessors().stream().findFirst();
      final Optional<String> firstNodeSuccessors = this.getNodeData(nodeId).getSuccessors().stream().findFirst();
      boolean sharing = firstTriggerSuccessors.isPresent() &&
        firstNodeSuccessors.isPresent() &&
        firstTriggerSuccessors.get().equals(firstNodeSuccessors.get());

      // Now lets check if the common target node is single or multiple
      // if MULTIPLE we do not share since we may need to read both in same time
      if (sharing) {
        final String sharedDestination = firstTriggerSuccessors.get();

        final NodeConfiguration<? extends AbstractNodeConfigurationData> sharedDestinationNodeConfig =
          this.manager.getNodes().get(sharedDestination);
        // A destination whose input port takes MULTIPLE inputs may read both sources at once, so
        // the storage is not shared.
        if (sharedDestinationNodeConfig.getNodeType().getInputPortType()
          .equals(NodePortType.MULTIPLE)) {
          sharing = false;
        }
      }

      shardingPairs.put(uniquePairKey, sharing);

      return sharing;
    } else {
      return shardingPairs.get(uniquePairKey);
    }
  }

  @Override
  public NodeGraphData getNodeData(final String nodeId) {
    return nodesData.get(nodeId);
  }

  @Override
  public StringBuilder getPrinter() {
    return this.builder;
  }

  @Override
  public void onNewPath(final int pathNumber) {
    // Nodes visited after this call are tagged with this path number in their graph data.
    lastPathNumber.set(pathNumber);
    this.builder
      .append("\n")
      .append("Path #").append(pathNumber);
  }

  @Override
  public void onNewLevel(final int levelNumber) {
    this.builder.append("\n");
  }

  public ConcurrentHashMap<String, NodeGraphData> getNodesData() {
    return nodesData;
  }

}
