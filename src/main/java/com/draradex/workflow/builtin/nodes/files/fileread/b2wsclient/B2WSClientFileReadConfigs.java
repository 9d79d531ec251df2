package com.draradex.workflow.builtin.nodes.files.fileread.b2wsclient;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for reading a file through the desktop client; equality also compares the base
 * configuration's fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class B2WSClientFileReadConfigs extends AbstractNodeConfigurationData {

    /**
     * Path of the file on the user's desktop client machine, sent to the client as written.
     */
    private String filePath = "";
    private boolean readFileContent;

}
