/*
 * Immutable key and JSON value pair built through the Lombok builder, with Jackson conversions to
 * text or int.
 */
package com.draradex.workflow.graphql.models.execution.iteration;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder
public class IterationStartInputParameter implements Serializable {
  private final String key;
  private final JsonNode value;

  public String asText() {
    return value.asText();
  }

  public int asInt() {
    // Jackson yields 0 when the value cannot convert.
    return value.asInt();
  }

}
