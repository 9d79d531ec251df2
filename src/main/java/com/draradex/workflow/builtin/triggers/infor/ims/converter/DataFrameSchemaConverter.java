/*
 * Resolves the data-catalog schema for a named schema, then turns a file of JSON lines into a
 * DataFrame shaped by that schema. readDataCatalogSchema checks an in-memory cache first. On a
 * miss it loads the local "<name>.schema.json" under the data directory's schemas folder. A cached
 * schema is returned only when it validates the data file; otherwise a new copy is fetched over
 * ION into that same file, parsed and cached. createDataFrameFromData expects the resolved schema.
 * It copies the schema's metadata onto the frame, reads the file with IMSJsonReader and writes the
 * resulting table through the frame's writer.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.converter;

import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.builtin.triggers.infor.ims.client.OAuth20Client;
import com.draradex.workflow.builtin.triggers.infor.ims.model.schema.DataCatalogSchema;
import com.draradex.workflow.builtin.triggers.infor.ims.utils.IONConnection;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameColumnSettings;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameTableWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

import tech.tablesaw.api.Table;

public class DataFrameSchemaConverter {

  /**
   * Per-instance cache from schema name to parsed schema; an entry is replaced after a refetch and
   * is never removed.
   */
  private final ConcurrentHashMap<String, DataCatalogSchema> cachedSchemas = new ConcurrentHashMap<>();
  private final Logger logger;
  private final String nodeId;
  private final int revision;
  /**
   * Used only to open the ION connection when a schema must be fetched.
   */
  private final String certKeyFile;

  public DataFrameSchemaConverter(
          Logger logger,
          String nodeId,
          int revision,
          String certKeyFile) {
    this.logger = logger;
    this.nodeId = nodeId;
    this.certKeyFile = certKeyFile;
    this.revision = revision;
  }

  public DataCatalogSchema readDataCatalogSchema(
          String schemaName,
          String charset,
          File dataFile) throws Exception {

    // One path serves both the local read and the fetch target, so a fetched schema overwrites the
    // local copy.
    File dataCatalogSchemaFile = dataCatalogSchemaFilePath(schemaName);

    // The disk file is read only on a cache miss, so a cached entry takes precedence over the file
    // on disk.
    if (
            (!cachedSchemas.containsKey(schemaName)) &&
             dataCatalogSchemaFile.exists()
    ) {
      DataCatalogSchema dataCatalogSchema = DataCatalogSchema.readFile(logger, nodeId, revision, dataCatalogSchemaFile);
      cachedSchemas.put(schemaName, dataCatalogSchema);
    }

    if (cachedSchemas.containsKey(schemaName)) {
      DataCatalogSchema dataCatalogSchema = cachedSchemas.get(schemaName);
      try {
        long startTime = TextHelper.startTime();
        // Any exception from validation is logged and falls through to the refetch below instead
        // of failing the call.
        dataCatalogSchema.validateData(dataFile);
        logger.debug("Finished validating data, took {}", TextHelper.endTime(startTime));
        return dataCatalogSchema;
      } catch (Exception e) {
        logger.warn("The schema {} is not validated we re-fetch another one from the dataCatalog, error: {}", schemaName, e.getMessage());
      }
    }

    //if here, we need to fetch/refresh the schema.
    try {
      // Reached on a cache miss with no local file, or when the cached schema rejected the data;
      // the freshly fetched schema is returned without validating dataFile again.
      OAuth20Client auth20Client = IONConnection.getConnection(logger, certKeyFile);
      IONConnection.fetchDataCatalogSchemaFile(logger, auth20Client, dataCatalogSchemaFile, schemaName, charset);
      DataCatalogSchema dataCatalogSchema = DataCatalogSchema.readFile(logger, nodeId, revision, dataCatalogSchemaFile);
      cachedSchemas.put(schemaName, dataCatalogSchema);
      return dataCatalogSchema;
    } catch (Exception e) {
      logger.error("Failed while fetching schema " + schemaName + " from ION", e);
      // Only the message is kept in the rethrown exception; the full stack trace is logged on the
      // line above.
      throw new Exception("Failed while fetching schema " + schemaName + " from ION, error: " + e.getMessage());
    }
  }

  @NotNull
  public File dataCatalogSchemaFilePath(String schemaName) {
    // The folder is created on every call so a fetch can write into it; for example, schema
    // "Orders" maps to <dataDir>/schemas/Orders.schema.json.
    String schemasFolder = FileHelper.combine(FileHelper.getDataDir(), "schemas");
    FileHelper.createDir(schemasFolder);
    return new File(FileHelper.combine(
            schemasFolder,
            schemaName + ".schema.json"
    ));
  }


  public DataFrame createDataFrameFromData(@NotNull ProcessorContext context,
                                           @NotNull DataCatalogSchema dataCatalogSchema,
                                           @NotNull NodeDataWrap<DataFrame> newInstance,
                                           File dataFile) throws Exception {

      DataFrame dataFrame = newInstance.getData();
      dataFrame.setName(dataCatalogSchema.getTitle());
      dataFrame.setDescription(dataCatalogSchema.getDescription());
      // A new list is built so the system-name update and setColumns do not work on the schema's
      // own list object; the settings objects inside are shared.
      List<DataFrameColumnSettings> frameColumns =new ArrayList<>(dataCatalogSchema.getColumnOrdered());
      DataFrame.updateColumnsSystemNames(frameColumns);
      dataFrame.setColumns(frameColumns);
      dataFrame.setPrimaryKeys(dataCatalogSchema.getPrimaryKeys());
      dataFrame.setSchemaRevision(dataCatalogSchema.getLastUpdatedOn());
      dataFrame.setVariationColumn(dataCatalogSchema.getVariationColumn());
      dataFrame.setDeleteColumn(dataCatalogSchema.getDeleteColumn());
      dataFrame.setDeleteValue(dataCatalogSchema.isDeleteValue());

      // The table is named after the node data instance id, and the schema's column map tells the
      // reader each field's uuid and type.
      IMSJsonReadOptions options = IMSJsonReadOptions.builder(
              context.logger(),
              newInstance.getId(),
              dataFile,
              dataCatalogSchema.getColumns()
      ).build();
      Table table = new IMSJsonReader().read(options);

      // try-with-resources closes the writer once the whole table has been written.
      try (DataFrameTableWriter tableWriter = dataFrame.newWriter(context)) {
        tableWriter.writeTable(table, 1);
      }
      context.logger().info("Finished Processing file {}, Total rows: {}.", dataFile.getName(), table.rowCount());
      return dataFrame;
  }

}
