/*
 * Rebuilds a caller-owned multimap of code-editor completion items from editor_functions.csv in
 * the workflow config directory. Each CSV row becomes one CompletionItem, keyed by the source data
 * type in its first column, so several items can share a key. Any failure is logged instead of
 * thrown, so the caller may get an empty or partly filled map.
 */
package com.draradex.workflow.engine.core.plugins.utils;

import com.google.common.collect.Multimap;
import com.draradex.core.helpers.CSVReader;
import com.draradex.core.helpers.FileHelper;
import com.draradex.workflow.graphql.models.codeeditor.CompletionItem;
import com.draradex.workflow.graphql.models.codeeditor.CompletionItemKind;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCompleteFunctionsUtil {
    private final static Logger log = LoggerFactory.getLogger(AutoCompleteFunctionsUtil.class);

    public static void importFunctions(Multimap<String, CompletionItem> functionsMap) {

        log.trace("ImportFunctions: 'conf/workflow/editor_functions.csv' ...");
        try {
            // The map is cleared before reading so repeated imports replace entries rather than
            // accumulate them. A failure after this point leaves the map empty or holding only the
            // rows read so far.
            functionsMap.clear();

            File inputFile = new File(FileHelper.getWorkFlowConfigDir(), "editor_functions.csv");

            var data = CSVReader.readCSVBuffer(inputFile, 0);

            if (!data.isEmpty()) {
                for (int i = 0; i < data.size(); i++) {
                    var lineData = data.get(i);

                    // The row number in the message is the zero-based index i. The exception ends
                    // the whole import, and earlier rows stay in the map.
                    if (lineData.size() < 4) {
                        throw new Exception("Row #" + i + ": Should be 4 columns!");
                    }

                    String fromDataType = lineData.get(0).trim();
                    // parseBoolean gives true only for "true" in any letter case. Any other text,
                    // including blank, is false.
                    boolean isStatic = Boolean.parseBoolean(lineData.get(1).trim());
                    String insertText = lineData.get(3).trim();
                    // A blank label column falls back to the insert text. For example, label ""
                    // and insert text "toUpper()" gives the label "toUpper()".
                    String label = lineData.get(2).trim().isEmpty() ? insertText : lineData.get(2).trim();
                    String description = lineData.get(4).trim();
                    String toDataType = lineData.get(5).trim();

                    CompletionItemKind kind = CompletionItemKind.Function;
                    // A static entry without "(" is shown as a constant. For example, isStatic
                    // true with "MAX" becomes Enum, while "now()" stays Function.
                    if (isStatic && !insertText.contains("(")) {
                        kind = CompletionItemKind.Enum;
                    }

                    CompletionItem method = CompletionItem.builder()
                            .label(label)
                            .description(description)
                            .documentation(description)
                            .detail(toDataType)
                            .kind(kind)
                            .insertText(insertText)
                            .isStatic(isStatic)
                            .build();

                    // put adds to the key's collection instead of replacing what is already under
                    // that key.
                    functionsMap.put(fromDataType, method);
                }
                // The total counts entries across all keys, and the message is logged only when
                // the file had rows.
                log.debug("Finished ImportFunctions '{}' (Total: {}).", inputFile.getAbsolutePath(), functionsMap.size());
            }

        } catch (Exception e) {
            log.error("ImportFunctions - " + e.getMessage(), e);
        }

    }

}
