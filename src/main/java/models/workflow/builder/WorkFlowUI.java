/*
 * UI flags and settings for a workflow. Each instance starts with both flags false and its own
 * settings object from JsonHelper.newObject(), and unknown JSON fields are ignored.
 */
package models.workflow.builder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.helpers.JsonHelper;

import lombok.Data;

/**
 * WorkFlow UI information
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkFlowUI {
  private boolean hasValidNodes = false;
  private boolean hasTrialNodes = false;
  private JsonNode settings = JsonHelper.newObject();
}
