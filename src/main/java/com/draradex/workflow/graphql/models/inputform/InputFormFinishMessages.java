/*
 * Pairs a node identifier with that node's processor state; it is the element type of the node
 * state list in the finish results.
 */
package com.draradex.workflow.graphql.models.inputform;

import models.workflow.executions.iterations.nodes.NodeProcessorState;

public class InputFormFinishMessages {

    private String nodeId;
    private NodeProcessorState state;

    public String getNodeId() {
        return nodeId;
    }

    public NodeProcessorState getState() {
        return state;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setState(NodeProcessorState state) {
        this.state = state;
    }

    /**
     * The only declared constructor, so there is no no-arg form; either value may be null.
     */
    public InputFormFinishMessages(String nodeId, NodeProcessorState state) {
        this.nodeId = nodeId;
        this.state = state;
    }
}
