/*
 * Input-side subclass of PropertyRefs that adds a list of PropertyRefDetailsInput entries.
 */
package com.draradex.workflow.graphql.models.properties;

import java.util.List;

import models.workflow.builder.PropertyRefs;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Without callSuper, the generated toString prints refsInput but no inherited fields.
 */
@Slf4j
@ToString
public class PropertyRefsInput extends PropertyRefs {
  @Getter
  @Setter
  private List<PropertyRefDetailsInput> refsInput;
}
