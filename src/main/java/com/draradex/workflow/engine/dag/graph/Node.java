package com.draradex.workflow.engine.dag.graph;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

/**
 * One vertex of a {@link DefaultDag}: the node id plus its direct parents (incoming) and children
 * (outgoing). Two nodes are equal when their values are equal. The sets keep insertion order, so
 * traversals over them are deterministic.
 */
@Getter
public class Node<T, R> {

    /**
     * Value is the node's whole identity: equals and hashCode use it alone.
     */
    private final T value;
    private final Set<Node<T, R>> inComingNodes = new LinkedHashSet<>();
    private final Set<Node<T, R>> outGoingNodes = new LinkedHashSet<>();

    public Node(final T value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Node)) return false;
        // The edge sets are left out, so comparing two nodes never walks the graph, and two nodes
        // for the same id are equal.
        return Objects.equals(value, ((Node<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        // Must hash the same field that equals compares, or the edge sets would lose or duplicate
        // nodes.
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
