/*
 * Two page orientations, portrait and landscape, as plain enum constants.
 */
package com.draradex.workflow.engine.common.defines;

public enum Orientation {
    PORTRAIT, LANDSCAPE;
}
