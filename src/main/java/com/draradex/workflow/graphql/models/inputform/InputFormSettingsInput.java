/*
 * Lombok-generated accessors carry the form's download and launch settings, node revision, and an
 * open-at-runtime flag that defaults to true.
 */
package com.draradex.workflow.graphql.models.inputform;

import java.io.Serializable;

import lombok.Data;

@Data
public class InputFormSettingsInput implements Serializable {
    private InputFormDownloadSettingsInput downloadSettings;
    private InputFormLaunchSettingsInput launchSettings;
    private boolean openAtRuntime = true;
    private int nodeRevision;
}
