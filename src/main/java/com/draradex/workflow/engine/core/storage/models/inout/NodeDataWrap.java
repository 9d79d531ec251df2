/*
 * Carries one typed payload between workflow nodes with its routing data: the key (iteration,
 * node, direction), target port, source node and port, and configuration revision. Every instance
 * draws a fresh id from the sequence generator. Key and ports are final, so a new route means a
 * new wrap from createInstance or deepCopy. Runtime properties go to the context's property store
 * when the context has an iteration, otherwise to an in-memory map on the wrap, and readers check
 * the same place.
 */
package com.draradex.workflow.engine.core.storage.models.inout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.noms.app.modules.SequenceGeneratorLong;
import com.draradex.workflow.engine.core.exceptions.PropertyNotFoundException;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.processor.NodeDataFactory;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.Any;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.helpers.JsonHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.SerializationUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Equality covers every non-transient field including the generated id, so separately created
 * wraps with equal data differ; tmpProperties, being transient, is ignored by equality.
 */
@EqualsAndHashCode
@ToString(onlyExplicitlyIncluded = true)
@AllArgsConstructor
@Getter
public class NodeDataWrap<T extends AbstractData> implements Serializable {

  private static final long serialVersionUID = 1L;
  @ToString.Include
  private final String id;
  /**
   * The key of this node
   */
  @ToString.Include
  private final NodeDataKey key;
  /**
   * The ID of the port it will pass or pass from it.
   */
  @ToString.Include
  private final String portId;
  /**
   * The Id of the Node, That been used to pass this Node Data Wrap
   */
  @ToString.Include
  private final String sourceId;
  /**
   * Taken from the context configuration at creation; getSchemaId pairs it with the key's node and
   * direction.
   */
  @ToString.Include
  private final int revision;
  /**
   * The Id of the Node Source Node Id, This inform Origin port, It change when passing data between
   * ports
   */
  @ToString.Include
  @Setter
  private String sourcePortId;
  /**
   * Runtime token for T, compared exactly by isFile, isDataFrame, isEmpty and getGenericData.
   */
  private final Class<T> classType;
  private T data;
  /**
   * Properties kept in memory while running without an iteration; otherwise the property store is
   * used
   */
  private final transient ConcurrentHashMap<String, NodePropertyValue> tmpProperties = new ConcurrentHashMap<>();

  /**
   * Leaves key, ports and classType null and revision 0, so nodeId, dataType and the type checks
   * throw NullPointerException on such an instance.
   */
  public NodeDataWrap() {
    this.id = SequenceGeneratorLong.nextIdString();
    this.key = null;
    this.portId = null;
    this.sourceId = null;
    this.revision = 0;
    this.classType = null;
  }

  private NodeDataWrap(
      NodeDataKey key,
      String sourceId,
      int revision,
      String sourcePortId,
      String portId,
      Class<T> classType,
      T data) {
    this.id = SequenceGeneratorLong.nextIdString();
    this.key = key;
    this.sourceId = sourceId;
    this.revision = revision;
    this.sourcePortId = sourcePortId;
    this.portId = portId;
    this.classType = classType;
    this.data = data;
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public static <T extends AbstractData> NodeDataWrap<T> createInstance(
      @NotNull ProcessorContext context,
      NodeDataKey newKey,
      String sourceId,
      String portId,
      Class<T> classType,
      T data,
      boolean autoCreateData
  ) throws RuntimeException {

    // The revision always comes from the current context, so copies made by deepCopy carry the
    // current revision, not the source's.
    int revision = context.getConfigs().getRevision();

    // sourcePortId starts null; it is the only routing field with a setter.
    var newCopy = new NodeDataWrap<>(
        newKey,
        sourceId,
        revision,
        null,
        portId,
        classType,
        data
    );
    // When true, a factory instance built for classType and this new wrap replaces the data
    // argument.
    if (autoCreateData) {
      newCopy.setData(NodeDataFactory.createDataInstance(classType, newCopy));
    }

    if (context.logger().isTraceEnabled()) {
      context.logger().trace("Created a new instance of {}, Source Id {}", newKey, sourceId);
    }
    return newCopy;
  }

  /**
   * copyData true clones the payload through Java serialization, so everything it references must
   * be Serializable; false shares the same object. The copy gets a new id, a null sourcePortId and
   * an empty tmpProperties map.
   */
  @JsonIgnore
  @SuppressWarnings("unchecked")
  public NodeDataWrap<T> deepCopy(
      @NotNull ProcessorContext context,
      NodeDataKey newCopyKey,
      String sourceId,
      String portId,
      boolean copyData)
      throws RuntimeException {

    // Perform deep copy of data
    T copiedData = copyData ? SerializationUtils.clone(getData()) : getData();

    return NodeDataWrap.createInstance(context, newCopyKey, sourceId, portId, getClassType(), copiedData, false);
  }

  /**
   * With system set in dev mode, an undeclared property only logs a warning and is still stored.
   */
  public void addProperty(@NotNull AbstractNodeProcessor<?,?,?,?> processor, String propertyId, Object propertyValue, boolean system)
      throws PropertyNotFoundException {

    if (system) {
      if (processor.manager().isDev()) {
        var property = processor.findProperty(propertyId);
        if (property.isEmpty()) {
          processor.logger().warn("The property " + propertyId + " not found in processor "
              + processor.getClass().getSimpleName()
              + ", you need to add it as @NodeProcessorProperty(id = "
              + propertyId
              + ", dataType = FlowDataType)");
        }
      }
    }

    ProcessorContext context = processor.getContext();
    NodePropertyValue property = NodePropertyValue.createPropertyValue(
        propertyId, NodePropertyDomainType.NODE, getKey().getNodeId()
    );
    // JsonNode is kept for any class javaObjectType rejects: an Integer gives Integer, null gives
    // String, a LinkedHashMap stays JsonNode.
    FlowDataType dataType = FlowDataType.JsonNode;
    try {
      dataType = FlowDataType.javaObjectType(propertyValue);
    } catch (Exception ignored) {
    }
    property.updateValue(propertyValue, dataType, getKey().getNodeId());
    property.updateChangeTime();

    // getProperty and getProperties use the same hasIteration test. Without an iteration, a later
    // call with the same id replaces the earlier entry.
    if (context.hasIteration()) {
      context.propsStore().addNodeRuntimeProperty(getKey(), NodePropertyDomainType.NODE, property);
    } else {
      getTmpProperties().put(propertyId, property);
      if (context.logger().isDebugEnabled()) {
        context.logger().debug("Added Run-time Property {}, Value: {}", property.getId(), property.asJson());
      }
    }
  }

  /**
   * Stores a NODE-domain copy in tmpProperties whatever the iteration state, so with an iteration
   * present the readers do not see it.
   */
  public void addTmpProperty(@NotNull AbstractNodeProcessor<?,?,?,?> processor, NodePropertyValue property) {
    NodePropertyValue propertyCopy = NodePropertyValue.copy(property.getKey(), NodePropertyDomainType.NODE, property);
    getTmpProperties().put(property.getId(), propertyCopy);
    if (processor.logger().isDebugEnabled()) {
      processor.logger().debug("Added Run-time Property {}, Value: {}", propertyCopy.getId(), propertyCopy.asJson());
    }
  }

  /**
   * Get properties, from the property store when running an iteration, otherwise the temporary
   * ones
   *
   * @param context Processor Context
   * @return List of Properties
   */
  public List<NodePropertyValue> getProperties(
      @NotNull ProcessorContext context) {
    // Returns a fresh list, so changing it leaves both stores untouched.
    Map<String, NodePropertyValue> props = getTmpProperties();
    if (context.hasIteration()) {
      props = context.propsStore().getNodeProperties(getKey().getIteration(), getKey().getNodeId(), false);
    }
    return new ArrayList<>(props.values());
  }

  public NodePropertyValue getProperty(@NotNull ProcessorContext context, String propertyId)
      throws PropertyNotFoundException {
    // Without an iteration, an unknown id yields null rather than an exception.
    if (context.hasIteration()) {
      return context.propsStore().getNodeProperty(getKey(), propertyId);
    }
    return tmpProperties.get(propertyId);
  }

  @ToString.Include
  public String dataType() {
    return classType.getSimpleName();
  }

  @SuppressWarnings("RedundantCast")
  public boolean isFile() {
    // Exact class comparison, so a subclass of NodeFile is not a file; isDataFrame and isEmpty
    // work the same way.
    return getClassType().equals(NodeFile.class);
  }

  @SuppressWarnings("RedundantCast")
  public boolean isDataFrame() {
    return getClassType().equals(DataFrame.class);
  }

  @SuppressWarnings("RedundantCast")
  public boolean isEmpty() {
    return getClassType().equals(EmptyData.class);
  }

  @SuppressWarnings("unchecked")
  public <R extends Any> R getGenericData(Class<R> clazz) {
    if (getClassType().equals(clazz) || clazz.equals(Any.class)) {
      return (R) getData();
    }
    throw new IllegalStateException("The generic class is from type " + dataType() + ", but " + clazz.getSimpleName() + " is requested!");
  }

  public JsonNode getDataJson() {
    return JsonHelper.toJson(getData());
  }

  public String nodeId() {
    return getKey().getNodeId();
  }

  public NodeDataDirection dir() {
    return getKey().getDir();
  }

  /**
   * Builds a new schema id on every call.
   */
  public NodeDataSchemaId getSchemaId() {
    return new NodeDataSchemaId(
        key.getNodeId(),
        key.getDir(),
        revision
    );
  }

  public void setData(T data) {
    this.data = data;
  }
}
