/*
 * Carries the fields a client sends to create or update a workflow: an identifying input set,
 * descriptive text, labels, raw JSON configs, property references, UI data and a revision.
 * isCreation() tells a new workflow from an existing one by the id inside the input set.
 */
package com.draradex.workflow.graphql.models.workflowinput;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;
import com.draradex.workflow.graphql.models.properties.PropertyRefsInput;

import java.util.List;
import java.util.Set;

import models.workflow.builder.WorkFlowCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkFlowInput {

  private static final Logger log = LoggerFactory.getLogger(WorkFlowInput.class);

  //Workflow Details
  private WorkFlowInputSet input;
  private String code;
  private WorkFlowCategory category;
  private String name;
  private String description;
  private Set<String> labels;
  /**
   * Kept as a Jackson JsonNode tree, so any JSON shape passes through without a fixed type.
   */
  private JsonNode configs;
  private List<PropertyRefsInput> propsRefs;
  private WorkFlowUIInput ui;
  /**
   * A primitive int, so it reads 0 when the client sends no revision.
   */
  private int revision;

  public boolean isCreation() {
    // Input must be set before this call. An id of 0 means creation, so id 0 gives true and id 42
    // gives false.
    return this.getInput().getId() == 0;
  }

  public WorkFlowInput() {
  }

  public WorkFlowInputSet getInput() {
    return input;
  }

  public String getCode() {
    return code;
  }

  public WorkFlowCategory getCategory() {
    return category;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Set<String> getLabels() {
    return labels;
  }

  public JsonNode getConfigs() {
    return configs;
  }

  public List<PropertyRefsInput> getPropsRefs() {
    return propsRefs;
  }

  public WorkFlowUIInput getUi() {
    return ui;
  }

  public int getRevision() {
    return revision;
  }

  public void setInput(WorkFlowInputSet input) {
    this.input = input;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setCategory(WorkFlowCategory category) {
    this.category = category;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setLabels(Set<String> labels) {
    this.labels = labels;
  }

  public void setConfigs(JsonNode configs) {
    this.configs = configs;
  }

  public void setPropsRefs(List<PropertyRefsInput> propsRefs) {
    this.propsRefs = propsRefs;
  }

  public void setUi(WorkFlowUIInput ui) {
    this.ui = ui;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }
}
