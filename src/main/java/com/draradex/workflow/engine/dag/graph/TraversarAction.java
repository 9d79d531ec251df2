package com.draradex.workflow.engine.dag.graph;

import com.draradex.workflow.engine.helpers.NodeGraphData;

/**
 * Receives the visit of {@link DefaultDag#init(TraversarAction)}: {@link #clear()} first, then for
 * every path (connected group of nodes) {@link #onNewPath(int)}, for every level inside it
 * {@link #onNewLevel(int)}, and {@link #onNode(Node)} for each node of that level.
 */
public interface TraversarAction<T, R> {

    void onNewPath(int pathNumber);

    void onNewLevel(int levelNumber);

    /**
     * Called once for each node of the current level, after that level's onNewLevel.
     */
    void onNode(Node<T, R> node);

    /**
     * Called before the first onNewPath, so the same action can be reused for another visit.
     */
    void clear();

    NodeGraphData getNodeData(T id);

    StringBuilder getPrinter();
}
