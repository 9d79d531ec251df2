/*
 * Moves Tablesaw tables to and from Parquet files through DuckDB. write declares a DuckDB table
 * whose column types come from columnTypeToDuckDBType and fills it row by row through a
 * DuckDBAppender with writeCellToDuckDB. It then copies the table out with COPY ... (FORMAT
 * 'parquet'). read runs read_parquet over a file, lets TablesawHelper build an empty Table from
 * the DataFrame description, and fills it from the result set. Each call opens its own connection
 * from DuckDbUtil and closes it before returning, and SQL or driver-loading errors surface as
 * RuntimeException.
 */
package com.draradex.workflow.engine.core.storage.utils.experiments;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.common.tablesaw.TablesawHelper;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.utils.DuckDbUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.SortedMap;
import java.util.TreeMap;

import org.duckdb.DuckDBAppender;
import org.duckdb.DuckDBConnection;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.Row;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;

public class DuckDbReadPrquet {
    private static final Logger log = LoggerFactory.getLogger(DuckDbReadPrquet.class);
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public void write(@NotNull Table table, File parquetFile) {
        try (Connection connection = DuckDbUtil.createConnection(false)) {
            long startTime = TextHelper.startTime();
            // The same unquoted name is used in CREATE TABLE, the appender and COPY, so all three
            // address one table.
            String tableName = "tbl_" + table.name();
            int i = 0;
            // Keyed by a running column index, so values() returns the definitions in table column
            // order, the same order in which writeCellToDuckDB later appends cells.
            SortedMap<Integer, String> columnsStrings = new TreeMap<>();
            for (Column<?> column : table.columns()) {
                String duckDbType = columnTypeToDuckDBType(column.type());


                // Names are double-quoted with inner quotes doubled, e.g. a DOUBLE column named
                // my"col becomes "my""col" DOUBLE.
                columnsStrings.put(i++, "\"" + column.name().replace("\"", "\"\"") + "\" " + duckDbType);
            }
            // For columns a (DOUBLE) and b (STRING) in a table named t this gives SET threads TO
            // 4; then CREATE TABLE tbl_t ("a" DOUBLE,"b" VARCHAR), sent in one executeUpdate call.
            String createTable = "SET threads TO 4;\nCREATE TABLE " + tableName + " (" + String.join(",", columnsStrings.values()) + ")";
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate(createTable);
            }
            log.debug("Created table: {}, Took: {}", tableName, TextHelper.endTime(startTime));

            startTime = TextHelper.startTime();
            // The cast needs a DuckDB JDBC connection; the appender writes into schema main, and
            // closing it at the end of this block flushes the appended rows before COPY reads the
            // table.
            try (DuckDBAppender appender = ((DuckDBConnection) connection).createAppender("main", tableName)) {
                for (int rowIndex = 0; rowIndex < table.rowCount(); rowIndex++) {
                    Row row = table.row(rowIndex);
                    // Between beginRow and endRow the inner loop appends one value per column, in
                    // the same column order the table was created with.
                    appender.beginRow();
                    for (Column<?> column : table.columns()) {
                        writeCellToDuckDB(column, row, appender);
                    }

                    appender.endRow();
                }
            }
            log.debug("Finished filling table {}, Total Columns: {}, Rows: {}, Took: {}", tableName, columnsStrings.size(), table.rowCount(), TextHelper.endTime(startTime));

            startTime = TextHelper.startTime();
            try (Statement statement = connection.createStatement()) {
                // Single quotes in the path are doubled for the SQL string literal, e.g.
                // /tmp/it's.parquet becomes '/tmp/it''s.parquet'.
                statement.execute("COPY " + tableName + " TO '" + parquetFile.getAbsolutePath().replace("'", "''") + "' (FORMAT 'parquet')");
            }

            log.debug("Finished writing table {}, To file: {}, Took: {}", tableName, parquetFile, TextHelper.endTime(startTime));
        } catch (SQLException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Reads every row of the Parquet file; the Table's columns are built from dataFrame by
     * createTableColumns, not taken from the file's schema, and insertResultSetToTable then copies
     * the result set into that Table.
     */
    public Table read(File parquetFile, DataFrame dataFrame) {
        Table table = null;
        try (Connection connection = DuckDbUtil.createConnection(false);
             Statement stmt = connection.createStatement();
        ) {
            // Uses the path as given, absolute or relative, with single quotes doubled to keep the
            // SQL literal intact.
            String query = "SELECT * FROM read_parquet('" + parquetFile.toString().replace("'", "''") + "')";

            try (ResultSet duckDBRS = stmt.executeQuery(query)) {
                TablesawHelper tablesawHelper = new TablesawHelper(log);
                table = tablesawHelper.createTableColumns(dataFrame);

                tablesawHelper.insertResultSetToTable(log, table, duckDBRS, 0, 0, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } catch (SQLException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        return table;
    }

    /**
     * Same cell writer as in ArrowDataFrame: one append per call, NULL for missing cells, typed
     * appends for numbers and booleans, text for everything else.
     */
    private void writeCellToDuckDB(@NotNull Column<?> column, @NotNull Row row, DuckDBAppender appender) throws SQLException {
        ColumnType columnType = column.type();
        String columnId = column.name();

        // Missing cells are handled before any typed getter runs and become SQL NULL.
        if (row.isMissing(columnId)) {
            appender.append(null);
        } else if (columnType.equals(ColumnType.DOUBLE)) {
            appender.append(row.getDouble(columnId));
        } else if (columnType.equals(ColumnType.FLOAT)) {
            appender.append(row.getFloat(columnId));
        } else if (columnType.equals(ColumnType.LONG)) {
            appender.append(row.getLong(columnId));
        } else if (columnType.equals(ColumnType.INTEGER)) {
            appender.append(row.getInt(columnId));
        } else if (columnType.equals(ColumnType.SHORT)) {
            appender.append(row.getShort(columnId));
        } else if (columnType.equals(ColumnType.BOOLEAN)) {
            appender.append(row.getBoolean(columnId));
        } else {
            // currently unsupport ColumnType's: bytes, binary and array
            try {
                if (columnType.equals(ColumnType.LOCAL_DATE))              //  NOTICE: DATE Type don't show time.
                    appender.append(row.getDate(columnId).toString());
                else if (columnType.equals(ColumnType.LOCAL_TIME))
                    appender.append(row.getTime(columnId).toString());
                else if (columnType.equals(ColumnType.LOCAL_DATE_TIME)) {
                    LocalDateTime dateTime = row.getDateTime(columnId);
                    // The whole-second pattern from formatter drops fractional seconds before the
                    // text reaches the TIMESTAMP column.
                    appender.append(dateTime.format(formatter));
                } else if (columnType.equals(ColumnType.INSTANT))
                    appender.append((row.getInstant(columnId).toString()));

                else
                    appender.append(row.getString(columnId));
            } catch (Exception e) { // get NULL value would raise error
                e.printStackTrace();
                // Keeps one value for this column after a failed read, so endRow still sees a full
                // row.
                appender.append(null);
            }
        }
    }

    /**
     * Numbers, booleans and the four temporal types map to matching DuckDB types, and anything
     * else becomes VARCHAR, matching the text branch of writeCellToDuckDB.
     */
    private @NotNull String columnTypeToDuckDBType(@NotNull ColumnType columnType) {
        if (columnType.equals(ColumnType.DOUBLE)) {
            return "DOUBLE";
        }
        if (columnType.equals(ColumnType.FLOAT)) {
            return "REAL";
        }
        if (columnType.equals(ColumnType.LONG)) {
            return "BIGINT";
        }
        if (columnType.equals(ColumnType.INTEGER)) {
            return "INTEGER";
        }
        if (columnType.equals(ColumnType.SHORT)) {
            return "SMALLINT";
        }
        if (columnType.equals(ColumnType.BOOLEAN)) {
            return "BOOLEAN";
        }

        if (columnType.equals(ColumnType.LOCAL_DATE)) {
            return "DATE";
        }
        if (columnType.equals(ColumnType.LOCAL_TIME)) {
            return "TIME";
        }
        if (columnType.equals(ColumnType.LOCAL_DATE_TIME)) {
            return "TIMESTAMP";
        }
        if (columnType.equals(ColumnType.INSTANT)) {
            return "TIMESTAMPTZ";
        }


        // not using ColumnType's (string, text) is easier when saving by duckdb
        return "VARCHAR";
    }
}
