/*
 * Describes one property function, a method from a source JSON node type to a return type.
 */
package com.draradex.workflow.graphql.models.properties;

import com.fasterxml.jackson.databind.node.JsonNodeType;

import lombok.Builder;
import lombok.Getter;

/**
 * With a builder and getters but no setters, fields are set only through the builder.
 */
@Builder
@Getter
public class PropertyFunction {

  private JsonNodeType fromDataType;
  private String method;
  private String description;
  private JsonNodeType returnType;


}
