/*
 * Input describing how to start an iteration: the input set, start type, optional target iteration
 * or process, flags, keyed parameters and properties. Lombok generates accessors, equality and a
 * no-arg constructor.
 */
package com.draradex.workflow.graphql.models.execution.iteration;

import com.draradex.workflow.graphql.models.WorkFlowInputSet;
import com.draradex.workflow.graphql.models.execution.DataFrameFilterInput;
import com.draradex.workflow.graphql.models.execution.ExecutionStartType;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
public class IterationStartInput {
  private WorkFlowInputSet input;
  private ExecutionStartType startType;
  private String iterationId = null;
  private String processId = null;
  private boolean forPreview;
  private boolean fillProperties;
  private boolean force = false;
  private boolean fromInputForm = false;
  /**
   * Marked transient, so Lombok's generated equals and hashCode ignore this field and
   * dataFrameFilter.
   */
  private transient List<IterationStartInputParameter> parameters = new ArrayList<>();
  private transient DataFrameFilterInput dataFrameFilter;

  /**
   * All properties that will get passed to this iteration
   */
  private List<PropertyInput> iterationProperties = new ArrayList<>();

  /**
   * Sets only the input set and leaves every other field at its default.
   */
  public IterationStartInput(WorkFlowInputSet inputSet) {
    this.input = inputSet;
  }

  public boolean hasIterationId() {
    // Treats both null and an empty string as no iteration id.
    return this.getIterationId() != null && !this.getIterationId().isEmpty();
  }

  public boolean isRunAll() {
    // startType must be set first, because a null start type throws NullPointerException here.
    return this.startType.equals(ExecutionStartType.ALL);
  }

  public Optional<IterationStartInputParameter> getParameterByKey(String key) {
    // With duplicate keys, the first parameter in list order wins.
    return parameters.stream().filter(f -> f.getKey().equals(key)).findFirst();
  }


}
