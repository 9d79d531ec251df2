/*
 * Models a link from a port on a source node instance to a port on a destination instance,
 * together with a data payload whose class depends on the node type. newInstance builds a new
 * connection from two node configurations: it takes the data class from the source node type and
 * starts at revision 1. copyFrom overwrites identity, type, endpoints and revision from a GraphQL
 * input and leaves data as it is. When serialised, nodeTypeId is written as an external type id
 * next to data, and NodeConnectionResolver maps it back to a data subclass when reading.
 */
package com.draradex.workflow.engine.core.models.connections;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.models.node.NodePort;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.engine.core.plugins.resolvers.NodeConnectionResolver;
import com.draradex.workflow.engine.core.processor.ProcessorFactory;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.models.workflowinput.NodeConnectionInput;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.jetbrains.annotations.NotNull;

@Data
@Slf4j
@NoArgsConstructor
public class NodesConnection <T extends AbstractNodeConnectionData> {

  /**
   * Set to a random UUID when a connection is built here; copyFrom replaces it with the input's
   * uuid.
   */
  private String uuid; // Connection uuid

  /**
   * Node type for data section
   */
  private String nodeTypeId;
  /**
   * Source node instance Id
   */
  private String sourceId;
  private String sourcePort;
  /**
   * Source node port class (Port type)
   */
  private String sourcePortClass;
  /**
   * Destination node instance Id
   */
  private String destinationId;
  private String destinationPort;
  /**
   * Destination node port class (Port type)
   */
  private String destinationPortClass;

  /**
   * Connection data, resolved by the node type
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM,
                include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
                property = "nodeTypeId"  /* must match with property name above */
  )
  @JsonTypeIdResolver(NodeConnectionResolver.class)
  private T data;

  /**
   * Connection data revision
   */
  private int revision;

  @NotNull
  public static <T extends AbstractNodeConnectionData> NodesConnection<T> newInstance(
    @NotNull NodeConfiguration<? extends AbstractNodeConfigurationData> source,
    NodePort sourcePort,
    NodeConfiguration<? extends AbstractNodeConfigurationData> destination,
    NodePort destinationPort
  ) throws Exception {
    // The payload class comes only from the source node's type, so the destination's type plays no
    // part in it.
    Class<?> clazz = source.getNodeType().getOutputConnectionClassType();
    // Raw constructor call, so the caller's T is not checked against clazz at this point.
    return new NodesConnection(clazz, source, sourcePort, destination, destinationPort);
  }

  private NodesConnection(
    Class<T> connectionDataClassType,
    @NotNull NodeConfiguration<? extends AbstractNodeConfigurationData> source,
    @NotNull NodePort sourcePort,
    @NotNull NodeConfiguration<? extends AbstractNodeConfigurationData> destination,
    @NotNull NodePort destinationPort
  ) {

    // Each newly built connection gets its own identity, so two links between the same ports
    // remain distinct.
    this.setUuid(UUID.randomUUID().toString());

    // This value is also Jackson's type id for data, so it has to name the type that data was
    // created for.
    this.setNodeTypeId(source.getNodeType().getId());

    this.setSourceId(source.getInstanceId());
    this.setSourcePort(sourcePort.getName());
    this.setSourcePortClass(sourcePort.getPortClass().toString());

    this.setDestinationId(destination.getInstanceId());
    this.setDestinationPort(destinationPort.getName());
    this.setDestinationPortClass(destinationPort.getPortClass().toString());

    // Unchecked cast: the object's class is whatever ProcessorFactory builds for this node type
    // and class.
    this.setData((T) ProcessorFactory.createNodeConnectionDataInstance(source.getNodeType(), connectionDataClassType));

    // New connections start at revision 1; copyFrom later takes the revision from the input.
    this.setRevision(1);
  }

  /**
   * Kept out of the JSON form; returns data converted to a Jackson tree by JsonHelper.
   */
  @JsonIgnore
  public JsonNode dataJson() {
    return JsonHelper.toJson(this.getData());
  }


  /**
   * Fields are overwritten one at a time from the input; data is not touched.
   */
  public void copyFrom(@NotNull NodeConnectionInput connectionInput) {

    // The stored type id is the one the registry returns for the input's nodeTypeId, not the raw
    // input string.
    RegisteredNodeType registeredNodeType =
      PluginsSystemService.getRegisteredNodeById(
        connectionInput.getNodeTypeId());

    this.setUuid(connectionInput.getUuid());

    this.setNodeTypeId(registeredNodeType.getId());

    this.setRevision(connectionInput.getRevision());

    this.setSourceId(connectionInput.getSourceId());
    this.setSourcePort(connectionInput.getSourcePort());
    this.setSourcePortClass(connectionInput.getSourcePortClass());

    this.setDestinationId(connectionInput.getDestinationId());
    this.setDestinationPort(connectionInput.getDestinationPort());
    this.setDestinationPortClass(connectionInput.getDestinationPortClass());
  }

}
