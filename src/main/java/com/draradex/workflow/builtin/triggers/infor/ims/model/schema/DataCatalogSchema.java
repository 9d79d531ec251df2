/*
 * Reads a data catalog JSON file into this object with Jackson, then compiles its embedded JSON
 * Schema and derives data frame column settings, primary keys, the variation column and the delete
 * indicator from it. readFile is the entry point: it deserializes, stamps the load time and calls
 * loadJsonSchema, which fills every JsonIgnore field. validateData depends on the compiled
 * jsonSchema, so it only works on an instance returned by readFile.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.model.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draradex.core.helpers.NSystem;
import com.draradex.workflow.engine.common.defines.ColumnSourceType;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFramePrimaryKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import net.jimblackler.jsonschemafriend.GenerationException;
import net.jimblackler.jsonschemafriend.Schema;
import net.jimblackler.jsonschemafriend.SchemaStore;
import net.jimblackler.jsonschemafriend.ValidationException;
import net.jimblackler.jsonschemafriend.Validator;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

import play.libs.Json;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCatalogSchema {
	
	/**
	 * Shared by every readFile call to deserialize the raw catalog file.
	 */
	private final static ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * The prefix and suffix below wrap a property name in a bracketed JSON path such as $['Id'],
	 * which removeJsonPath strips back to Id.
	 */
	private final static String JsonPathStart = "$['";
	private final static String JsonPathEnd = "']";
	
	//RAW FILE START
	private String title;
	private String description;
	private String type;
	private String subType;
	private JsonNode schema;
	private DataCatalogSchemaProperties properties;
	private long lastUpdatedOn;
	private String lastUpdatedBy;
	
	//RAW FILE END
	
	@JsonIgnore
	private Schema jsonSchema;
	
	/**
	 * Keyed by the schema property name so identifier, variation and delete paths can be resolved
	 * to columns after stripping.
	 */
	@JsonIgnore
	private HashMap<String, DataFrameColumnSettings> columns = new HashMap<>();

	@JsonIgnore
	private List<DataFrameColumnSettings> columnOrdered = new ArrayList<>();
	
	@JsonIgnore
	private List<DataFramePrimaryKey> primaryKeys = new ArrayList<>();
	
	private String variationColumn = null;
	
	private String deleteColumn = null;
	
	/**
	 * Stays true unless the catalog properties carry a delete indicator.
	 */
	private boolean deleteValue = true;
	
	//Last Loaded Time
	private Instant lastUpdated = null;

	@NotNull
	public static DataCatalogSchema readFile(
		Logger logger,
		String nodeId,
		int revision,
		@NotNull File jsonSchemaFile
	) throws IOException, GenerationException {
		// A missing file raises FileNotFoundException with the absolute path rather than letting
		// Jackson fail.
		if (jsonSchemaFile.exists()) {
			DataCatalogSchema dataCatalogSchema = mapper.readValue(
				jsonSchemaFile,
				DataCatalogSchema.class
			);
			
			dataCatalogSchema.setLastUpdated(Instant.now());
			dataCatalogSchema.loadJsonSchema(logger, nodeId, revision);
			
			return dataCatalogSchema;
		} else throw new FileNotFoundException(jsonSchemaFile.getAbsolutePath());
	}
	
	private void loadJsonSchema(
		@NotNull Logger logger,
		String nodeId,
		int revision
	) throws GenerationException {
		
		SchemaStore schemaStore = new SchemaStore(); // Initialize a SchemaStore.
		
		// The schema node read by Jackson is turned back into a string so jsonschemafriend can
		// compile it, and the schema's own title and description then replace the values read from
		// the file.
		jsonSchema = schemaStore.loadSchemaJson(Json.stringify(getSchema()));
		
		title = jsonSchema.getTitle();
		description = jsonSchema.getDescription();
		columns = new HashMap<>();
		columnOrdered = new ArrayList<>();
		
		//Setup Columns Mapping
		for (Map.Entry<String, Schema> entry : jsonSchema.getProperties().entrySet()) {
			String key = entry.getKey();
			Schema value = entry.getValue();
			try {
				// Only the first explicit type is used, and a property with no declared type is
				// treated as a string.
				Optional<String> firstDataType = value.getExplicitTypes().stream().findFirst();
				FlowDataType dataType = jsonSchemaDataTypeConverter(
					firstDataType.orElse("string"),
					value.getFormat()
				);
				
				// Length falls back to 256; with enums it is the longest enum text, never below 3,
				// so enums Y and N give 3 while A and ACTIVE give 6.
				int maxLength = 256;
				if (value.getMaxLength() != null) {
					maxLength = value.getMaxLength().intValue();
				} else if (value.getEnums() != null && !value.getEnums().isEmpty()) {
					int enumMax = 3;
					
					for (Object anEnum : value.getEnums()) {
						if (anEnum.toString() != null) {
							enumMax = Math.max(anEnum.toString().length(), enumMax);
						}
					}
					
					maxLength = enumMax;
				}
				
				DataFrameColumnSettings col = new DataFrameColumnSettings(
					NSystem.genUuidFromString(nodeId + key),
					(value.getTitle() != null && !value.getTitle().isEmpty() ? value.getTitle() : key),
					(value.getDescription() != null ? value.getDescription() : ""),
					dataType,
					maxLength
				);
				
				col.setColumnSource(ColumnSourceType.COLUMN);
				col.setCreatedBy(nodeId);
				col.setModifiedBy(nodeId);
				col.setRevision(revision);
				
				columns.put(key, col);
				columnOrdered.add(col);
			} catch (Throwable e) {
				logger.error("Failed while reading property {}, Value: {}", key, value, e);
				throw new RuntimeException(e);
			}
		}
		
		//Primary Keys Mapping
		primaryKeys = new ArrayList<>();
		int index = 0;
		// Keys are numbered in the order the identifier paths are listed; getUuid is called on the
		// lookup result, so each path must strip to an existing column key.
		for (String identifierPath : getProperties().getIdentifierPaths()) {
			String columKey = removeJsonPath(identifierPath);
			
			DataFramePrimaryKey primaryKey = new DataFramePrimaryKey();
			primaryKey.setIndex(index++);
			primaryKey.setUuid(columns.get(columKey).getUuid());
			primaryKeys.add(primaryKey);
		}
		
		
		//Variation Column set
		variationColumn = removeJsonPath(getProperties().getVariationPath());

		//Delete Indicator
		if (getProperties().getDeleteIndicator() != null) {
			deleteColumn = removeJsonPath(getProperties().getDeleteIndicator().getPath());
			deleteValue = getProperties().getDeleteIndicator().getValue();
		}

	}
	
	/**
	 * Validates the data file against the schema compiled in loadJsonSchema.
	 */
	public void validateData(File dataFile) throws ValidationException, IOException {
		Validator validator = new Validator();
		validator.validate(jsonSchema, dataFile);
	}
	
	@NotNull
	private String removeJsonPath(@NotNull String property) {
		if (property.startsWith(JsonPathStart)) {
			// replace removes every occurrence of the marker, not only the leading one.
			property = property.replace(JsonPathStart, "");
		}
		if (property.endsWith(JsonPathEnd)) {
			property = property.replace(JsonPathEnd, "");
		}
		return property;
	}
	
	@Contract(pure = true)
	private FlowDataType jsonSchemaDataTypeConverter(@NotNull String jsonDataType, String format) {
		switch (jsonDataType) {
			case "number":
				return FlowDataType.Double;
			case "integer":
				return FlowDataType.Integer;
			case "object":
			case "array":
				return FlowDataType.JsonNode;
			case "boolean":
				return FlowDataType.Boolean;
			
			case "string":
			default:
				// Only a string-like type consults format: date gives LocalDate, date-time gives
				// Instant, anything else stays String; unrecognised type names also land here.
				if (format != null && !format.isEmpty()) {
					if (format.equals("date")) {
						return FlowDataType.LocalDate;
					} else if (format.equals("date-time")) {
						return FlowDataType.Instant;
					}
				}
				return FlowDataType.String;
		}
	}
}
