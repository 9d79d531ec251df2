/*
 * Holds the settings of one node placed in a workflow: its identity, alias, UI and execution
 * settings, property values, and a typed data payload. The payload's concrete class is chosen from
 * nodeTypeId during JSON deserialization. newInstance builds defaults from a registered node type,
 * and copyFrom overwrites them from GraphQL input. The port lookups, trigger flags and copyFrom's
 * data parsing all go through getNodeType. getNodeType asks PluginsSystemService by nodeTypeId on
 * every call, so nodeTypeId must already be set before any of them run.
 */
package com.draradex.workflow.engine.core.models.node;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.draradex.core.helpers.MergeObjects;
import com.draradex.core.helpers.NSystem;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.engine.core.plugins.resolvers.NodeConfigurationResolver;
import com.draradex.workflow.engine.core.processor.ProcessorFactory;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.models.properties.PropertyInput;
import com.draradex.workflow.graphql.models.workflowinput.NodeConfigurationInput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@Slf4j
@EqualsAndHashCode
@ToString
public class NodeConfiguration<T extends AbstractNodeConfigurationData> implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Creating new instance of node type on the workflow builder
   *
   * @param registeredNode node type registered on the system
   * @param <T> Config data class of the node type
   * @return new configuration object
   */
  @NotNull
  @Contract("_ -> new")
  public static <T extends AbstractNodeConfigurationData> NodeConfiguration<T> newInstance(RegisteredNodeType registeredNode) {
    return new NodeConfiguration<>(registeredNode);
  }

  /**
   * Private, so outside code gets a fully initialised instance only through newInstance; the
   * Lombok no-args constructor stays available for deserialization.
   */
  private NodeConfiguration(@NotNull RegisteredNodeType registeredNode) {
    this.setUi(new NodeConfigurationUISettings());
    this.setExecution(new NodeConfigurationExecution());
    // The unchecked cast relies on the registered node's config class matching T.
    this.setData(ProcessorFactory.createConfigInstance((Class<T>) registeredNode.getConfigClassType()));
    this.setNodeTypeId(registeredNode.getId());
    // The id is the processor class's simple name plus a random number drawn with bounds 1000000
    // and 9999999. For example, a class named Foo gives something like Foo-4821937.
    this.setInstanceId(
            registeredNode.getProcessorClassType().getSimpleName() + "-"
            + NSystem.randInt(1000000, 9999999)
    );
    this.setAlias(registeredNode.getTitle());
    this.setUsedProperties(new HashSet<>());
    this.setRevision(1);
  }

  private String instanceId;
  private String nodeTypeId;
  private String alias;
  private NodeConfigurationUISettings ui;
  private NodeConfigurationExecution execution;
  private List<NodePropertyValue> properties;
  private Set<String> usedProperties = new HashSet<>();

  /**
   * EXTERNAL_PROPERTY means the type id is read from the sibling nodeTypeId field beside data, not
   * from inside the data object; the resolver then maps that id to the config class.
   */
  @JsonTypeInfo(
          use = JsonTypeInfo.Id.CUSTOM,
          include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
          property = "nodeTypeId"
  )
  @JsonTypeIdResolver(NodeConfigurationResolver.class)
  private T data;

  private int revision;

  @JsonIgnore
  public JsonNode getDataJson() {
    return JsonHelper.toJson(getData());
  }

  /**
   * The instance id is set first because every copied property is stamped with it. nodeTypeId is
   * not changed here, so data is parsed against the node type the object already has.
   */
  public void copyFrom(@NotNull NodeConfigurationInput nodeInput) {
    this.setInstanceId(nodeInput.getInstanceId());
    // Only non-null input fields overwrite the current UI settings; null fields keep their
    // existing values.
    MergeObjects.copyNonNullProperties(nodeInput.getUi(), this.getUi());
    if (nodeInput.getExecution() != null) {
      MergeObjects.copyNonNullProperties(nodeInput.getExecution(), this.getExecution());
      this.getExecution().setParallelThreadNo(this.getExecution().getParallelThreadNo());
    }
    this.setAlias(nodeInput.getAlias());

    // Properties are replaced wholesale, not merged, so any property missing from the input is
    // dropped.
    this.setProperties(new ArrayList<>());
    for (PropertyInput property : nodeInput.getProperties()) {
      NodePropertyValue newProperty = NodePropertyValue.copyFromInput(
              property,
              this.getInstanceId(),
              null,
              null
      );
      this.getProperties().add(newProperty);
    }

    // Data is rebuilt from the input's JSON text using the registered config class, which discards
    // the previous data object.
    this.setData(
            (T) JsonHelper.fromJson(
                    nodeInput.getDataJson(),
                    this.getNodeType().getConfigClassType()
            )
    );
    this.setRevision(nodeInput.getRevision());
  }

  @JsonIgnore
  public RegisteredNodeType getNodeType() {
    return PluginsSystemService.getRegisteredNodeById(this.getNodeTypeId());
  }

  public NodePort getInputPort(String name) {
    return getPortByName(NodePortDirection.INPUT, name);
  }

  public NodePort getOutputPort(String name) {
    return getPortByName(NodePortDirection.OUTPUT, name);
  }

  /**
   * A port matches only when both name and direction agree, and the first match wins. If none
   * matches, a RuntimeException is thrown naming the port and the direction.
   */
  private NodePort getPortByName(NodePortDirection direction, String name) {
    return this.getNodeType()
            .getPorts()
            .stream()
            .filter(port -> port.getName().equals(name) && port.getDirection().equals(direction))
            .findFirst()
            .orElseThrow(() -> new RuntimeException("Port " + name + " direction: " + direction + " not found!"));

  }

  /**
   * True for any trigger type other than NONE.
   */
  public boolean hasStartStop() {
    return !this.getNodeType().getTriggerType().equals(NodeTriggerType.NONE);
  }

  public boolean hasGenericPort() {
    return this.getNodeType().isHasGenericPort();
  }

  public boolean startManually() {
    return this.getNodeType().isStartManually();
  }

  /**
   * Returns the non-script properties, each converted to a PropertyInput; propertiesScript returns
   * the complementary set.
   */
  public List<PropertyInput> propertiesStatic() {
    List<PropertyInput> newList = new ArrayList<>();
    for (NodePropertyValue property : properties) {
      if (!property.isScript()) {
        PropertyInput newPropertyInput = PropertyInput.fromPropertyValue(property);
        newList.add(newPropertyInput);
      }
    }
    return newList;
  }

  public List<PropertyInput> propertiesScript() {
    List<PropertyInput> newList = new ArrayList<>();
    for (NodePropertyValue property : properties) {
      if (property.isScript()) {
        PropertyInput newPropertyInput = PropertyInput.fromPropertyValue(property);
        newList.add(newPropertyInput);
      }
    }
    return newList;
  }

}
