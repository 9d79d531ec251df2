package com.draradex.workflow.graphql.models.properties;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.NotNull;

/**
 * A property as the builder sends it: id, domain, JSON value or script, data type and comment.
 * Field order follows the constructor used by PropertyInputSerializer.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PropertyInput implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;
  private NodePropertyDomainType domain;
  private JsonNode value;
  private String scriptContent;
  private boolean script;
  private FlowDataType dataType;
  private String comment;

  /**
   * A plain (non-script) property; the value is converted to JSON.
   */
  @NotNull
  public static PropertyInput createStaticProperty(
      String id, NodePropertyDomainType domain, Object value, FlowDataType dataType, String comment) {
    // The value goes into the JSON slot; scriptContent stays null and script stays false.
    return new PropertyInput(id, domain, NodePropertyValue.toJsonValue(value), null, false, dataType, comment);
  }

  /**
   * Each input as a property value in its own domain, created by SYSTEM, with no store key.
   */
  @NotNull
  public static List<NodePropertyValue> getPropertiesAsValues(@NotNull List<PropertyInput> inputs) {
    // Sized up front; gives one value per input, in the same order.
    final List<NodePropertyValue> values = new ArrayList<>(inputs.size());
    for (PropertyInput input : inputs) {
      values.add(input.toPropertyValue(null, null, null));
    }
    return values;
  }

  @NotNull
  public static PropertyInput fromPropertyValue(@NotNull NodePropertyValue value) {
    return new PropertyInput(
        value.getId(), value.getDomain(), value.getValue(), value.getScriptContent(),
        value.isScript(), value.getDataType(), value.getComment());
  }

  /**
   * This input as a property value under the given key; a null domain keeps the input's own and a
   * null author means SYSTEM.
   */
  @NotNull
  public NodePropertyValue toPropertyValue(Object[] key, NodePropertyDomainType domain, String by) {
    // copyFromInput takes the author before the key and domain, unlike this method's parameters.
    // Keep the mapping when changing either signature.
    return NodePropertyValue.copyFromInput(this, by, key, domain);
  }

}
