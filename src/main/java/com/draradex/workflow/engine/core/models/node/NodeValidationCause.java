package com.draradex.workflow.engine.core.models.node;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reason, sent by the builder, that a node is not valid.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeValidationCause implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Null when the builder sends no type; message is the text shown for the cause.
   */
  private NodeValidationCauseType type;
  private String message;

}
