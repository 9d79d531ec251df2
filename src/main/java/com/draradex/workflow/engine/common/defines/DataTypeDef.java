package com.draradex.workflow.engine.common.defines;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A data type offered in the builder (one entry of conf/dataTypes.json): its name, the name shown
 * and a description.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataTypeDef {

    /**
     * Identifier of the type; display is the label shown in the builder.
     */
    private String name;
    private String display;
    private String desc;

}
