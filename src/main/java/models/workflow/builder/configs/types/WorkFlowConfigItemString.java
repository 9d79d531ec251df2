/*
 * String config item that can be made in code through init, which fills value and group on a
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
@JsonDeserialize(builder = WorkFlowConfigItemString.WorkFlowConfigItemStringBuilderImpl.class)
public class WorkFlowConfigItemString extends WorkFlowConfigItem<String> {


  /**
   * Pre-fills value and group and returns the builder, which the caller finishes with build()
   * after setting any other fields.
   */
  public static WorkFlowConfigItemStringBuilder<?, ?> init(WorkFlowConfigGroup group, String value) {
    return builder()
            .value(value)
            .group(group);
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class WorkFlowConfigItemStringBuilderImpl
          extends WorkFlowConfigItemStringBuilder<WorkFlowConfigItemString, WorkFlowConfigItemStringBuilderImpl> {
    /**
     * Shared end step for code and JSON, passing this builder to the constructor that takes a
     * builder.
     */
    @Override
    public WorkFlowConfigItemString build() {
      return new WorkFlowConfigItemString(this);
    }
  }

}
