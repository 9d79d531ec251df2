package com.draradex.workflow.engine.core.storage.models.inout.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A node configuration's reference to a database schema, by id and name; on import the id is
 * re-linked by name (sample schemas) or reset to 0.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaObject implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * 0 when unset or after an import reset; import re-linking matches on name.
   */
  private long id;
  private String name;

}
