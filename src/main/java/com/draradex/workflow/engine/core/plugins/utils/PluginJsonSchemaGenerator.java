/*
 * Outside production, writes JSON Schema files for editor models. generateJsonSchemas first writes
 * one schema for WorkFlowConfig under the UI models folder. It then writes a schema.json for each
 * registered node type, built from that node's config class. generateJsonSchema builds each schema
 * with the Jackson schema generator using the shared JsonHelper mapper and pretty-prints it to the
 * target file. Only node types already registered with PluginsSystemService at call time get a
 * schema.
 */
package com.draradex.workflow.engine.core.plugins.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kjetland.jackson.jsonSchema.JsonSchemaGenerator;
import com.draradex.core.helpers.AppConfig;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.engine.helpers.WorkFlowConfig;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginJsonSchemaGenerator {
    private final static Logger log = LoggerFactory.getLogger(PluginJsonSchemaGenerator.class);

    public void generateJsonSchemas() {
        // In production this method writes nothing.
        if (!AppConfig.isProd) {
            try {
                // Relative to the working directory, so the target here is WorkFlowConfig.json in
                // that models folder.
                File jsonSchemaFile = new File("modules/suiteui/ui/jsonModels/models/" + WorkFlowConfig.class.getSimpleName() + ".json");
                generateJsonSchema(WorkFlowConfig.class, "WorkFlow Configs", jsonSchemaFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            PluginsSystemService.registeredNodes()
                    .forEach((key, nodeType) -> {
                        try {
                            File jsonSchemaFile = nodeType.getFullFilePath("schema.json");
                            generateJsonSchema(nodeType.getConfigClassType(), nodeType.getTitle(), jsonSchemaFile);
                        } catch (Exception e) {
                            // A failure for one node is logged and skipped, and the remaining
                            // nodes are still processed.
                            log.error("Failed while generating node schema {}", nodeType);
                        }
                    });
        }
    }

    private void generateJsonSchema(Class<?> type, String title, File jsonSchemaFile) throws IOException {
        ObjectMapper mapper = JsonHelper.mapper();
        JsonSchemaGenerator jsonSchemaGenerator = new JsonSchemaGenerator(mapper);
        // The schema id is the simple class name and the title is the given display title.
        JsonNode jsonSchema = jsonSchemaGenerator.generateJsonSchema(type, type.getSimpleName(), title);

        try {
            // Write errors are turned into unchecked exceptions, so callers see them as
            // RuntimeException.
            mapper.writerWithDefaultPrettyPrinter().writeValue(jsonSchemaFile, jsonSchema);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        log.debug("Exporting json Schema {} to file path: {} finished.", type.getSimpleName(), jsonSchemaFile);
    }
}
