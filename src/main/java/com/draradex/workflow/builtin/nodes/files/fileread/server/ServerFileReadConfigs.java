package com.draradex.workflow.builtin.nodes.files.fileread.server;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for reading a file on the server; equality also compares the base configuration's
 * fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ServerFileReadConfigs extends AbstractNodeConfigurationData {

    /**
     * Path of the file on the server, evaluated as an expression at run time; a '*' in the file
     * name reads the first matching file of the folder.
     */
    private String filePath = "";
    private boolean readFileContent;

}
