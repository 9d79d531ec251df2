/*
 * Holds the catalog's metadata block, mapping its capitalised JSON keys to paths that
 * DataCatalogSchema strips to column names.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.model.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCatalogSchemaProperties {
	
	/**
	 * Each entry becomes one primary key, in list order.
	 */
	@JsonProperty("IdentifierPaths")
	private List<String> identifierPaths;
	
	@JsonProperty("VariationPath")
	private String variationPath;
	
	@JsonProperty("TimestampPath")
	private String timestampPath;
	
	@JsonProperty("DeleteIndicator")
	private DataCatalogSchemaDeleteIndicator deleteIndicator;
}
