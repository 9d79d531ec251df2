/*
 * Boolean config item that can be made in code through init, which fills value and group on a
 * Lombok builder, or by Jackson from JSON through the nested builder class.
 */
package models.workflow.builder.configs.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import models.workflow.builder.configs.WorkFlowConfigGroup;
import models.workflow.builder.configs.WorkFlowConfigItem;

@Getter
@SuperBuilder
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = WorkFlowConfigItemBoolean.WorkFlowConfigItemBooleanBuilderImpl.class)
public class WorkFlowConfigItemBoolean extends WorkFlowConfigItem<Boolean> {

  /**
   * Returns the builder without building it, so callers can set more fields and must then call
   * build() to get the item.
   */
  public static WorkFlowConfigItemBooleanBuilder<?, ?> init(WorkFlowConfigGroup group, Boolean value) {
    return builder()
            .value(value)
            .group(group);
  }

  /**
   * With an empty prefix, JSON property names map directly to builder methods such as value and
   * group, and unknown properties are skipped.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class WorkFlowConfigItemBooleanBuilderImpl
          extends WorkFlowConfigItemBooleanBuilder<WorkFlowConfigItemBoolean, WorkFlowConfigItemBooleanBuilderImpl> {
    @Override
    public WorkFlowConfigItemBoolean build() {
      return new WorkFlowConfigItemBoolean(this);
    }
  }

}
