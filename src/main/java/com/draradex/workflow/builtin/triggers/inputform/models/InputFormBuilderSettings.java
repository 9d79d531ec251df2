/*
 * Builder-side options for an input form, carried inside InputForm and read from JSON with unknown
 * fields ignored.
 */
package com.draradex.workflow.builtin.triggers.inputform.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
@Data
public class InputFormBuilderSettings implements Serializable {
  private static final Logger log = LoggerFactory.getLogger(InputFormBuilderSettings.class);

  /**
   * Defaults to false, so the form is not opened at a dev run unless set.
   */
  private boolean openAtDevRun = false;
}
