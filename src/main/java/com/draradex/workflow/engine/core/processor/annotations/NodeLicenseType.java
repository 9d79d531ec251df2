/*
 * Enumerates the two license kinds a node processor annotation can declare.
 */
package com.draradex.workflow.engine.core.processor.annotations;

public enum NodeLicenseType {
  B2OUTPUT,
  B2DATA
}
