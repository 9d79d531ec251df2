/*
 * Builds Tablesaw tables and fills them with typed values taken from strings, loose objects or
 * JDBC result sets. Column types come either from a data frame's column settings or from JDBC
 * metadata, and each value is then converted by a branch chosen on the target column's type. Text
 * dates and date-times are parsed with the formatters held on the instance, chosen by string
 * length. The header helpers make names unique before they are used as column names, and
 * getColsWidth sizes printed columns. The instance keeps a logger and four formatters, all set
 * through the constructors.
 */
package com.draradex.workflow.engine.common.tablesaw;

import com.draradex.noms.inmemdb.FieldDataType;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Data;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.DateColumn;
import tech.tablesaw.api.DateTimeColumn;
import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.FloatColumn;
import tech.tablesaw.api.InstantColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.LongColumn;
import tech.tablesaw.api.Row;
import tech.tablesaw.api.ShortColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.api.TimeColumn;
import tech.tablesaw.columns.Column;

@Data
public class TablesawHelper {

  private static final Logger log = LoggerFactory.getLogger(TablesawHelper.class);

  /**
   * Instance logger used by createTableColumns; the static log field is separate from it.
   */
  private Logger logger;
  /**
   * Long formatters are used for values above a length threshold, short ones at or below it; see
   * appendColumnValueFromString.
   */
  private DateTimeFormatter LocalDateFormatter;
  private DateTimeFormatter LocalDateShortFormatter;
  private DateTimeFormatter localDateTimeFormatter;
  private DateTimeFormatter localDateTimeShortFormatter;

  /**
   * Sets only the long date and date-time formatters; the two short formatters stay null with this
   * constructor.
   */
  public TablesawHelper(Logger logger) {
    this.setLocalDateFormatter(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    this.setLocalDateTimeFormatter(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    this.setLogger(logger);
  }

  public TablesawHelper(
    Logger logger,
    DateTimeFormatter LocalDateFormatter,
    DateTimeFormatter LocalDateShortFormatter,
    DateTimeFormatter localDateTimeFormatter,
    DateTimeFormatter localDateTimeShortFormatter
  ) {
    this.setLocalDateFormatter(LocalDateFormatter);
    this.setLocalDateShortFormatter(LocalDateShortFormatter);
    this.setLocalDateTimeFormatter(localDateTimeFormatter);
    this.setLocalDateTimeShortFormatter(localDateTimeShortFormatter);
    this.setLogger(logger);
  }

  /**
   * Column names are the settings' UUIDs, not display names, so later lookups such as
   * appendColumnValueFromString must pass the UUID.
   */
  public Table createTableColumns(DataFrame dataFrame) throws Exception {
    Table table = Table.create(dataFrame.getId());

    for (int colInd = 0; colInd < dataFrame.getColumns().size(); colInd++) {
      DataFrameColumnSettings col = dataFrame.getColumns().get(colInd);
      // The Tablesaw type is read from the column's field data type, so the settings and the
      // created column types always match.
      ColumnType type = col.getTableFieldDatatype().tablesawColumnType;
      Column<?> newColumn = type.create(col.getUuid());
      table.addColumns(newColumn);
    }

    this
      .getLogger()
      .debug("Table " + dataFrame.getId() + " is created.");

    return table;
  }

  /**
   * Builds an empty table whose columns mirror the query's metadata; rows are added separately by
   * insertResultSetToTable.
   */
  public Table createTableFromResultSet(
    @NotNull ResultSet resultSet,
    ResultSetMetaData metaData,
    String name
  ) throws SQLException {
    Table table = Table.create(name);
    int colCount = metaData.getColumnCount();
    // JDBC column indexes start at 1, hence the loop runs from 1 to colCount inclusive.
    for (int indx = 1; indx <= colCount; indx++) {
      // The JDBC type code is mapped to a FieldDataType and then to a FlowDataType, whose Tablesaw
      // type sets the column's type.
      ColumnType type = FlowDataType.fieldDataType(
          FieldDataType.fromInt(metaData.getColumnType(indx)),
          null
        ).tablesawColumnType;
      Column<?> newColumn = type.create(metaData.getColumnName(indx));
      table.addColumns(newColumn);
    }

    return table;
  }

  public ArrayList<String> fixHeadersNames(List<String> headers) {
    ArrayList<String> fixedHeaders = new ArrayList<>();
    // Each header is checked only against the headers already fixed before it, so the first
    // occurrence keeps its name.
    for (int ind = 0; ind < headers.size(); ind++) {
      String header = headers.get(ind);
      //if header is duplicate we prepend new long header with _ to avoid header name duplication
      fixedHeaders.add(fixHeader(fixedHeaders, header));
    }
    return fixedHeaders;
  }

  public String fixHeader(ArrayList<String> colsHeaders, String header) {
    StringBuilder headerBuilder = new StringBuilder(header);
    // Headers are scanned in list order and an underscore is prepended on each match. With ["a",
    // "_a"] and header "a", index 0 gives "_a", then index 1 matches that and gives "__a".
    for (int headInd = 0; headInd < colsHeaders.size(); headInd++) {
      if (headerBuilder.toString().equals(colsHeaders.get(headInd))) {
        headerBuilder.insert(0, "_");
      }
    }
    header = headerBuilder.toString();
    return header;
  }

  public String fixHeader(HashMap<Integer, String> colsHeaders, String header) {
    int count = 1;
    // The counter is appended to the already extended header, not to the original. With "x" and
    // "x1" taken, the first pass gives "x1" and the second gives "x12".
    while (colsHeaders.containsValue(header)) {
      header = header + count;
      count++;
    }
    return header;
  }

  public String fixEscapeChar(String inStr) {
    if (inStr != null) {
      // Doubles each single quote for use inside SQL string literals, so it's becomes it''s. A
      // null input is returned as null.
      inStr = inStr.replaceAll("'", "''");
    }
    return inStr;
  }

  public List<Integer> getColsWidth(Table inputTable, List<String> headers) {
    List<Integer> colsWidth = new ArrayList<>();
    for (int ind = 0; ind < inputTable.columnCount(); ind++) {
      colsWidth.add(inputTable.column(ind).columnWidth());
      // Each width is the larger of the column's own width and its header's length. headers must
      // have at least as many entries as the table has columns.
      if (colsWidth.get(ind) < headers.get(ind).length()) {
        colsWidth.set(ind, headers.get(ind).length());
      }
    }
    return colsWidth;
  }

  /**
   * An empty string becomes "0" so that numeric parsing stores zero instead of throwing.
   */
  @Contract(pure = true)
  private String fixEmptyStringNumber(@NotNull String value) {
    return value.isEmpty() ? "0" : value;
  }

  /**
   * Converts the text to the type of the named column in the row and stores it. Unparseable
   * numbers, dates or times throw from the parse call.
   */
  public void appendColumnValueFromString(
    Row row,
    String colUuid,
    String value
  ) {
    ColumnType colType = row.getColumnType(colUuid);
    if (colType.equals(ColumnType.DOUBLE)) {
      row.setDouble(colUuid, Double.parseDouble(fixEmptyStringNumber(value)));
    } else if (colType.equals(ColumnType.FLOAT)) {
      row.setFloat(colUuid, Float.parseFloat(fixEmptyStringNumber(value)));
    } else if (colType.equals(ColumnType.LONG)) {
      row.setLong(colUuid, Long.parseLong(fixEmptyStringNumber(value)));
    } else if (colType.equals(ColumnType.INTEGER)) {
      row.setInt(colUuid, Integer.parseInt(fixEmptyStringNumber(value)));
    } else if (colType.equals(ColumnType.SHORT)) {
      row.setShort(colUuid, Short.parseShort(fixEmptyStringNumber(value)));
    } else if (colType.equals(ColumnType.BOOLEAN)) {
      // parseBoolean gives true only for "true" in any letter case; anything else, including an
      // empty string, stores false.
      row.setBoolean(colUuid, Boolean.parseBoolean(value));
    } else if (colType.equals(ColumnType.LOCAL_DATE)) {
      // An empty date is stored as missing. Otherwise the value is trimmed, and values over 8
      // characters use the long date formatter while shorter ones use the short formatter.
      if (value.isEmpty()) {
        row.setDate(colUuid, null);
      } else {
        value = value.trim();
        if (value.length() > 8) {
          row.setDate(colUuid, LocalDate.parse(value, this.getLocalDateFormatter()));
        } else {
          row.setDate(colUuid, LocalDate.parse(value, this.getLocalDateShortFormatter()));
        }
      }
    } else if (colType.equals(ColumnType.LOCAL_TIME)) {
      row.setTime(colUuid, LocalTime.parse(value));
    } else if (colType.equals(ColumnType.LOCAL_DATE_TIME)) {
      // This branch does not trim; values over 14 characters use the long date-time formatter,
      // shorter ones the short formatter.
      if (value.length() > 14) {
        row.setDateTime(colUuid, LocalDateTime.parse(value, this.getLocalDateTimeFormatter()));
      } else {
        row.setDateTime(colUuid, LocalDateTime.parse(value, this.getLocalDateTimeShortFormatter()));
      }
    } else if (colType.equals(ColumnType.INSTANT)) {
      if (value == null || value.equals("")) {
        row.setInstant(colUuid, null);
      } else {
        // The text must be an ISO-8601 instant; moving it into the UTC zone and back yields the
        // same instant.
        row.setInstant(colUuid, Instant.from(Instant.parse(value).atZone(ZoneId.of("UTC"))));
      }
    } else {
      // Every column type not listed above is stored as plain text.
      row.setString(colUuid, value);
    }
  }

  /**
   * Appends one value to the end of the column at the given position. Numeric branches hand the
   * object to Tablesaw, and strings are parsed only for dates.
   */
  public void appendColumnValue(
    Table output,
    int index,
    Object value
  ) {
    Column<?> column = output.column(index);
    ColumnType colType = column.type();
    // A null value is appended as missing, whatever the column's type.
    if (value == null) {
      column.appendObj(null);
    } else {
      if (colType.equals(ColumnType.DOUBLE)) {
        ((DoubleColumn) column).appendObj(value);
      } else if (colType.equals(ColumnType.FLOAT)) {
        ((FloatColumn) column).appendObj(value);
      } else if (colType.equals(ColumnType.LONG)) {
        // Integer and other values are both converted through their string form, so a String such
        // as "42" is also accepted.
        if (value.getClass() == Integer.class) {
          int intVal = (int) value;
          ((LongColumn) column).appendObj(Long.valueOf(String.valueOf(intVal)));
        } else {
          ((LongColumn) column).appendObj(Long.valueOf(String.valueOf(value)));
        }
      } else if (colType.equals(ColumnType.INTEGER)) {
        ((IntColumn) column).appendObj(value);
      } else if (colType.equals(ColumnType.SHORT)) {
        if (value.getClass() == Integer.class) {
          int intVal = (int) value;
          ((ShortColumn) column).appendObj(Short.valueOf(String.valueOf(intVal)));
        } else {
          ((ShortColumn) column).appendObj(Short.valueOf(String.valueOf(value)));
        }
      } else if (colType.equals(ColumnType.LOCAL_DATE)) {
        // The value's text form is parsed with the long date formatter; an empty string becomes
        // missing.
        String strDate = value.toString();
        if (strDate.isEmpty()) {
          column.appendObj(null);
        } else {
          ((DateColumn) column).appendObj(LocalDate.parse(strDate, this.getLocalDateFormatter()));
        }
      } else if (colType.equals(ColumnType.LOCAL_TIME)) {
        ((TimeColumn) column).appendObj(value);
      } else if (colType.equals(ColumnType.LOCAL_DATE_TIME)) {
        // An empty string stands for no date-time and is stored as missing; any other value goes
        // to the column unconverted.
        if ("".equals(value)) {
          ((DateTimeColumn) column).appendObj(null);
        } else {
          ((DateTimeColumn) column).appendObj(value);
        }
      } else if (colType.equals(ColumnType.INSTANT)) {
        // A non-empty value must already be an Instant, or the cast throws ClassCastException.
        if ("".equals(value)) {
          ((InstantColumn) column).appendObj(null);
        } else {
          ((InstantColumn) column).append((Instant) value);
        }
      } else {
        ((Column<String>) column).appendObj(value);
      }
    }
  }

  /**
   * Reads rows from the result set and appends them to the matching table columns. It returns true
   * only when the result set had no rows at all, even if every row was skipped.
   */
  public boolean insertResultSetToTable(
    Logger logger,
    Table table,
    @NotNull ResultSet resultSet,
    int rowLimit,
    int offset,
    boolean readFldByOrder
  ) throws SQLException {
    ResultSetMetaData metaData = resultSet.getMetaData();
    Column<?> column;
    // A separate helper is built only to call fixEscapeChar when a string append fails.
    TablesawHelper helper = new TablesawHelper(logger);
    // lineNum counts every row read from the result set, including rows skipped by the offset, and
    // starts at 1.
    int lineNum = 1;
    boolean noData = true;
    while (resultSet.next()) {
      noData = false;
      // A row is inserted when offset is 0 or when its line number has reached offset. With offset
      // 3, rows 1 and 2 are skipped. A negative offset inserts no row.
      if (offset == 0 || (offset > 0 && offset <= lineNum)) {
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
          column = null;
          // By order, result column i goes to table column i - 1; by name, a result column that
          // has no table column of that name is skipped.
          if (readFldByOrder) {
            column = table.column(i - 1);
          } else {
            try {
              column = table.column(metaData.getColumnName(i));
            } catch (IllegalStateException e) {
              // Column not found OK then
              continue;
            }
          }

          try {
            ColumnType colType = column.type();
            // Primitive JDBC getters return 0 or false for SQL NULL, so null numbers and booleans
            // are stored as those values, not as missing.
            if (colType.equals(ColumnType.DOUBLE)) {
              ((DoubleColumn) column).append(resultSet.getDouble(i));
            } else if (colType.equals(ColumnType.FLOAT)) {
              ((FloatColumn) column).append(resultSet.getFloat(i));
            } else if (colType.equals(ColumnType.LONG)) {
              ((LongColumn) column).append(resultSet.getLong(i));
            } else if (colType.equals(ColumnType.INTEGER)) {
              ((IntColumn) column).append(resultSet.getInt(i));
            } else if (colType.equals(ColumnType.SHORT)) {
              ((ShortColumn) column).append(resultSet.getShort(i));
            } else if (colType.equals(ColumnType.BOOLEAN)) {
              ((BooleanColumn) column).append(resultSet.getBoolean(i));
            } else if (colType.equals(ColumnType.LOCAL_DATE)) {
              // Date, time and timestamp values are null-checked before conversion, so SQL NULL
              // becomes a missing value.
              Date sqlDate = resultSet.getDate(i);
              LocalDate localDate = null;
              if (sqlDate != null) {
                localDate = sqlDate.toLocalDate();
              }
              ((DateColumn) column).appendObj(localDate);
            } else if (colType.equals(ColumnType.LOCAL_TIME)) {
              Time sqlTime = resultSet.getTime(i);
              LocalTime localTime = null;
              if (sqlTime != null) {
                localTime = sqlTime.toLocalTime();
              }
              ((TimeColumn) column).appendObj(localTime);
            } else if (colType.equals(ColumnType.LOCAL_DATE_TIME)) {
              // getObject with a target class can throw AbstractMethodError on drivers that don't
              // implement it; the timestamp getter is then used.
              try {
                LocalDateTime localRes = resultSet.getObject(i, LocalDateTime.class);
                ((DateTimeColumn) column).appendObj(localRes);
              } catch (AbstractMethodError e) {
                Timestamp stampRes = resultSet.getTimestamp(i);
                LocalDateTime res = null;
                if (stampRes != null) {
                  res = stampRes.toLocalDateTime();
                }
                ((DateTimeColumn) column).appendObj(res);
              }
            } else if (colType.equals(ColumnType.INSTANT)) {
              Instant instantDate = null;
              // Time-zone-aware columns are read as OffsetDateTime, so the stored instant keeps
              // the database offset.
              if (metaData.getColumnTypeName(i).equalsIgnoreCase("timestamp with time zone")) {
                try {
                  OffsetDateTime dateTimeFromDatabase = resultSet.getObject(i, OffsetDateTime.class);
                  if (dateTimeFromDatabase != null) {
                    instantDate = dateTimeFromDatabase.toInstant();
                  }
                } catch (Exception e) {
                  // Any failure of the OffsetDateTime read falls back to the plain timestamp
                  // getter.
                  Timestamp stampRes = resultSet.getTimestamp(i);
                  if (stampRes != null) {
                    instantDate = stampRes.toInstant();
                  }
                }
              } else {
                Timestamp res = resultSet.getTimestamp(i);
                if (res != null) {
                  instantDate = res.toInstant();
                }
              }
              ((InstantColumn) column).append(instantDate);
            } else {
              try {
                ((Column<String>) column).appendObj(resultSet.getString(i));
              } catch (Exception e) {
                ((Column<String>) column).appendObj(helper.fixEscapeChar(resultSet.getString(i)));
              }
            }
          } catch (Exception e) {
            // Logs the column, its type and the line number, then rethrows, so one bad value
            // aborts the whole load.
            logger.error("Error in getting data from query result from column index {}, name {}, type {} in line {}, error message: {}", i, metaData.getColumnName(i), metaData.getColumnTypeName(i), lineNum, e.getMessage());
            throw e;
          }
        }
      }
      lineNum++;
      // The limit counts rows read, skipped rows included. With offset 3 and rowLimit 5, rows 3 to
      // 5 are inserted, and after row 5 lineNum is 6, so the loop stops.
      if (rowLimit > 0 && rowLimit < lineNum) {
        break;
      }
    }
    return noData;
  }
}
