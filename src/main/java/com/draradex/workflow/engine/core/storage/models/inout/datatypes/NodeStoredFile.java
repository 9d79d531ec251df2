package com.draradex.workflow.engine.core.storage.models.inout.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import models.system.StoredFile;

/**
 * A node configuration's reference to an uploaded file (a StoredFile), kept by its id in the node
 * configuration JSON.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeStoredFile implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * 0 when the id is absent from the JSON.
   */
  private long id;

  /**
   * Looks the referenced file up in the database on every call.
   */
  @JsonIgnore
  public StoredFile getStoredFile() {
    // @JsonIgnore keeps the looked-up file out of the JSON, so only the id is written.
    return StoredFile.getbyid(id);
  }

}
