/*
 * Options for downloading results from an input form, nested in the view settings and read from
 * JSON with unknown fields ignored.
 */
package com.draradex.workflow.builtin.triggers.inputform.models.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
@Data
public class InputFormDownloadSettings implements Serializable {
  private static final Logger log = LoggerFactory.getLogger(InputFormDownloadSettings.class);

  private boolean enabled = false;
  private boolean checked = true;
  /**
   * Starts as an empty list rather than null, so callers can add entries directly.
   */
  private List<String> nodes = new ArrayList<>();
  private boolean compressed = false;
  /**
   * Only meaningful together with compressed; ZIP is the default.
   */
  private CompressionType compressionType = CompressionType.ZIP;
}
