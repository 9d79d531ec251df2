/*
 * Turns Tablesaw data into DuckDB terms: columnTypeToDuckDBType picks the SQL type name used to
 * declare a column for a Tablesaw ColumnType. writeCellToDuckDB appends one cell of a Tablesaw Row
 * to a DuckDBAppender, using the append overload that matches that ColumnType. A caller filling a
 * whole row calls it once per column, in the order the target table's columns were declared. The
 * shared formatter holds the one timestamp pattern used for LOCAL_DATE_TIME cells.
 */
package com.draradex.workflow.engine.core.storage.utils.experiments;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.duckdb.DuckDBAppender;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.Row;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;

public class ArrowDataFrame {
    private static final Logger log = LoggerFactory.getLogger(ArrowDataFrame.class);
    /**
     * Whole-second pattern: a LOCAL_DATE_TIME whose time part is 14:07:09.500 is written with time
     * 14:07:09, so fractional seconds are dropped.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public void write(String sampleParquet, Path path) throws Exception {
        TextHelper.startTime();
    }

    public Table read(File parquetFile, DataFrame dataFrame) {
        return null;
    }

    /**
     * Appends exactly one value, SQL NULL or typed, for this column of the row; numeric and
     * boolean types use the appender's typed overloads, while temporal and all other types are
     * appended as text.
     */
    private void writeCellToDuckDB(@NotNull Column<?> column, @NotNull Row row, DuckDBAppender appender) throws SQLException {
        ColumnType columnType = column.type();
        String columnId = column.name();

        // Checked first so that no typed getter below runs on a missing cell; a missing cell of
        // any type becomes SQL NULL.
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
                // Temporal values go in as strings: LocalDate and LocalTime use their ISO toString
                // forms, LOCAL_DATE_TIME uses formatter, and Instant uses its ISO-8601 UTC form
                // ending in Z.
                if (columnType.equals(ColumnType.LOCAL_DATE))              //  NOTICE: DATE Type don't show time.
                    appender.append(row.getDate(columnId).toString());
                else if (columnType.equals(ColumnType.LOCAL_TIME))
                    appender.append(row.getTime(columnId).toString());
                else if (columnType.equals(ColumnType.LOCAL_DATE_TIME)) {
                    LocalDateTime dateTime = row.getDateTime(columnId);
                    appender.append(dateTime.format(formatter));
                } else if (columnType.equals(ColumnType.INSTANT))
                    appender.append((row.getInstant(columnId).toString()));

                else
                    appender.append(row.getString(columnId));
            } catch (Exception e) { // get NULL value would raise error
                // Appending NULL after a failure still gives the row one value for this column, so
                // later values stay aligned with their columns.
                e.printStackTrace();
                appender.append(null);
            }
        }
    }

    /**
     * Maps a Tablesaw ColumnType to a DuckDB type name, e.g. FLOAT becomes REAL, LONG becomes
     * BIGINT and INSTANT becomes TIMESTAMPTZ; any type not listed, such as STRING or TEXT, falls
     * through to VARCHAR, which pairs with the getString branch of writeCellToDuckDB.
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
