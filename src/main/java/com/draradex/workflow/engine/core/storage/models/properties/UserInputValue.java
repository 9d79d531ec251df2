/*
 * Holds a property's default input: a data type, an input kind, a list of JSON values and two min
 * and max flags. Unlike NodePropertyDefinition it is mutable through setters and a public no-arg
 * constructor. Its hand-written builder is what Jackson uses to read it from JSON, ignoring
 * unknown keys.
 */
package com.draradex.workflow.engine.core.storage.models.properties;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.ToString;

@Builder

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = UserInputValue.UserInputValueBuilder.class)
@ToString
public class UserInputValue implements Serializable {

  private FlowDataType dataType;
  private UserInputValueType type;
  /**
   * The constructor and setter keep the given list itself, so later changes to that list show
   * here.
   */
  private List<JsonNode> values;
  /**
   * Both flags are set true by the node-metadata factory and false by the custom-value factory.
   */
  private boolean useMinVal;
  private boolean useMaxVal;

  /**
   * Stores each argument as given, without checks, so null is accepted for any reference.
   */
  public UserInputValue(
          FlowDataType dataType,
          UserInputValueType type,
          List<JsonNode> values,
          boolean useMinVal,
          boolean useMaxVal
  ) {
    this.dataType = dataType;
    this.type = type;
    this.values = values;
    this.useMinVal = useMinVal;
    this.useMaxVal = useMaxVal;
  }

  /**
   * Leaves references null and flags false, so getValues can return null until set.
   */
  public UserInputValue() {
  }

  public FlowDataType getDataType() {
    return this.dataType;
  }

  public UserInputValueType getType() {
    return this.type;
  }

  public List<JsonNode> getValues() {
    return this.values;
  }

  public boolean isUseMinVal() {
    return this.useMinVal;
  }

  public boolean isUseMaxVal() {
    return this.useMaxVal;
  }

  public void setDataType(final FlowDataType dataType) {
    this.dataType = dataType;
  }

  public void setType(final UserInputValueType type) {
    this.type = type;
  }

  public void setValues(final List<JsonNode> values) {
    this.values = values;
  }

  public void setUseMinVal(final boolean useMinVal) {
    this.useMinVal = useMinVal;
  }

  public void setUseMaxVal(final boolean useMaxVal) {
    this.useMaxVal = useMaxVal;
  }


  /**
   * Methods carry no prefix, so JSON keys such as dataType and values map straight to them; unset
   * fields build as null or false.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  public static class UserInputValueBuilder {
    private FlowDataType dataType;
    private UserInputValueType type;
    private List<JsonNode> values;
    private boolean useMinVal;
    private boolean useMaxVal;

    UserInputValueBuilder() {
    }

    public UserInputValueBuilder dataType(final FlowDataType dataType) {
      this.dataType = dataType;
      return this;
    }

    public UserInputValueBuilder type(final UserInputValueType type) {
      this.type = type;
      return this;
    }

    public UserInputValueBuilder values(final List<JsonNode> values) {
      this.values = values;
      return this;
    }

    public UserInputValueBuilder useMinVal(final boolean useMinVal) {
      this.useMinVal = useMinVal;
      return this;
    }

    public UserInputValueBuilder useMaxVal(final boolean useMaxVal) {
      this.useMaxVal = useMaxVal;
      return this;
    }

    /**
     * Passes every collected field unchecked to the all-args constructor.
     */
    public UserInputValue build() {
      return new UserInputValue(this.dataType, this.type, this.values, this.useMinVal, this.useMaxVal);
    }

    public String toString() {
      return "UserInputValue.UserInputValueBuilder(dataType=" + this.dataType + ", type=" + this.type + ", values=" + this.values + ", useMinVal=" + this.useMinVal + ", useMaxVal=" + this.useMaxVal + ")";
    }
  }
}
