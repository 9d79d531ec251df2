package com.draradex.workflow.builtin.nodes.files.server;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for watching a file on the server; equality also compares the base configuration's
 * fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ServerFileListenerConfigs extends AbstractNodeConfigurationData {

    /**
     * Path of the watched file on the server, evaluated as an expression each time it is checked.
     */
    private String filePath = "";
    private boolean readFileContent;

}
