package com.draradex.workflow.engine.common.tablesaw;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draradex.workflow.engine.helpers.JsonHelper;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

import tech.tablesaw.api.Table;
import tech.tablesaw.io.RuntimeIOException;
import tech.tablesaw.io.json.JsonWriteOptions;

/**
 * Writes a Tablesaw table as JSON, like Tablesaw's own JsonWriter but with the project's mapper,
 * so cell values such as java.time types are written the way the rest of the program writes them.
 * asObjects: an array of {column: value} objects; otherwise an array of row arrays, led by a row
 * of column names when header is set. Missing values are written as null, except in string
 * columns, where Tablesaw gives a missing value back as "", so it is written as "". The destination
 * writer is flushed, not closed.
 */
public class TablesawJsonWriter {

  public void write(@NotNull Table table, @NotNull JsonWriteOptions options) {
    final ObjectMapper mapper = JsonHelper.mapper();
    final Writer writer = options.destination().createWriter();
    try (JsonGenerator gen = mapper.getFactory().createGenerator(writer)) {
      // The caller owns the writer: closing the generator at the end of the try must not close it.
      gen.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
      gen.writeStartArray();
      if (options.asObjects()) {
        for (int r = 0; r < table.rowCount(); r++) {
          gen.writeStartObject();
          for (int c = 0; c < table.columnCount(); c++) {
            gen.writeFieldName(table.column(c).name());
            // Each cell goes through the shared mapper, so its serializers decide how the value is
            // written.
            mapper.writeValue(gen, table.get(r, c));
          }
          gen.writeEndObject();
        }
      } else {
        // The header row exists only in array mode; in object mode the column names are the field
        // keys.
        if (options.header()) {
          gen.writeStartArray();
          for (String name : table.columnNames()) {
            gen.writeString(name);
          }
          gen.writeEndArray();
        }
        for (int r = 0; r < table.rowCount(); r++) {
          gen.writeStartArray();
          for (int c = 0; c < table.columnCount(); c++) {
            mapper.writeValue(gen, table.get(r, c));
          }
          gen.writeEndArray();
        }
      }
      gen.writeEndArray();
      // Flushed by hand because the target is left open when the generator closes.
      gen.flush();
    } catch (IOException e) {
      // Wrapped in Tablesaw's unchecked exception, so write declares no checked exception.
      throw new RuntimeIOException(e);
    }
  }

}
