/*
 * Base type for each node type's configuration payload. It is serializable, Jackson skips unknown
 * JSON fields when reading it, and it declares no fields of its own.
 */
package com.draradex.workflow.engine.core.models.node;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
@NoArgsConstructor
@Slf4j
public abstract class AbstractNodeConfigurationData implements Serializable {

  private static final long serialVersionUID = 1L;

  @JsonIgnore
  public JsonNode getDefinesInit() {
    return null;
  }
}
