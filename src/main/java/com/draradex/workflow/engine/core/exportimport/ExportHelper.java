/*
 * Serializes objects to JSON strings or files and reads JSON files back into typed objects or
 * lists, all through one shared Jackson mapper configured once in the static block. File writes go
 * through exportObject, so the pretty flag chooses between the default pretty printer and the
 * EXPORT view. export hands the file write to the common fork-join pool and only logs failures.
 * Reads can take the whole file or just the node found at a JSON Pointer path.
 */
package com.draradex.workflow.engine.core.exportimport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.draradex.core.defines.Views;
import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.TextHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

public class ExportHelper {

  /**
   * Public and shared by every method here, so any setting changed on it affects all callers; the
   * static block configures it when the class loads.
   */
  public static final ObjectMapper mapper = new ObjectMapper();

  static {
    mapper.registerModule(new JavaTimeModule());

    // Dates, date keys and durations are written as ISO text rather than numbers, and read dates
    // keep the zone given in the JSON.
    mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    mapper.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
    mapper.disable(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS);
    mapper.disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS);

    // Objects with no serializable properties produce an empty JSON object instead of an error.
    mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    // Whole numbers read into untyped targets such as Object or Map values become Long instead of
    // Integer.
    mapper.enable(DeserializationFeature.USE_LONG_FOR_INTS);

    // Indentation applies outside production even on the non-pretty, view-based path.
    if (!AppConfig.isProd)
      mapper.enable(SerializationFeature.INDENT_OUTPUT);

    // Characters outside ASCII are written as backslash-u escapes.
    mapper.getFactory().configure(JsonWriteFeature.ESCAPE_NON_ASCII.mappedFeature(), true);

  }

  @JsonIgnore
  public static void export(Logger logger, String filePath, Object obj) throws IOException {
    // Returns before the file is written; an IOException from the write is logged inside the task
    // and never reaches the caller.
    CompletableFuture.runAsync(() -> {
      try {
        long startTime = TextHelper.startTime();
        exportObjectToFile(obj, filePath, false);
        logger.trace("Exported to file: {} (Took: {})", filePath, TextHelper.endTime(startTime));
      } catch (IOException e) {
        logger.error("Failed to export: {}", filePath, e);
      }
    });
  }

  public static String exportObject(Object obj, boolean pretty) throws IOException {
    // Pretty output applies no view, while the compact path writes only what the EXPORT view
    // allows.
    if (pretty)
      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
    return mapper.writerWithView(Views.EXPORT.class).writeValueAsString(obj);
  }

  public static void exportObjectToFile(Object obj, String fullFilePath, boolean pretty) throws IOException {
    // The file is overwritten, not appended, and is closed even when serialization fails.
    try (FileWriter file = new FileWriter(fullFilePath)) {
      file.write(exportObject(obj, pretty));
    }
  }

  public static <T> T importObject(String jsonFullPath, Class<T> valueType) throws IOException {
    return mapper.readValue(FileHelper.FileBufferReaderUTF8(jsonFullPath), valueType);
  }

  public static <T> List<T> importObjects(String jsonFullPath, Class<T> valueType) throws IOException {
    return mapper.readValue(FileHelper.FileBufferReaderUTF8(jsonFullPath),
            mapper.getTypeFactory().constructCollectionType(List.class, valueType));
  }

  public static <T> List<T> importObjects(String jsonFullPath, String path, Class<T> valueType) throws IOException {
    JsonNode jsonObject = mapper.readTree(new File(jsonFullPath));
    // A pointer such as /nodes selects that subtree, which is turned back into text and parsed
    // again into the requested list type.
    JsonNode jsonNode = jsonObject.at(path);

    return mapper.readValue(jsonNode.toString(),
            mapper.getTypeFactory().constructCollectionType(List.class, valueType));
  }

  public static <T> T readPropertyFromFile(File jsonFile, String path, Class<T> valueType) throws IOException {
    JsonNode jsonObject = mapper.readTree(jsonFile);
    JsonNode jsonNode = jsonObject.at(path);
    return mapper.readValue(jsonNode.toString(), valueType);
  }

}
