/*
 * Stores one node's place in the execution graph as recorded by ExecutionGraphPrint.onNode: its
 * path, visit order, direct dependencies and successors.
 */
package com.draradex.workflow.engine.helpers;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class NodeGraphData {
  private String nodeId;
  private int pathId;
  private int executionIndex;
  private ImmutableSet<String> dependencies;
  private ImmutableSet<String> successors;

  /**
   * Walks dependencies depth-first through dagGraphPrint's map; with C depending on B and B on A,
   * C's call with includeCurrent false returns [B, A].
   */
  public List<String> getDependenciesData(
    final ExecutionGraphPrint dagGraphPrint,
    final boolean includeCurrent
  ) {
    final List<String> graphDataArray = new ArrayList<>();
    if (includeCurrent) graphDataArray.add(this.getNodeId());
    for (final String dependency : this.dependencies) {
      final NodeGraphData previousNodeData = dagGraphPrint.getNodeData(dependency);
      graphDataArray.addAll(
        previousNodeData.getDependenciesData(dagGraphPrint, true)
      );
    }
    return graphDataArray;
  }
}
