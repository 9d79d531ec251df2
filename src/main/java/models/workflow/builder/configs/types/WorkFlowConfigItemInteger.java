/*
 * Integer config item that can be made in code through init, which fills value and group on a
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
@JsonDeserialize(builder = WorkFlowConfigItemInteger.WorkFlowConfigItemIntegerBuilderImpl.class)
public class WorkFlowConfigItemInteger extends WorkFlowConfigItem<Integer> {


  /**
   * Returns the builder before build(), so callers can chain further setters; a null Integer is
   * passed on unchanged.
   */
  public static WorkFlowConfigItemIntegerBuilder<?, ?> init(WorkFlowConfigGroup group, Integer value) {
    return builder()
            .value(value)
            .group(group);
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class WorkFlowConfigItemIntegerBuilderImpl
          extends WorkFlowConfigItemIntegerBuilder<WorkFlowConfigItemInteger, WorkFlowConfigItemIntegerBuilderImpl> {
    @Override
    public WorkFlowConfigItemInteger build() {
      return new WorkFlowConfigItemInteger(this);
    }
  }

}
