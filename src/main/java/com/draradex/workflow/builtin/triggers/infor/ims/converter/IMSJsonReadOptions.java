/*
 * Tablesaw read options carrying two extras for the IMS JSON reader: a logger and the schema
 * column map keyed by JSON field name. The Builder takes file, table name, logger and columns up
 * front, and build() yields IMSJsonReadOptions. Each inherited setter is overridden only to return
 * this subclass Builder, so a chain of calls keeps that type until build().
 */
package com.draradex.workflow.builtin.triggers.infor.ims.converter;

import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.io.ReadOptions;

public class IMSJsonReadOptions extends ReadOptions {

  private final Logger logger;
  /**
   * Keys are field names as they appear in the JSON lines; IMSJsonReader looks each one up to get
   * the column's uuid and Tablesaw type. The map is stored as given.
   */
  private final HashMap<String, DataFrameColumnSettings> columns;

  /**
   * super copies the inherited settings from the builder; only the two extra fields are set here.
   */
  protected IMSJsonReadOptions(Builder builder) {
    super(builder);
    this.logger = builder.logger;
    this.columns = builder.columns;
  }

  /**
   * Static shortcut that is the same as calling the Builder constructor directly.
   */
  @NotNull
  public static Builder builder(Logger logger, String tableName, File file, HashMap<String, DataFrameColumnSettings> columns) {
    return new Builder(logger, tableName, file, columns);
  }

  public Logger getLogger() {
    return logger;
  }

  public HashMap<String, DataFrameColumnSettings> getColumns() {
    return columns;
  }

  public static class Builder extends ReadOptions.Builder {

    private final Logger logger;
    private final HashMap<String, DataFrameColumnSettings> columns;

    public Builder(
            Logger logger,
            String tableName,
            File file,
            HashMap<String, DataFrameColumnSettings> columns) {
      // super(file) sets the read source. tableName is then assigned to the inherited field
      // directly, so a later tableName(...) call replaces it.
      super(file);
      this.logger = logger;
      this.tableName = tableName;
      this.columns = columns;
    }

    @Override
    public IMSJsonReadOptions build() {
      return new IMSJsonReadOptions(this);
    }

    /**
     * The overrides from here on delegate to the parent and return this as the subclass Builder.
     * Without them, a chained call would have the static type of the base builder, and the result
     * of build() would need a cast.
     */
    @Override
    public Builder header(boolean header) {
      super.header(header);
      return this;
    }

    @Override
    public Builder tableName(String tableName) {
      super.tableName(tableName);
      return this;
    }

    @Override
    public Builder sample(boolean sample) {
      super.sample(sample);
      return this;
    }

    /**
     * The deprecated String-pattern forms are still overridden so chaining through them keeps the
     * subclass type.
     */
    @Override
    @Deprecated
    public Builder dateFormat(String dateFormat) {
      super.dateFormat(dateFormat);
      return this;
    }

    @Override
    @Deprecated
    public Builder timeFormat(String timeFormat) {
      super.timeFormat(timeFormat);
      return this;
    }

    @Override
    @Deprecated
    public Builder dateTimeFormat(String dateTimeFormat) {
      super.dateTimeFormat(dateTimeFormat);
      return this;
    }

    @Override
    public Builder dateFormat(DateTimeFormatter dateFormat) {
      super.dateFormat(dateFormat);
      return this;
    }

    @Override
    public Builder timeFormat(DateTimeFormatter timeFormat) {
      super.timeFormat(timeFormat);
      return this;
    }

    @Override
    public Builder dateTimeFormat(DateTimeFormatter dateTimeFormat) {
      super.dateTimeFormat(dateTimeFormat);
      return this;
    }

    @Override
    public Builder locale(Locale locale) {
      super.locale(locale);
      return this;
    }

    @Override
    public Builder missingValueIndicator(String... missingValueIndicators) {
      super.missingValueIndicator(missingValueIndicators);
      return this;
    }

    @Override
    public Builder minimizeColumnSizes() {
      super.minimizeColumnSizes();
      return this;
    }

    @Override
    public Builder columnTypes(ColumnType[] columnTypes) {
      super.columnTypes(columnTypes);
      return this;
    }

    @Override
    public Builder columnTypes(Function<String, ColumnType> columnTypeFunction) {
      super.columnTypes(columnTypeFunction);
      return this;
    }

    @Override
    public Builder columnTypesPartial(Function<String, Optional<ColumnType>> columnTypeFunction) {
      super.columnTypesPartial(columnTypeFunction);
      return this;
    }

    @Override
    public Builder columnTypesPartial(Map<String, ColumnType> columnTypeByName) {
      super.columnTypesPartial(columnTypeByName);
      return this;
    }

  }

}
