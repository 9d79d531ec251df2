package com.draradex.workflow.builtin.triggers.infor.ims.model.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The column that marks a row as deleted, and the value that means deleted.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCatalogSchemaDeleteIndicator {

	/**
	 * JSON path in the form $['key'] of the delete column.
	 */
	@JsonProperty("Path")
	private String path;

	/**
	 * The column value that marks a row as deleted; true when not given.
	 */
	@JsonProperty("Value")
	private boolean value = true;

	/**
	 * Written out because Lombok names the getter of a primitive boolean isValue(), not
	 * getValue().
	 */
	public boolean getValue() {
		return value;
	}
}
