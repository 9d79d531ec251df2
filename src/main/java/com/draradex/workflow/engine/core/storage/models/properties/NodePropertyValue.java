package com.draradex.workflow.engine.core.storage.models.properties;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.utils.DataTypeConverter;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * A property value as stored: under its store key (null outside the store), in a domain, as JSON
 * with the flow data type it converts to. A script property holds its script in scriptContent and,
 * once evaluated, the result in value (scriptComputed). revision counts the changes applied through
 * updateValueFrom; lastStoreUpdate is the time (epoch millis) of the last store write, 0 before.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodePropertyValue implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Stands in for a null createdBy or modifiedBy.
   */
  private static final String SYSTEM = "SYSTEM";

  /**
   * Lombok compares this array by content. revision and lastStoreUpdate also take part in
   * equality, so a copy stamped at another time is not equal.
   */
  private Object[] key;
  private String id;
  private NodePropertyDomainType domain;
  private String createdBy;
  private JsonNode value;
  private String scriptContent;
  private boolean script;
  private boolean scriptComputed;
  private String comment;
  private FlowDataType dataType;
  private int revision;
  private String modifiedBy;
  private long lastStoreUpdate;

  /**
   * All fields, in the stored order of NodePropertyValueSerializer.
   */
  public NodePropertyValue(
      Object[] key, String id, NodePropertyDomainType domain, String createdBy, JsonNode value,
      String scriptContent, boolean script, boolean scriptComputed, String comment,
      FlowDataType dataType, int revision, String modifiedBy, long lastStoreUpdate) {
    this.key = key;
    this.id = id;
    this.domain = domain;
    this.createdBy = createdBy;
    this.value = value;
    this.scriptContent = scriptContent;
    this.script = script;
    this.scriptComputed = scriptComputed;
    this.comment = comment;
    this.dataType = dataType;
    this.revision = revision;
    this.modifiedBy = modifiedBy;
    this.lastStoreUpdate = lastStoreUpdate;
  }

  // ---------------------------------------------------------------------------------------------
  // Factories

  /**
   * A plain (non-script) property with no store key. A null dataType is taken from the value.
   */
  @NotNull
  public static NodePropertyValue createStaticProperty(
      String id, String createdBy, NodePropertyDomainType domain, Object value,
      FlowDataType dataType, String comment) {
    return createStaticProperty(null, id, createdBy, domain, value, dataType, comment);
  }

  /**
   * A plain (non-script) property under the given store key. A null dataType is taken from the
   * value.
   */
  @NotNull
  public static NodePropertyValue createStaticProperty(
      Object[] key, String id, String createdBy, NodePropertyDomainType domain, Object value,
      FlowDataType dataType, String comment) {
    // New properties start at revision 1, with the creator as modifier and lastStoreUpdate 0 until
    // stored.
    final String by = createdBy != null ? createdBy : SYSTEM;
    // A JsonNode value is kept as the same instance, not deep-copied.
    return new NodePropertyValue(key, id, domain, by, toJsonValue(value), null, false, false,
        comment, dataType != null ? dataType : typeOf(value), 1, by, 0L);
  }

  /**
   * A property with no value yet (String type); fill it with updateValue.
   */
  @NotNull
  public static NodePropertyValue createPropertyValue(String id, NodePropertyDomainType domain, String createdBy) {
    final String by = createdBy != null ? createdBy : SYSTEM;
    return new NodePropertyValue(null, id, domain, by, null, null, false, false,
        null, FlowDataType.String, 1, by, 0L);
  }

  /**
   * A copy of src bound to the given key and domain (a null domain keeps src's), stamped with the
   * current time as it is about to be stored.
   */
  @NotNull
  public static NodePropertyValue copy(Object[] key, NodePropertyDomainType domain, @NotNull NodePropertyValue src) {
    // Revision and modifiedBy are kept. The value is deep-copied, so edits to it do not reach src,
    // but the key array is the one passed in.
    return new NodePropertyValue(
        key, src.getId(), domain != null ? domain : src.getDomain(), src.getCreatedBy(),
        src.getValue() != null ? src.getValue().deepCopy() : null,
        src.getScriptContent(), src.isScript(), src.isScriptComputed(), src.getComment(),
        src.getDataType(), src.getRevision(), src.getModifiedBy(), Instant.now().toEpochMilli());
  }

  /**
   * A property built from an input: createdBy null means SYSTEM, a null domain keeps the input's
   * own, and a missing data type is taken from the value.
   */
  @NotNull
  public static NodePropertyValue copyFromInput(
      @NotNull PropertyInput in, String createdBy, Object[] key, NodePropertyDomainType domain) {
    final String by = createdBy != null ? createdBy : SYSTEM;
    final JsonNode inValue = in.getValue() != null ? in.getValue().deepCopy() : null;
    // scriptComputed always starts false here and the revision restarts at 1, whatever the input
    // carries.
    return new NodePropertyValue(
        key, in.getId(), domain != null ? domain : in.getDomain(), by, inValue,
        in.getScriptContent(), in.isScript(), false, in.getComment(),
        in.getDataType() != null ? in.getDataType() : typeOf(inValue), 1, by, 0L);
  }

  /**
   * A copy of src in the given domain holding the computed result of its script.
   */
  @NotNull
  public static NodePropertyValue computedCopy(
      NodePropertyDomainType domain, @NotNull NodePropertyValue src, Object computedValue) {
    final NodePropertyValue copy = copy(src.getKey(), domain, src);
    copy.setValue(toJsonValue(computedValue));
    // A type already on src wins over the class of the computed value.
    if (copy.getDataType() == null) {
      copy.setDataType(typeOf(computedValue));
    }
    copy.setScriptComputed(true);
    return copy;
  }

  /**
   * Sorts the list in place so that every script property comes after the properties its script
   * refers to (by id), letting it see their values when the list is compiled in order. Otherwise
   * the order is kept; a cycle is broken at the first remaining property. The order does not
   * depend on the node id.
   */
  public static void sortPropsArray(@NotNull List<NodePropertyValue> properties, String nodeId) {
    final List<NodePropertyValue> pending = new ArrayList<>(properties);
    final List<NodePropertyValue> sorted = new ArrayList<>(properties.size());
    while (!pending.isEmpty()) {
      // When every pending property waits on another (a cycle), this first one is taken.
      NodePropertyValue next = pending.get(0);
      for (NodePropertyValue candidate : pending) {
        boolean waits = false;
        for (NodePropertyValue other : pending) {
          // Properties named in the script but absent from the list never make it wait. For
          // example, [a with script "b + 1", b] sorts to [b, a].
          if (other != candidate && candidate.refersTo(other)) {
            waits = true;
            break;
          }
        }
        if (!waits) {
          next = candidate;
          break;
        }
      }
      pending.remove(next);
      sorted.add(next);
    }
    // The caller's list object is refilled, so it must be modifiable; an empty list stays empty.
    properties.clear();
    properties.addAll(sorted);
  }

  // ---------------------------------------------------------------------------------------------
  // Updates

  /**
   * Applies an input's value, script, type and comment. Returns true, after bumping the revision
   * and stamping modifiedBy and the store time, only when something changed.
   */
  public boolean updateValueFrom(@NotNull PropertyInput in, String by) {
    // A typeless input gets its type from its value, so the stored type can change even when the
    // value is the same.
    final FlowDataType inType = in.getDataType() != null ? in.getDataType() : typeOf(in.getValue());
    // A Java null and a JSON null count as the same value.
    final boolean changed = !sameJson(value, in.getValue())
        || !Objects.equals(scriptContent, in.getScriptContent())
        || script != in.isScript()
        || dataType != inType
        || !Objects.equals(comment, in.getComment());
    if (!changed) {
      return false;
    }
    // A changed script text or a switch away from script clears the computed flag; a value-only
    // change to the same script keeps it.
    if (!Objects.equals(scriptContent, in.getScriptContent()) || !in.isScript()) {
      this.scriptComputed = false;
    }
    this.value = in.getValue() != null ? in.getValue().deepCopy() : null;
    this.scriptContent = in.getScriptContent();
    this.script = in.isScript();
    this.dataType = inType;
    this.comment = in.getComment();
    markChanged(by);
    return true;
  }

  /**
   * Applies another property's value, script state, type and comment (its key, id and domain are
   * not taken). Returns true, after bumping the revision and stamping modifiedBy and the store
   * time, only when something changed.
   */
  public boolean updateValueFrom(Logger log, @NotNull NodePropertyValue other, String by) {
    // Unlike the input overload, a null type on other keeps the current type, and a differing
    // computed flag counts as a change.
    final boolean changed = !sameJson(value, other.getValue())
        || !Objects.equals(scriptContent, other.getScriptContent())
        || script != other.isScript()
        || scriptComputed != other.isScriptComputed()
        || (other.getDataType() != null && dataType != other.getDataType())
        || !Objects.equals(comment, other.getComment());
    if (!changed) {
      return false;
    }
    // The guard skips building the trace arguments when trace is off.
    if (log != null && log.isTraceEnabled()) {
      log.trace("Property {} changed from '{}' to '{}' by {}", id, value, other.getValue(), by);
    }
    this.value = other.getValue() != null ? other.getValue().deepCopy() : null;
    this.scriptContent = other.getScriptContent();
    this.script = other.isScript();
    this.scriptComputed = other.isScriptComputed();
    if (other.getDataType() != null) {
      this.dataType = other.getDataType();
    }
    this.comment = other.getComment();
    markChanged(by);
    return true;
  }

  /**
   * Sets the value (converted to JSON) and its type; a null type is taken from the value.
   */
  public void updateValue(Object value, FlowDataType type, String by) {
    // Unlike updateValueFrom, this leaves the revision and lastStoreUpdate alone. A JsonNode value
    // is stored as the same instance.
    this.value = toJsonValue(value);
    this.dataType = type != null ? type : typeOf(value);
    this.modifiedBy = by != null ? by : SYSTEM;
  }

  /**
   * Sets the result of evaluating this property's script and marks it computed.
   */
  public void updateComputedValue(Object value, FlowDataType type, String by) {
    updateValue(value, type, by);
    // Set after updateValue, which does not touch the flag.
    this.scriptComputed = true;
  }

  public void updateChangeTime() {
    this.lastStoreUpdate = Instant.now().toEpochMilli();
  }

  private void markChanged(String by) {
    this.revision++;
    this.modifiedBy = by != null ? by : SYSTEM;
    updateChangeTime();
  }

  // ---------------------------------------------------------------------------------------------
  // Reading

  /**
   * A script property that has not been evaluated yet.
   */
  @JsonIgnore
  public boolean isUnComputedScript() {
    return script && !scriptComputed;
  }

  /**
   * The value as its Java type (dataType's class; JsonNode for JSON and arrays), or null.
   */
  public Object asJava() {
    // A JSON null counts as no value, as in asText.
    if (value == null || value.isNull()) {
      return null;
    }
    return DataTypeConverter.convertToDataType(dataType, value);
  }

  public JsonNode asJson() {
    return value;
  }

  /**
   * The value as text: a plain value's text, JSON text for objects and arrays, null when empty.
   */
  public String asText() {
    if (value == null || value.isNull()) {
      return null;
    }
    // Value nodes give their bare text: 5 gives "5" and a string gives its content without quotes.
    return value.isValueNode() ? value.asText() : JsonHelper.stringify(value);
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  private boolean refersTo(@NotNull NodePropertyValue other) {
    // Only script properties refer to others; empty ids and the property's own id never match.
    if (!script || scriptContent == null || other.getId() == null || other.getId().isEmpty()
        || other.getId().equals(id)) {
      return false;
    }
    // The lookarounds match the id only as a whole identifier: id "rate" matches "rate * 2" but
    // not "rate2", "baseRate" or "$rate". Pattern.quote makes regex characters in ids literal.
    return Pattern.compile("(?<![\\w$])" + Pattern.quote(other.getId()) + "(?![\\w$])")
        .matcher(scriptContent).find();
  }

  private static boolean sameJson(JsonNode a, JsonNode b) {
    // null and JSON null are the same; one empty and one not differ.
    final boolean aEmpty = a == null || a.isNull();
    final boolean bEmpty = b == null || b.isNull();
    if (aEmpty || bEmpty) {
      return aEmpty == bEmpty;
    }
    return a.equals(b);
  }

  /**
   * The value as JSON: a JsonNode as it is, null as null, anything else converted.
   */
  public static JsonNode toJsonValue(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof JsonNode) {
      // Returned as the same instance, not copied.
      return (JsonNode) value;
    }
    return JsonHelper.toJson(value);
  }

  /**
   * The flow type of a value: by its Java class, else by its JSON node type; String for null.
   */
  private static FlowDataType typeOf(Object value) {
    if (value == null) {
      return FlowDataType.String;
    }
    // When javaObjectType throws, a JsonNode is typed by its node type and any other object
    // becomes JsonNode.
    try {
      return FlowDataType.javaObjectType(value);
    } catch (Exception e) {
      if (value instanceof JsonNode) {
        return FlowDataType.jsonType((JsonNode) value);
      }
      return FlowDataType.JsonNode;
    }
  }

}
