/*
 * Holds a workflow graph of node configurations, the connections between them and global
 * properties, built either directly from a WorkFlow or rebuilt from client input lists. In the
 * input path, setters fill the raw input lists, then init() converts each node input and resolves
 * each connection's endpoints against the freshly converted nodes by instance id. The filled flag
 * records whether both node and connection inputs were present. findNode and findNodeByType search
 * whatever the current nodes list holds. Only inputGlobalProperties is non-transient, so Java
 * serialization keeps the raw global property input and drops the rest.
 */
package com.draradex.workflow.graphql.models.workflowinput;

import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.models.connections.NodesConnection;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import models.workflow.builder.WorkFlow;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodesConnectionsPropertiesInput implements Serializable {

  private final static Logger log = LoggerFactory.getLogger(NodesConnectionsPropertiesInput.class);

  private List<PropertyInput> inputGlobalProperties;
  /**
   * Raw node inputs; a null here, like a null inputConnections, makes init() leave nodes and
   * connections untouched and set filled to false.
   */
  private transient List<NodeConfigurationInput> inputNodes;
  private transient List<NodeConnectionInput> inputConnections;
  /**
   * True after the WorkFlow constructor, or after init() found both node and connection inputs;
   * false otherwise.
   */
  private transient boolean filled;

  /**
   * Starts empty, so a no-arg instance can call hasNodes or the finders before init() without a
   * null list.
   */
  private transient List<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes = new ArrayList<>();
  private transient List<NodesConnection<? extends AbstractNodeConnectionData>> connections = new ArrayList<>();
  private transient List<PropertyInput> globalProperties = new ArrayList<>();

  public NodesConnectionsPropertiesInput(
      @NotNull WorkFlow workFlow) {
    // These replace the empty initial lists with the workflow's own node and connection lists.
    this.nodes = workFlow.getNodes();
    this.connections = workFlow.getConnections();
    // Each stored property value is turned into a PropertyInput and appended, so global properties
    // keep the workflow's order.
    for (NodePropertyValue property : workFlow.properties()) {
      PropertyInput newPropertyInput = PropertyInput.fromPropertyValue(property);
      this.globalProperties.add(newPropertyInput);
    }
    this.setFilled(true);
  }

  public void init() {

    List<NodeConfiguration<? extends AbstractNodeConfigurationData>> _nodes = new ArrayList<>();
    List<NodesConnection<? extends AbstractNodeConnectionData>> _connections = new ArrayList<>();

    if (this.getInputNodes() != null && this.getInputConnections() != null) {
      this.getInputNodes().forEach(nodeInput -> {
        // A node that fails to convert is logged and skipped, so three inputs with one bad entry
        // yield two nodes.
        try {
          _nodes.add(nodeInput.convertToNode());
        } catch (Exception e) {
          log.error("Failed to copy NodeConfiguration {}", nodeInput, e);
        }

      });
      // Nodes must be set before connections are processed, because findNode searches getNodes().
      this.setNodes(_nodes);

      this.getInputConnections().forEach(nodeConnectionInput -> {
        // A connection whose source or destination id matches no converted node, including one
        // skipped above, makes findNode throw, and only that connection is dropped.
        try {
          NodeConfiguration<? extends AbstractNodeConfigurationData> sourceNode
              = this.findNode(nodeConnectionInput.getSourceId());
          NodeConfiguration<? extends AbstractNodeConfigurationData> destinationNode
              = this.findNode(nodeConnectionInput.getDestinationId());

          // The source node supplies an output port and the destination an input port, both looked
          // up by the port values on the input.
          NodesConnection<? extends AbstractNodeConnectionData> newConnection = NodesConnection.newInstance(
              sourceNode,
              sourceNode.getOutputPort(nodeConnectionInput.getSourcePort()),
              destinationNode,
              destinationNode.getInputPort(nodeConnectionInput.getDestinationPort())
          );
          // Fields of the input are copied onto the connection after it is built from its
          // endpoints.
          newConnection.copyFrom(nodeConnectionInput);
          _connections.add(newConnection);
          log.trace("Added connection From {} To {}",
              newConnection.getSourceId(),
              newConnection.getDestinationId()
          );
        } catch (Exception e) {
          log.error("Failed to copy Node Connection {}", nodeConnectionInput, e);
        }

      });
      this.setConnections(_connections);
      this.setFilled(true);
    } else {
      this.setFilled(false);
    }

    // Global properties are replaced only when input is given; otherwise the earlier list stays,
    // which is empty on a no-arg instance.
    if (this.getInputGlobalProperties() != null) {
      this.setGlobalProperties(this.getInputGlobalProperties());
    }
  }

  /**
   * Matches on instance id and throws when nothing matches; with nodes "a" and "b", looking up "c"
   * throws "Node c is missing!".
   */
  public NodeConfiguration<? extends AbstractNodeConfigurationData> findNode(String instanceId) {
    return this.getNodes().stream()
        .filter(node -> node.getInstanceId().equals(instanceId))
        .findAny()
        .orElseThrow(() -> new RuntimeException("Node " + instanceId + " is missing!"));
  }

  /**
   * Unlike findNode, this returns null when no node matches. The processor class is compared with
   * equals, so a subclass of the requested class does not match.
   */
  public NodeConfiguration<? extends AbstractNodeConfigurationData> findNodeByType(
      Class<? extends AbstractNodeProcessor<?, ?, ?, ?>> processorClassType) {

    return this.getNodes().stream()
        .filter(node -> node.getNodeType().getProcessorClassType().equals(processorClassType))
        .findAny()
        .orElse(null);
  }

  public boolean hasNodes(){
    return !this.getNodes().isEmpty();
  }

  public List<PropertyInput> getInputGlobalProperties() {
    return inputGlobalProperties;
  }

  public List<NodeConfigurationInput> getInputNodes() {
    return inputNodes;
  }

  public List<NodeConnectionInput> getInputConnections() {
    return inputConnections;
  }

  public boolean isFilled() {
    return filled;
  }

  public List<NodeConfiguration<? extends AbstractNodeConfigurationData>> getNodes() {
    return nodes;
  }

  public List<NodesConnection<? extends AbstractNodeConnectionData>> getConnections() {
    return connections;
  }

  public List<PropertyInput> getGlobalProperties() {
    return globalProperties;
  }

  public void setInputGlobalProperties(List<PropertyInput> inputGlobalProperties) {
    this.inputGlobalProperties = inputGlobalProperties;
  }

  public void setInputNodes(List<NodeConfigurationInput> inputNodes) {
    this.inputNodes = inputNodes;
  }

  public void setInputConnections(List<NodeConnectionInput> inputConnections) {
    this.inputConnections = inputConnections;
  }

  public void setFilled(boolean filled) {
    this.filled = filled;
  }

  public void setNodes(
      List<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes) {
    this.nodes = nodes;
  }

  public void setConnections(
      List<NodesConnection<? extends AbstractNodeConnectionData>> connections) {
    this.connections = connections;
  }

  public void setGlobalProperties(List<PropertyInput> globalProperties) {
    this.globalProperties = globalProperties;
  }

  /**
   * Leaves the input lists null and the converted lists empty until setters and init() run.
   */
  public NodesConnectionsPropertiesInput() {
  }
}
