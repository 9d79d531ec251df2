/*
 * Immutable id of a node's data schema, built from node id, direction and revision, and readable
 * from JSON through its annotated constructor.
 */
package com.draradex.workflow.engine.core.storage.models.inout;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class NodeDataSchemaId implements Serializable {

  private final String nodeId;
  private final NodeDataDirection dir;
  private final int revision;

  @JsonCreator
  public NodeDataSchemaId(@JsonProperty("nodeId") String nodeId, @JsonProperty("dir") NodeDataDirection dir, @JsonProperty("revision") int revision) {
    this.nodeId = nodeId;
    this.dir = dir;
    this.revision = revision;
  }

  /**
   * Builds a relative path, e.g. node n1, OUTPUT, revision 3 gives "n1/OUTPUT-3".
   */
  public String subFolder() {
    return nodeId + "/" +dir + "-" + revision;
  }

  public String getNodeId() {
    return this.nodeId;
  }

  public NodeDataDirection getDir() {
    return this.dir;
  }

  public int getRevision() {
    return this.revision;
  }

  public String toString() {
    return "NodeDataSchemaId(nodeId=" + this.getNodeId() + ", dir=" + this.getDir() + ", revision=" + this.getRevision() + ")";
  }
}
