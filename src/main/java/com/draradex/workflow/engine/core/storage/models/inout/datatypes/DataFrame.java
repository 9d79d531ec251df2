/*
 * Describes a table as column settings, primary keys and delete and variation markers, and tracks
 * where its rows are stored. Rows live either in an in-memory Tablesaw table when the iteration is
 * zero or less, or in per-iteration parts written through the storage's DataFrame persistence,
 * with one entry per part number in the parts map. Reads go through that persistence layer's
 * pagination: tableToJson and init build a JSON page, getTableByFilter returns one filtered page,
 * and asStream splits the rows into chunks read in parallel. Column settings can be built from a
 * JDBC ResultSet or a Tablesaw table, and each column gets a system name made unique by
 * generateSingleColumnSystemNames.
 */
package com.draradex.workflow.engine.core.storage.models.inout.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.NSystem;
import com.draradex.noms.inmemdb.FieldDataType;
import com.draradex.workflow.engine.common.defines.ColumnSourceType;
import com.draradex.workflow.engine.common.tablesaw.TablesawJsonWriter;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameFilterOrderBy;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFramePrimaryKey;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameTablePart;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameFilter;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameStreamTable;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameTableIterable;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameTableWriter;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.models.ColumnObjectData;
import com.draradex.workflow.graphql.models.execution.DataFrameFilterInput;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;

import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.io.json.JsonWriteOptions;

/**
 * Data frame
 * <p>
 * This is basically the the table it self that combine all the information
 * about the table either the data or the table structure and it's
 * columns structure as well.
 */
@SuppressWarnings({"UnusedReturnValue", "unused", "WeakerAccess"})
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataFrame extends Any {

	private static final Logger log = LoggerFactory.getLogger(DataFrame.class);

	@NotNull
	public static DataFrame create(String uuid, NodeDataSchemaId schemaId) {
		return new DataFrame(uuid, schemaId);
	}

	// Private so that instances are made through create; the id and schema id are held by Any.
	private DataFrame(String uuid, NodeDataSchemaId schemaId) {
		super(uuid, schemaId);
	}

	// Has no getter or setter; it is read only by getId, where it takes precedence over the id
	// held by Any.
	@Deprecated
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private String uuid;

	// Returns the uuid field when it is non-null and otherwise falls back to the id held by Any.
	@Override
	public String getId() {
		if (uuid != null) return uuid;
		return super.getId();
	}
	/** Dataframe Human readable name */
	private String name = "";

	/** Dataframe description. */
	private String description;

	/** List of columns definitions of the Data frame */
	private List<DataFrameColumnSettings> columns = new ArrayList<>();

	/** List of defined primary keys of the dataframe */
	private List<DataFramePrimaryKey> primaryKeys = new ArrayList<>();

	/** Variation column if exist, to track variations rows */
	private String variationColumn = null;

	/** Name of the column that indicated the rows were deleted */
	private String deleteColumn = null;

	/** Value that mark the deleted row in deleteColumn */
	private boolean deleteValue = true;

	/** The current revision of the DataFrame */
	private long schemaRevision;

	// No setter; only updateTablePart on the in-memory path and deleteTableFiles change it, and
	// getTableRowCount uses it only while it is positive.
	@Setter(AccessLevel.NONE)
	private int tableRowCount = 0;

	/** If the dataFrame wanted to encode */
	private String encoding = null;

	// Keyed by part number and filled by updateTablePart for iterations above zero; hidden from
	// JSON as a field, but its values are written under "parts" by parts().
	@JsonIgnore
	private ConcurrentHashMap<Integer, DataFrameTablePart> parts = new ConcurrentHashMap<>();

	// Copied into the filter by init before the page is read, so the stored orders decide how the
	// result page is sorted.
	@JsonIgnore
	private List<DataFrameFilterOrderBy> orders = new ArrayList<>();

	// When set, asStream serves every chunk from this table instead of reading storage.
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private transient Table table;
	// Set by init after the page is read; copyTable only logs it.
	private transient DataFrameFilterInput filter;

	private transient JsonNode resultData = null;

	// Yields one header per column in column order: the description if it is non-empty, otherwise
	// the original name, otherwise an empty string.
	@JsonIgnore
	public ArrayList<String> getHeaderList() {
		ArrayList<String> headerList = new ArrayList<>();
		for (DataFrameColumnSettings colSettings: getColumns()) {
			if (colSettings.getDescription().isEmpty()) {
				if (colSettings.getOriginalName().isEmpty()) {
					headerList.add("");
				} else {
					headerList.add(colSettings.getOriginalName());
				}
			} else {
				headerList.add(colSettings.getDescription());
			}
		}
		return headerList;
	}

	// Scans the columns in order and returns the position of the first uuid match, or -1 when none
	// matches.
	public int getColumnIndexByUUID(String uuid) {
		for (int ind = 0; ind < getColumns().size(); ind++) {
			if (getColumns().get(ind).getUuid().equals(uuid)) {
				return ind;
			}
		}
		return -1;
	}

	// Searches the list passed in, not this frame's columns, and returns the first column whose
	// uuid matches.
	public Optional<DataFrameColumnSettings> getColumnByUUID(@NotNull List<DataFrameColumnSettings> columns, String uuid) {
		return columns.stream().filter(column -> column.getUuid().equals(uuid)).findFirst();
	}

	/**
	 * Runner function to output the iteration table data to JsonNode
	 * @param storageRef	Storage
	 * @param iteration		Iteration
	 * @return JsonNode the current table json
	 */
	@JsonIgnore
	public JsonNode tableToJson(@NotNull ExecutionStorage storageRef, long iteration, DataFrameFilterInput filter) {

		try (StringWriter writer = new StringWriter()) {
			// A null page yields an empty JSON array rather than an error; any failure, including
			// the writer's, is rethrown wrapped in a RuntimeException.
			Table prevTable = storageRef.getDataFramePersist().readTablePagination(iteration, this, filter);
			if (prevTable!= null) {
				TablesawJsonWriter tablesawWriter = new TablesawJsonWriter();
				// The options ask for rows as arrays, not objects, with a header, and the text is
				// then parsed back into a JsonNode.
				tablesawWriter.write(prevTable,
					JsonWriteOptions.builder(writer)
						.asObjects(false)
						.header(true).build());
				return JsonHelper.parse(writer.toString());
			} else {
				return Json.newArray();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@JsonIgnore
	public void init(@NotNull ExecutionStorage storageRef, long iteration, @NotNull DataFrameFilterInput filter) throws ExecutionException, IOException {
		// Must run before tableToJson so that the read page follows this frame's orders; note that
		// the caller's filter object is changed.
		filter.setOrders(getOrders());
		JsonNode tableResults = tableToJson(storageRef, iteration, filter);
		setResultData(tableResults);
		setFilter(filter);
	}

	public String getStorageAllFile(@NotNull ExecutionStorage storageRef, long iteration) {
		// Path of the single whole-table Parquet file for this id in the given iteration; the
		// overload below resolves one part's file.
		return storageRef.getDataFramePersist().getParquetAllFile(iteration, getId());
	}

	public String getStorageAllFile(@NotNull ExecutionStorage storageRef, long iteration, int part) {
		return storageRef.getDataFramePersist().getParquetFileByPart(iteration, getId(), part);
	}

	@JsonIgnore
	public void copyColumns(List<DataFrameColumnSettings> colsList) {
		for (DataFrameColumnSettings dataFrameColumnSettings : colsList) {
			getColumns().add(dataFrameColumnSettings.createNewCopy());
		}
	}

	/**
	 *
	 * Construct data frame from ResultSet
	 * @param resultSet		SQL ResultSet
	 * @throws SQLException	SQLException
	 */
	@SuppressWarnings("JavadocBlankLines")
	@JsonIgnore
	public void initFromResultSet(@NotNull ResultSet resultSet, String srcId, int revision, boolean useIndexInColUuid) throws SQLException {

		// Collects the system names made so far in this call, so each one is unique within this
		// result set only; columns already present are not considered.
		List<String> colsSystemNamesList = new ArrayList<>();
		ResultSetMetaData metaData = resultSet.getMetaData();

		int colCount = metaData.getColumnCount();

		// JDBC metadata indexes start at 1 and run to the column count inclusive.
		for (int indx = 1; indx <= colCount; indx++) {
			String tableName  = metaData.getTableName(indx);
			String fieldTable = "";
			String originalName = "";
			// A table name that is empty or the literal string "null" counts as none; otherwise
			// the original name becomes "table.column".
			if (!java.util.Objects.equals(tableName, "null") && !StringUtils.isEmpty(tableName)) {
				fieldTable = tableName;
				originalName = fieldTable + ".";
			}

			String uuid = "";
			// Prepending the index keeps uuids distinct when two columns share the same source,
			// table and column name, for example "id" at index 2 and "id" at index 5 in a join
			// whose driver reports no table name.
			if (useIndexInColUuid) {
				uuid = "c" + FileHelper.md5String(indx + srcId + fieldTable + metaData.getColumnName(indx));
			} else {
				uuid = "c" + FileHelper.md5String(srcId + fieldTable + metaData.getColumnName(indx));
			}

			// Arguments in order are uuid, original name, column label, the flow type mapped from
			// the JDBC type code, and the display size.
			DataFrameColumnSettings newCol = new DataFrameColumnSettings(
				uuid,
				originalName + metaData.getColumnName(indx),
				metaData.getColumnLabel(indx),
				FlowDataType.fieldDataType(
					FieldDataType.fromInt(metaData.getColumnType(indx)),
					null
				),
				metaData.getColumnDisplaySize(indx)
			);

			// The system name is derived from the column name, not the label, and is then recorded
			// so that later columns avoid it.
			String newColumn = generateSingleColumnSystemNames(colsSystemNamesList, metaData.getColumnName(indx));
			newCol.setSystemName(newColumn);
			colsSystemNamesList.add(newCol.getSystemName());
			newCol.setCreatedBy(srcId);
			newCol.setModifiedBy(srcId);
			newCol.setRevision(revision);
			newCol.setColumnSource(ColumnSourceType.QUERY_FIELD);
			getColumns().add(newCol);
		}
	}

	@JsonIgnore
	public void initFromTable(@NotNull ProcessorContext context,
							  DataFrame inputDataFrame,
							  @NotNull Table newTable,
							  String srcId,
							  String srcName,
							  int revision
	) throws Exception {

		List<DataFrameColumnSettings> newColumns = new ArrayList<>();
		for (Column<?> column : newTable.columns()) {
			String columnUuid = column.name();
			String columnTitle = column.title();
			// A Tablesaw column's name is treated as the column uuid, and the matching settings
			// are looked up in the input frame when one is given.
			Optional<DataFrameColumnSettings> currentColumn = inputDataFrame != null ?
				getColumnByUUID(inputDataFrame.getColumns(), columnUuid) : Optional.empty();

			// When a match exists, the input frame's own settings object is reused, so the setters
			// below also change that object inside inputDataFrame.
			DataFrameColumnSettings newCol = currentColumn.orElseGet(
				() ->
					new DataFrameColumnSettings(
						columnUuid,
						columnTitle,
						columnTitle,
						FlowDataType.tablesawType(column.type()),
						column.size()
					)
			);

			newCol.setCreatedBy(srcId);
			newCol.setModifiedBy(srcId);
			newCol.setRevision(revision);

			newColumns.add(newCol);

		}
		// Replaces the column list wholesale, so columns that the new table does not contain are
		// dropped.
		setColumns(newColumns);
		// Writes the table as part 1, and try-with-resources closes the writer even if the write
		// throws.
		try (DataFrameTableWriter tableWriter = newWriter(context)) {
			tableWriter.writeTable(newTable, 1);
		}

	}

	/**
	 * Read the full table from cache storage.
	 * It is preferable not to use this method.
	 * @param context ProcessorContext
	 * @return Read all data frame from cache file.
	 */
	@Deprecated
	public Table getTable(@NotNull ProcessorContext context) {
		// Reads every row of the current iteration in one call, without pagination.
		return context.storage().getDataFramePersist().readAllTable(context.iteration(), this);
	}

	public Flowable<DataFrameStreamTable> asStream(@NotNull ProcessorContext context, int parallel, int maxTableRows, Function<DataFrameStreamTable, DataFrameStreamTable> onTable) {

		final long iteration = context.iteration();
		final int totalRows = getTableRowCount();
		int actualDividedSize;

		if (table != null) {
			parallel = 1;
			actualDividedSize = totalRows;
		} else {
			// Example: 250000 rows, parallel 4 and batch size 50000 give ceil(62500) = 62500,
			// capped to chunks of 50000 on 4 rails.
			int dividePerParallel = (int) Math.ceil((float)totalRows / parallel);
			actualDividedSize = Math.min(dividePerParallel, maxTableRows);
			// The 100000 fallback survives only when the row count is not below maxTableRows, for
			// example when maxTableRows is 0 and there are no rows.
			if (actualDividedSize == 0)
				actualDividedSize = 100000;
			// Small tables use one rail and one chunk of all their rows, for example 30000 rows
			// with a batch size of 50000.
			if (totalRows < maxTableRows) {
				parallel = 1;
				actualDividedSize = totalRows;
			}
		}

		context.logger().debug(
			"Getting DataFrame {} as Stream parallel: {}, Parallel size: {}",
			getId(), parallel, actualDividedSize);
		// Each item of the iterable is passed to readTablePagination as the page filter; the rails
		// are merged by sequential, so chunks may arrive out of iteration order.
		return Flowable.fromIterable(new DataFrameTableIterable(this, actualDividedSize))
				.parallel(parallel)
				.runOn(Schedulers.computation())
				.map(filter -> {
					// Checked once per chunk, so a stop request aborts the stream with an error
					// before the next page is read.
					if (context.isStopping())
						throw new RuntimeException("Aborting");
					Table table = this.table != null ? this.table:
						context.storage().getDataFramePersist().readTablePagination(iteration, this, filter);
					// A missing page fails the whole stream rather than being skipped.
					if (table == null) {
						throw new RuntimeException("Failed to find the dataframe table " + filter);
					}
					return DataFrameStreamTable.builder()
						.table(table)
						.filter(filter)
						.build();
				})
				.map(onTable)
				.sequential()
				.doOnError(error -> {
					// The error is logged, then rethrown wrapped so that subscribers still receive
					// a failure.
					context.logger().error("Failed while reading DataFrame {} stream.", getId(), error);
					throw new RuntimeException(error);
				})
				.doOnComplete(() -> {
					context.logger().debug("Completed DataFrame {} stream.", getId());
				});
	}

	public Flowable<DataFrameStreamTable> asStream(@NotNull ProcessorContext context, Function<DataFrameStreamTable, DataFrameStreamTable> onTable) {

		// Parallelism and batch size come from the execution configs, resolved against the
		// workflow's own configs.
		int parallel = context.getConfigs().getExecution().getParallelSafe(context.getManager().getWorkFlowConfigs());
		int maxTableRows = context.getConfigs().getExecution().getDataFrameBatchSizeSafe(context.getManager().getWorkFlowConfigs());

		return asStream(context, parallel, maxTableRows, onTable)
			.doOnError(error -> {
				context.logger().error("Failed while reading DataFrame {} stream.", getId(), error);
				throw new RuntimeException(error);
			});
	}

	/**
	 * Read data frame table with the specific filter
	 * @param context 		ProcessorContext
	 * @param filter		DataFrameFilterInput
	 * @return				Read data frame
	 */
	public Table getTableByFilter(@NotNull ProcessorContext context, DataFrameFilterInput filter) {
		return getTableByFilter(context.storage(), context.iteration(), filter);
	}

	/**
	 * Read data frame table with the specific filter
	 * @param storage 		ExecutionStorage
	 * @param iteration		long
	 * @param filter		DataFrameFilterInput
	 * @return				Read data frame
	 */
	public Table getTableByFilter(@NotNull ExecutionStorage storage, long iteration, DataFrameFilterInput filter) {
		// Pagination is applied by the persistence layer; this frame's orders are not copied into
		// the filter here, unlike in init.
		return storage.getDataFramePersist().readTablePagination(iteration, this, filter);
	}

	/**
	 * Delete table data
	 * @param context 		ProcessorContext
	 */
	public void deleteTableFiles(@NotNull ProcessorContext context) {
		long iteration = context.iteration();
		// Clearing the in-memory table, the count and the parts means that getTableRowCount
		// returns 0 afterwards.
		table = null;
		tableRowCount = 0;
		context.storage().getDataFramePersist().deleteTable(iteration, getId());
		this.parts.clear();
		context.logger().debug("Table {} Iteration {} deleted.", getId(), iteration);
	}

	/**
	 * Create new Table writer to write to the stream
	 * @param context 		ProcessorContext
	 */
	public DataFrameTableWriter newWriter(@NotNull ProcessorContext context) {
		// A writer bound to this frame and the context; initFromTable writes through one and
		// closes it.
		return new DataFrameTableWriter(context, this);
	}

	public void copyTable(@NotNull ProcessorContext context, long toIteration, @NotNull Table table, int part) {
		// Writes to toIteration instead of the context's iteration; a toIteration of zero or less
		// replaces the in-memory table.
		updateTablePart(context.storage(), toIteration, table, part);
		if (context.logger().isDebugEnabled()) {
			context.logger().debug(
				"Table {} filter: {}, copied to iteration {}",
				getId(), filter, toIteration);
		}
	}
	/**
	 * Insert full table to the same iteration.
	 * @param context 		ProcessorContext
	 * @param table 		Table
	 * @param part          int the part number of the table
	 */
	public void updateTablePart(@NotNull ProcessorContext context, @NotNull Table table, int part) {
		// Uses the context's current iteration; the logged row count comes from getTableRowCount
		// and so reflects any earlier parts.
		updateTablePart(context.storage(), context.iteration(), table, part);
		if (context.logger().isDebugEnabled()) {
			context.logger().debug(
				"DataFrame {} Updated the table {}, Columns {}, Rows {}, Part: {}",
				getId(), table.name(), table.columnCount(), getTableRowCount(), part);
		}
	}

	private void updateTablePart(ExecutionStorage storage, long iteration, @NotNull Table table, int part) {
		// Rejected before anything is written, so a zero-column table changes neither storage nor
		// memory.
		if (table.columnCount() == 0) {
			throw new RuntimeException("Table has no columns!");
		}

		// Above zero, the part is persisted and recorded, replacing any entry with the same
		// number; otherwise the table is held in memory and the part number is ignored.
		if (iteration > 0) {
			DataFrameTablePart dataFrameTablePart =
				storage.getDataFramePersist().writeTable(iteration, getId(), table, part);
			parts.put(part, dataFrameTablePart);
		} else {
			this.table = table;
			// A zero-row table leaves the count at 0, so getTableRowCount falls back to summing
			// the parts.
			this.tableRowCount = table.rowCount();
		}
	}

	public int getTableRowCount() {
		// Example: with the count at 0 and parts of 500 and 300 rows, the result is 800.
		if (tableRowCount > 0) return tableRowCount;
		int total = 0;
		for (DataFrameTablePart partItem : parts.values()) {
			total += partItem.getRows();
		}
		return total;
	}

	/**
	 * Generate Systems names from columns names, should generate unique names
	 * Slug case and remove all illegal characters
	 * @param colName String
	 * @return String System name
	 */
	@JsonIgnore
	public static String generateSystemName(String colName) {
		// Example: "Order Date (UTC)" becomes "order_date_(utc)" and then "order_date_utc"; only
		// lowercase ASCII letters, digits and underscores survive.
		String systemName = colName.toLowerCase().replaceAll(" ", "_");
		systemName = systemName.replaceAll("[^a-z0-9_]", "");

		// if is empty or less than 2 letters
		if (systemName.isEmpty() || systemName.length() < 2) {
			// Names shorter than 2 characters get a random identifier, so the result is not
			// repeatable for such input.
			systemName = "c" + NSystem.getRandomIdentifier(6).toLowerCase();
		} else {
			if (systemName.length() > 15) {
				// Example: "customer full name here" is cut to "customer_full_n".
				systemName = systemName.substring(0, 15);
			}
		}

		// If start from number add c.
		if (Character.isDigit(systemName.charAt(0))) {
			// Runs after truncation, so a name can reach 16 characters, for example "3d model"
			// becomes "c3d_model".
			systemName = "c" + systemName;
		}

		return systemName;
	}
	@JsonIgnore
	public static List<ColumnObjectData> generateColumnSystemNames(List<String> systemNames, List<ColumnObjectData> newCols) {

		// The caller's systemNames list is extended with each new name, so later columns in
		// newCols avoid names given to earlier ones.
		List<ColumnObjectData> outList = new ArrayList<>();
		for (ColumnObjectData newCol : newCols) {
			String newSystemName = generateSingleColumnSystemNames(systemNames, newCol.getName());
			outList.add(new ColumnObjectData(newCol.getUuid(), newSystemName));
			systemNames.add(newSystemName);
		}

		return outList;

	}

	@JsonIgnore
	public static void updateColumnsSystemNames(List<DataFrameColumnSettings> columns) {
		// Starts from an empty list, so names are unique only among these columns and are derived
		// from the original name, for example "orders.id" becomes "ordersid".
		List<String> systemNames = new ArrayList<>();
		for (DataFrameColumnSettings column : columns) {
			String newSysName = generateSingleColumnSystemNames(systemNames, column.getOriginalName());
			column.setSystemName(newSysName);
			systemNames.add(newSysName);
		}
	}
	@JsonIgnore
	public static String generateSingleColumnSystemNames(List<String> systemNames, String newColName) {
		// The base is computed once, so a random base is reused for every suffix tried.
		String baseSystemName = generateSystemName(newColName);
		String newSystemName = baseSystemName;
		boolean uniqueSysName = false;
		String count = "";
		// Append an increasing counter until the name is not taken yet
		while (!uniqueSysName) {
			newSystemName = baseSystemName + count;
			if (systemNames.contains(newSystemName)) {
				// Example: with "name" and "name1" taken, the loop tries "name", then "name1",
				// then returns "name2"; the suffix can take the name past 15 characters.
				count = count.isEmpty() ? "1" : String.valueOf(Integer.parseInt(count) + 1);
			} else {
				uniqueSysName = true;
			}
		}
		return newSystemName;
	}

	@SuppressWarnings("unused")
	@JsonProperty(value = "parts")
	public Collection<DataFrameTablePart> parts() {
		// Exposes the part entries in JSON under "parts", while the map field itself is ignored.
		return parts != null ? parts.values(): new ArrayList<>();
	}

	@SuppressWarnings("unused")
	@JsonProperty(value = "totalSize")
	public String totalSize() {
		// Sums the sizes of the persisted parts only; an in-memory table adds nothing, and the
		// total is formatted by FileHelper.readableFileSize.
		long total = 0;
		if (parts != null) {
			for (DataFrameTablePart value : parts.values()) {
				total += value.getSize();
			}
		}
		return FileHelper.readableFileSize(total);
	}
}
