package com.draradex.workflow.builtin.nodes.files.fileread.winshare;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for reading a file from a Windows share; the empty defaults keep unconfigured fields
 * non-null from the start.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WinShareFileReadConfigs extends AbstractNodeConfigurationData {

    /**
     * Connection to the Windows share.
     */
    private String host = "";
    private String domain = "";
    private String user = "";
    private String password = "";
    /**
     * Path of the file on the share, evaluated as an expression at run time.
     */
    private String filePath = "";
    private boolean readFileContent;

}
