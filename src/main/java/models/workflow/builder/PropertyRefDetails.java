/*
 * Holds one property reference made while designing a flow: whether it is global, the node it
 * points at, optional script text, and a JSON value with its flow data type.
 */
package models.workflow.builder;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Property reference during the flow design
 */
@Getter
@Setter
@ToString
public class PropertyRefDetails {
  private boolean global;
  private String nodeId;
  private boolean script;
  private String scriptContent;
  private JsonNode value;
  private FlowDataType dataType;

}
