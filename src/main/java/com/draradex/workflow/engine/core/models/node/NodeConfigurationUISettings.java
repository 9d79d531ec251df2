package com.draradex.workflow.engine.core.models.node;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Builder state of a node: its position on the canvas, whether the builder found it valid (and if
 * not, why) and whether it is enabled. A new node starts valid and enabled.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeConfigurationUISettings implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Canvas coordinates; 0,0 until the builder places the node.
   */
  private double x;
  private double y;
  private boolean valid = true;
  /**
   * Null unless the builder sent a cause.
   */
  private NodeValidationCause validationCause;
  private boolean enabled = true;

}
