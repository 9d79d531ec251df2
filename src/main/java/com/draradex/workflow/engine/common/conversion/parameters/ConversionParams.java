/*
 * Holds the settings for one conversion run, and Lombok's @Data generates accessors, equals,
 * hashCode and toString for every field. The logger constructor fills defaults, while the
 * no-argument one leaves Java defaults (null mode, zero timeout). Subclasses extend it.
 */
package com.draradex.workflow.engine.common.conversion.parameters;

import com.draradex.workflow.engine.common.conversion.defines.ConversionMode;

import lombok.Data;

import org.slf4j.Logger;

@Data
public abstract class ConversionParams {

    private ConversionMode convMode;
    private String extension;
    private String inputTxtFile;
    private String b2wFile;
    private String outputFile;
    private String paperType;
    private String workingDir;
    private int pageLength;
    private boolean Landscape; // Orientation
    private String encoding;
    private String b2msExePath;
    /**
     * Starts empty rather than null, so concatenating it adds no text.
     */
    private String strSuffix = "";
    private Logger genLogger;
    private int fontSize;
    private String fontName;
    private int pageNum;
    private int timeout;
    private int numOfEmptyLines;
    private String linesInResult;
    private String xmlOutput;
    private String inputThousandSep;
    private String outputThousandSep;
    private String inputDecimalSep;
    private String uniqueId;
    private boolean runningFromWizard;

    public ConversionParams() {
    }

    /**
     * Defaults to Tabular mode, a timeout of 60, "All" result lines and -1 empty lines.
     */
    public ConversionParams(Logger log) {
        this.setGenLogger(log);
        setConvMode(ConversionMode.Tabular);
        setTimeout(60);
        setLinesInResult("All");
        setNumOfEmptyLines(-1);
    }

    /**
     * Returns "" when valid, else a coded message; only the output file name is checked, so null
     * and empty both fail.
     */
    public String validate() {
        if (this.getOutputFile() == null || this.getOutputFile().isEmpty())
            return "Error GV03: Output file name is empty.";
        return "";
    }

}
