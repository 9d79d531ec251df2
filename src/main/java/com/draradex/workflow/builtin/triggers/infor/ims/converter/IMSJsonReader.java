/*
 * Tablesaw reader that parses a file of one JSON object per line into a Table whose columns are
 * named by schema uuids and typed from the schema. The first successfully parsed line fixes the
 * column names. Each line's values are kept as strings in field order, with nested objects stored
 * as JSON text. createTable checks the field count and that each name is in the schema, then
 * appends rows through TablesawHelper. Lines that fail to parse are logged and skipped; other
 * failures are logged and rethrown unchecked.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.draradex.workflow.builtin.triggers.infor.ims.exceptions.MismatchColumnException;
import com.draradex.workflow.engine.common.tablesaw.TablesawHelper;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.Row;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.io.DataReader;
import tech.tablesaw.io.Source;

public class IMSJsonReader implements DataReader<IMSJsonReadOptions> {


  /**
   * Shared across reads and used here only for readTree on single lines.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  @Override
  public Table read(@NotNull IMSJsonReadOptions options) {

    TablesawHelper helper = new TablesawHelper(options.getLogger());

    try(
            BufferedReader in = new BufferedReader(new FileReader(options.source().file()));
    ){
      String inputLine;
      List<String> columnNames = new ArrayList<>();
      List<List<String>> dataRows = new ArrayList<>();

      // each non-empty line is one JSON object
      while ((inputLine = in.readLine()) != null) {
        if (!inputLine.isEmpty()) {
          try {
            JsonNode jsonObj = mapper.readTree(inputLine);
            // Names come from the first parsed line only; values in later lines are placed by
            // their position, not matched by name.
            if(columnNames.isEmpty()) {
              Iterator<String> fieldNames = jsonObj.fieldNames();
              while(fieldNames.hasNext()){
                columnNames.add(fieldNames.next());
              }
            }
            List<String> row = new ArrayList<>();
            // Iterating an object node yields its field values in field order. Nested objects
            // become their JSON text, for example {"a":1}, and every other node goes through
            // asText.
            for (JsonNode jsonCell : jsonObj){
              if (jsonCell.getNodeType().equals(JsonNodeType.OBJECT)){
                row.add(jsonCell+"");
              } else {
                row.add(jsonCell.asText());
              }
            }
            dataRows.add(row);
          } catch (Exception e) {
            // The bad line is dropped, so the table can have fewer rows than the file has
            // non-empty lines.
            options.getLogger().error("Failed while reading row line '{}' to json", inputLine, e);
          }
        }
      }
      return createTable(helper, columnNames, dataRows, options);
    } catch (Exception e) {
      options.getLogger().error("Failed while reading ims file {}", options.source().file(), e);
      // Wrapped unchecked because this read method declares no checked exceptions.
      throw new RuntimeException(e);
    }

  }

  @Override
  public Table read(Source source) {
    // The Source-based entry point returns null; only the options-based read parses data.
    return null;
  }

  @NotNull
  private Table createTable(TablesawHelper helper,
                            List<String> columnNames,
                            @NotNull List<List<String>> dataRows,
                            @NotNull IMSJsonReadOptions options
  ) throws MismatchColumnException {

    Table table = Table.create(options.tableName());
    // With no data rows, an empty table with no columns is returned and no schema check runs.
    if (dataRows.isEmpty())
      return table;

    // The counts must match exactly; for example, 5 data fields against 6 schema columns throws
    // "Mismatch columns count between data (5) and schema (6)".
    if (columnNames.size() != options.getColumns().size())
      throw new MismatchColumnException("Mismatch columns count between data ("
              +columnNames.size()+") and schema ("+options.getColumns().size()+")");

    ColumnType detectedType;
    for (String columnName : columnNames) {
       detectedType = ColumnType.STRING;
       DataFrameColumnSettings columnSettings = options.getColumns().getOrDefault(columnName, null);
        if (columnSettings != null) {
          // The Tablesaw column is named by the schema uuid rather than the JSON field name, and
          // its type comes from the schema's field datatype.
          columnName = columnSettings.getUuid();
          detectedType = columnSettings.getTableFieldDatatype().tablesawColumnType;
        } else {
          throw new MismatchColumnException("Can't find column "+columnName+" in schema.");
        }
        table.addColumns(detectedType.create(columnName));
    }

    // Adding the rows
    for (List<String> dataRow : dataRows) {
      Row newRow = table.appendRow();
      // Loops over table columns, so a later line with fewer fields than the first throws an index
      // error, and extra fields are ignored. The helper converts each string to the type of the
      // column it is appending to, addressed by the column's uuid name.
      for (int j = 0; j < table.columnCount(); j++) {
        Column<?> column = table.column(j);
        helper.appendColumnValueFromString(newRow, column.name(), dataRow.get(j));
      }
    }

    return table;
  }

}
