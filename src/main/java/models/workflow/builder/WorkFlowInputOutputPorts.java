/*
 * Serializable pairing of an input and an output node instance id, each with its class type.
 */
package models.workflow.builder;

import java.io.Serializable;

import lombok.Data;

@Data
public class WorkFlowInputOutputPorts implements Serializable{
  private String inputNodeInstanceId;
  private String inputClassType;
  private String outputNodeInstanceId;
  private String outputClassType;
}
