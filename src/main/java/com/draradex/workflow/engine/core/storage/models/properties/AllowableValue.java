package com.draradex.workflow.engine.core.storage.models.properties;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One value a property definition allows, with the name shown for it and a description.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AllowableValue implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * A JsonNode, so an allowed value can be a number, boolean or object, not only text; displayName
   * is only the label.
   */
  private JsonNode value;
  private String displayName;
  private String description;

}
