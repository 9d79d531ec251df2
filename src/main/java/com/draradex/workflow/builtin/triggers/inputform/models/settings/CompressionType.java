/*
 * Compression formats that download settings can select.
 */
package com.draradex.workflow.builtin.triggers.inputform.models.settings;

public enum CompressionType {
  ZIP,
  GZIP,
  TAR
}
