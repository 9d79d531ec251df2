/*
 * One connection between two nodes, given by source and destination ids, ports and port classes,
 * plus a revision.
 */
package com.draradex.workflow.graphql.models.workflowinput;

import java.io.Serializable;

import lombok.Data;

@Data
public class NodeConnectionInput implements Serializable {

  private String uuid;
  private String nodeTypeId;
  private String sourceId;
  private String sourcePort;
  private String sourcePortClass;
  private String destinationId;
  private String destinationPort;
  private String destinationPortClass;
  private int revision;


}
