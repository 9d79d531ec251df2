/*
 * Describes one part of a table by part number, row count and size; the fields are final, are set
 * through the Lombok builder, and unknown JSON properties are ignored.
 */
package com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
public class DataFrameTablePart implements Serializable {
    private final int part;
    private final int rows;
    private final long size;
}
