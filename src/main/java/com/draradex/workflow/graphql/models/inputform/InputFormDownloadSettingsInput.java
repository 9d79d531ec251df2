/*
 * Download settings with lenient Jackson binding, so unknown JSON properties are ignored rather
 * than rejected.
 */
package com.draradex.workflow.graphql.models.inputform;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.builtin.triggers.inputform.models.settings.InputFormDownloadSettings;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InputFormDownloadSettingsInput extends InputFormDownloadSettings {
}
