/*
 * Describes one configurable property, tied either to a node and category or to a broader domain,
 * as an immutable object made only through the Lombok builder, which Jackson also uses to read it
 * from JSON. The static factories return partly filled builders from raw node metadata or from
 * existing NodePropertyValue objects. A dotted id made from nodeId, categoryId and propertyId
 * drives hashing and ordering, and parseId splits it back apart.
 */
package com.draradex.workflow.engine.core.storage.models.properties;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Builder

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = NodePropertyDefinition.NodePropertyDefinitionBuilder.class)
@Getter
public final class NodePropertyDefinition implements Serializable, Comparable<NodePropertyDefinition> {
  private static final String MIN_TEXT = "Minimum Value";
  private static final String MAX_TEXT = "Maximum Value";

  /**
   * Placeholder definition; nodeId and categoryId fall back to empty strings, so its getId is
   * "..null".
   */
  public static final NodePropertyDefinition NULL = NodePropertyDefinition.builder()
          .domain(NodePropertyDomainType.WORKFLOW)
          .propertyId("null")
          .propertyName("Null")
          .build();

  /**
   * Defaults apply only when a builder call is skipped; passing null explicitly, as the
   * value-based factory does for nodeId, stores null.
   */
  @Builder.Default
  private final NodePropertyDomainType domain = NodePropertyDomainType.WORKFLOW;
  @Builder.Default
  private final String nodeId = "";

  @Builder.Default
  private final String categoryId = "";

  @Builder.Default
  private final String categoryDisplay = "";

  private final String propertyId;

  private final String propertyName;

  @Builder.Default
  private final FlowDataType dataType = FlowDataType.String;

  private final String label;

  @Builder.Default
  private final String description = "";

  private final UserInputValue defaults;

  @Builder.Default
  private final List<AllowableValue> allowableValues = new ArrayList<>();

  private final boolean required;

  private final boolean custom;

  private final boolean readOnly;

  @Override
  public int hashCode() {
    return NodePropertyDefinition.getHash(this);
  }

  /**
   * Two definitions with the same nodeId, categoryId and propertyId hash alike, whatever their
   * labels or defaults.
   */
  public static int getHash(@NotNull NodePropertyDefinition property) {
    HashCodeBuilder hashBuilder = new HashCodeBuilder()
            .append(property.getId())
            .append(property.getPropertyId())
            .append(property.getCategoryId())
            .append(property.getNodeId());
    return hashBuilder.toHashCode();
  }

  /**
   * Returns an unbuilt builder so callers can adjust it before build; propertyDesc must not be
   * null, since isEmpty is called on it.
   */
  public static NodePropertyDefinitionBuilder buildNodePropertyDefine(
          String nodeId,
          String categoryId,
          String categoryDisplay,
          String propertyId,
          String propertyName,
          @NotNull String propertyDesc
  ) {
    // An empty description falls back to the name, e.g. name "Timeout" with desc "" gives label
    // "Timeout".
    String propertyLabel = (propertyDesc.isEmpty()) ? propertyName : propertyDesc;

    // Node-level defaults start as an empty MULTI String list with both min and max flags on.
    return NodePropertyDefinition.builder()
            .domain(NodePropertyDomainType.NODE)
            .nodeId(nodeId)
            .categoryId(categoryId)
            .categoryDisplay(categoryDisplay)
            .propertyId(propertyId)
            .propertyName(propertyName)
            .label(propertyLabel)
            .custom(false)
            .defaults(new UserInputValue(
                    FlowDataType.String,
                    UserInputValueType.MULTI, new ArrayList<>(), true, true))
            .description(propertyDesc)
            ;
  }

  /**
   * nodeId is set to null, so getId yields the bare propertyId, and the value's id doubles as name
   * and label.
   */
  public static NodePropertyDefinitionBuilder buildNodePropertyDefine(
          String categoryId,
          @NotNull NodePropertyValue propertyValue
  ) {

    return NodePropertyDefinition.builder()
            .domain(propertyValue.getDomain())
            .nodeId(null)
            .categoryId(categoryId)
            .categoryDisplay("")
            .propertyId(propertyValue.getId())
            .propertyName(propertyValue.getId())
            .label(propertyValue.getId())
            .custom(true)
            .defaults(new UserInputValue(
                    propertyValue.getDataType(),
                    UserInputValueType.SINGLE,
                    List.of(propertyValue.asJson()),
                    false, false
            ))
            .description("")
            ;
  }

  @NotNull
  public static List<NodePropertyDefinition> definedProperties(
          String categoryId,
          @NotNull List<NodePropertyValue> propertyValues
  ) {
    // Keeps input order and skips script values, so an all-script input gives an empty list.
    List<NodePropertyDefinition> props = new ArrayList<>();
    propertyValues.forEach(propertyValue -> {
      if (!propertyValue.isScript()) { // Do not include script properties
        var prop = NodePropertyDefinition.buildNodePropertyDefine(categoryId, propertyValue);
        props.add(prop.build());
      }
    });
    return props;
  }

  @NotNull
  @Contract(pure = true)
  public String getId() {
    // Node-scoped ids join parts with dots, e.g. "n1", "c", "p" gives "n1.c.p"; an empty nodeId
    // still counts, giving ".c.p".
    if (nodeId != null) {
      return nodeId + "." + categoryId + "." + propertyId;
    } else {
      return propertyId;
    }
  }

  public enum IdToken {
    NODE, CATEGORY, PROPERTY
  }

  @Nullable
  public static String parseId(@NotNull String id, IdToken token) {
    String[] idParts = id.split("\\.");
    // Only three-part ids parse, e.g. "n1.c.p" with CATEGORY gives "c"; a bare propertyId, a part
    // containing a dot, or a trailing empty part dropped by split gives null.
    if (idParts.length == 3) {

      if (token.equals(IdToken.NODE)) {
        return idParts[0];
      }
      if (token.equals(IdToken.CATEGORY)) {
        return idParts[1];
      }
      if (token.equals(IdToken.PROPERTY)) {
        return idParts[2];
      }
    }
    return null;
  }

  @Override
  public int compareTo(@NotNull NodePropertyDefinition o) {
    // Compares the other id to this one, so sorting orders ids descending, e.g. "b" before "a".
    return o.getId().compareTo(getId());
  }

  /**
   * Jackson calls the unprefixed builder methods and ignores unknown keys, so deserialized
   * instances get the same defaults as built ones.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class NodePropertyDefinitionBuilder {
  }

}
