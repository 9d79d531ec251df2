package com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One column of a data frame's primary key: index is the key part's position (from 0), uuid the
 * column's uuid.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataFramePrimaryKey implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The part's place in a composite key; a single-column key has one entry, with index 0.
   */
  private int index;
  private String uuid;

}
