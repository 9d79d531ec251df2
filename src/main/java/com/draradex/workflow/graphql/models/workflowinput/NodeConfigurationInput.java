/*
 * Holds one node's configuration as received from input and turns it into an engine
 * NodeConfiguration. The concrete data type of that configuration follows the plugin node type
 * registered under nodeTypeId. Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package com.draradex.workflow.graphql.models.workflowinput;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class NodeConfigurationInput implements Serializable {

  private String instanceId;
  private String nodeTypeId;
  private String alias;
  private NodeConfigurationUISettingsInput ui;
  private NodeConfigurationExecutionInput execution;
  private List<PropertyInput> properties;
  private JsonNode dataJson;
  private int revision;


  /**
   * Looks up the registered node type by nodeTypeId, builds a fresh configuration for it, then
   * copies this input's fields onto it. The wildcard return type is needed because the data class
   * depends on the registered type.
   */
  public NodeConfiguration<? extends AbstractNodeConfigurationData> convertToNode() {
    RegisteredNodeType registeredNode = PluginsSystemService.getRegisteredNodeById(this.getNodeTypeId());
    NodeConfiguration<? extends AbstractNodeConfigurationData> newNode = NodeConfiguration.newInstance(registeredNode);

    newNode.copyFrom(this);
    return newNode;
  }

}
