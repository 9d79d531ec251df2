/*
 * Duration config item that can be made in code through init, which fills value and group on a
 * Lombok builder, or by Jackson from JSON through the nested builder class.
 */
package models.workflow.builder.configs.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Duration;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import models.workflow.builder.configs.WorkFlowConfigGroup;
import models.workflow.builder.configs.WorkFlowConfigItem;

@Getter
@SuperBuilder
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = WorkFlowConfigItemDuration.WorkFlowConfigItemDurationBuilderImpl.class)
public class WorkFlowConfigItemDuration extends WorkFlowConfigItem<Duration> {

  /**
   * Hands back an unbuilt builder, so the caller may add fields and must finish with build(); the
   * value is passed on as given.
   */
  public static WorkFlowConfigItemDurationBuilder<?, ?> init(WorkFlowConfigGroup group, Duration value) {
    return builder()
            .value(value)
            .group(group);
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class WorkFlowConfigItemDurationBuilderImpl
          extends WorkFlowConfigItemDurationBuilder<WorkFlowConfigItemDuration, WorkFlowConfigItemDurationBuilderImpl> {
    /**
     * Both init callers and Jackson reach this, and it passes the filled builder to the
     * constructor that takes a builder.
     */
    @Override
    public WorkFlowConfigItemDuration build() {
      return new WorkFlowConfigItemDuration(this);
    }
  }

}
