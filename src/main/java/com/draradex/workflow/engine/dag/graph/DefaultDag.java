package com.draradex.workflow.engine.dag.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The graph of one workflow: nodes keyed by id, edges from a source node to the node that depends
 * on it. Nodes keep the order in which they were first added, which makes every traversal, and so
 * the execution index handed out by {@link #init(TraversarAction)}, deterministic.
 * Not thread-safe: it is filled and read by one thread at a time.
 */
public class DefaultDag<T, R> {

    private final Map<T, Node<T, R>> nodes = new LinkedHashMap<>();

    /**
     * Adds the edge from -> to, creating both nodes when needed. Adding the same pair again changes
     * nothing, since several connections can join the same two nodes through different ports.
     */
    public void addDependency(final T from, final T to) {
        final Node<T, R> fromNode = addOrGet(from);
        final Node<T, R> toNode = addOrGet(to);
        fromNode.getOutGoingNodes().add(toNode);
        toNode.getInComingNodes().add(fromNode);
    }

    /**
     * Adds a node that has no edges.
     */
    public void addIndependent(final T id) {
        addOrGet(id);
    }

    public void clear() {
        nodes.clear();
    }

    /**
     * All nodes, in the order they were first added.
     */
    public Collection<Node<T, R>> getNodes() {
        // This is a live read-only view: later additions show through it, and changing the map
        // while iterating it throws ConcurrentModificationException.
        return Collections.unmodifiableCollection(nodes.values());
    }

    /**
     * Clears the action, then visits every node once, path by path (a path is a group of nodes
     * joined by edges in either direction), and inside a path level by level: a node's level is the
     * length of the longest chain of parents above it, so parents always come before their
     * children. Paths and levels are numbered from 1. Nodes in or below a cycle have no level; they
     * are visited last in their path, on one extra level, so that every node is still recorded.
     */
    public void init(final TraversarAction<T, R> action) {
        action.clear();
        final Set<Node<T, R>> visited = new HashSet<>();
        int pathNumber = 0;
        // Nodes are walked in insertion order, so each path is numbered by its earliest added
        // node.
        for (final Node<T, R> start : nodes.values()) {
            if (visited.contains(start)) continue;
            final List<Node<T, R>> path = collectPath(start, visited);
            action.onNewPath(++pathNumber);
            int levelNumber = 0;
            for (final List<Node<T, R>> level : levels(path)) {
                action.onNewLevel(++levelNumber);
                for (final Node<T, R> node : level) {
                    action.onNode(node);
                }
            }
        }
    }

    /**
     * Walks the given nodes from those without parents, taking each node once all its parents are
     * taken, and returns the level of every node reached: the length of the longest chain of
     * parents above it, from 0. Nodes in or below a cycle are never reached and are missing from
     * the result. The parents of the given nodes must be among them.
     */
    public Map<Node<T, R>, Integer> levelsOf(final Collection<Node<T, R>> of) {
        final Map<Node<T, R>, Integer> remainingParents = new HashMap<>();
        final Map<Node<T, R>, Integer> levelOf = new HashMap<>();
        final Map<Node<T, R>, Integer> reached = new HashMap<>();
        final Deque<Node<T, R>> queue = new ArrayDeque<>();
        for (final Node<T, R> node : of) {
            // Counts all parents, not only those in of. A parent outside of never releases its
            // child, so that child is missing from the result.
            remainingParents.put(node, node.getInComingNodes().size());
            if (node.getInComingNodes().isEmpty()) {
                levelOf.put(node, 0);
                queue.add(node);
            }
        }
        while (!queue.isEmpty()) {
            final Node<T, R> node = queue.poll();
            final int level = levelOf.get(node);
            reached.put(node, level);
            for (final Node<T, R> child : node.getOutGoingNodes()) {
                // Keeps the largest level over all parents, which gives the longest chain: parents
                // at levels 0 and 2 put the child at 3.
                levelOf.merge(child, level + 1, Math::max);
                // A node is queued only when its last parent is taken, so its level is final when
                // polled. The counts of nodes in a cycle never reach 0.
                if (remainingParents.merge(child, -1, Integer::sum) == 0) queue.add(child);
            }
        }
        return reached;
    }

    private Node<T, R> addOrGet(final T id) {
        return nodes.computeIfAbsent(id, Node::new);
    }

    /**
     * The nodes reachable from start through edges in either direction, in insertion order. Marks
     * them in visited.
     */
    private List<Node<T, R>> collectPath(final Node<T, R> start, final Set<Node<T, R>> visited) {
        final Set<Node<T, R>> found = new HashSet<>();
        final Deque<Node<T, R>> queue = new ArrayDeque<>();
        queue.add(start);
        found.add(start);
        while (!queue.isEmpty()) {
            final Node<T, R> node = queue.poll();
            // Edges are followed both ways, so nodes that share only a common child still land in
            // one path.
            for (final Node<T, R> next : node.getInComingNodes()) {
                if (found.add(next)) queue.add(next);
            }
            for (final Node<T, R> next : node.getOutGoingNodes()) {
                if (found.add(next)) queue.add(next);
            }
        }
        visited.addAll(found);
        final List<Node<T, R>> path = new ArrayList<>(found.size());
        // Rebuilt from the node map so the path keeps insertion order instead of breadth-first
        // order.
        for (final Node<T, R> node : nodes.values()) {
            if (found.contains(node)) path.add(node);
        }
        return path;
    }

    /**
     * Groups the nodes of one path by level, each level in insertion order.
     */
    private Collection<List<Node<T, R>>> levels(final List<Node<T, R>> path) {
        final Map<Node<T, R>, Integer> levelOf = levelsOf(path);
        // This is the highest reached level, or 0 for a path that is wholly a cycle. Cyclic nodes
        // go one level beyond it: with levels 0 to 2, they go on 3.
        final int maxLevel = levelOf.values().stream().max(Integer::compare).orElse(0);

        // A TreeMap, so levels come out ascending and parents come before children.
        final TreeMap<Integer, List<Node<T, R>>> levels = new TreeMap<>();
        for (final Node<T, R> node : path) {
            final int level = levelOf.getOrDefault(node, maxLevel + 1);
            levels.computeIfAbsent(level, l -> new ArrayList<>()).add(node);
        }
        return levels.values();
    }
}
