/*
 * Launch settings with lenient Jackson binding, so unknown JSON properties are ignored instead of
 * rejected.
 */
package com.draradex.workflow.graphql.models.inputform;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.builtin.triggers.inputform.models.settings.InputFormLaunchSettings;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InputFormLaunchSettingsInput extends InputFormLaunchSettings {
}
