/*
 * Holds the settings specific to PDF output on top of the shared conversion parameters, with
 * Lombok generating the getters, setters and toString.
 */
package com.draradex.workflow.engine.common.conversion.parameters;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class PDFConversionParams extends ConversionParams {
    private String concateFirst;
    private String concateLast;
    private String concateAfterEachPage;

    private String additionalFonts;
    private String uxFonts;

    private boolean allowBidi;
    private boolean allowArabic;

    private double horizontalScale;
    private double verticalScale;
    private double lineSpacing;

    private String fontTabPath;

    private int numOfBlocks;

    /**
     * Starts as "first" when never set.
     */
    private String useOnOnePage = "first";

    private String PDFAuthor;
    private String PDFKeyWords;
    private String PDFTitle;
    private String PDFSubject;
    private String PDFAttach;

    /**
     * Starts as an empty string rather than null.
     */
    private String extraParamsFile = "";

}
