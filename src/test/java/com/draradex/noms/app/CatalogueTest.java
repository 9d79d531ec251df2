/*
 * Checks the catalogue GraphQL queries. Each case sends one field selection through TestApp.data
 * and requires the JSON answer, as text, to contain the expected fragment. Because it matches
 * substrings, extra entries or fields in the answer do not fail a case.
 */
package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The catalogue queries the builder reads once: each answers its built-in or shipped entries. */
class CatalogueTest {

    /**
     * The pipe delimiter lets the expected JSON contain commas. Each row gives a selection and an
     * entry it must include; the last row joins two fragments with " & ".
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "nodeCategories { name display }                   | {\"name\":\"DATASOURCE\",\"display\":\"Data Sources\"}",
        "configGroups { id }                               | {\"id\":\"CLEANUP\"}",
        "workFlowTypes { name }                            | {\"name\":\"CONNECTOR\"}",
        "workFlowSystemProperties { id domain }            | {\"id\":\"ITERATION_INDEX\",\"domain\":\"ITERATION\"}",
        "workflowDefaultConfigs { logLevel { value } }     | {\"logLevel\":{\"value\":\"INFO\"}}",
        "nodeDefaultConfigs { executionTimeout }           | {\"executionTimeout\":\"PT5M\"}",
        "queryFunctions { part paramNum }                  | {\"part\":\"toDate\",\"paramNum\":2}",
        "excelFunctions { part paramNum }                  | {\"part\":\"UPPER\",\"paramNum\":1}",
        "dataTypes { name }                                | {\"name\":\"LocalDate\"}",
        "formulaObjects { formulaCol }                     | \"type\":\"FormulaColumn\" & \"ftype\":\"COLUMN\"",
    })
    void answersItsEntries(String field, String expected) {
        // Wraps the selection in braces and sends no variables.
        JsonNode data = TestApp.data("{ " + field + " }", Map.of());
        // Parts joined by " & " may come in any order (Jackson writes getter-only properties in the JVM's method order).
        for (String part : expected.split(" & ")) {
            // The full answer is the failure message, so a missing fragment shows what came back.
            assertTrue(data.toString().contains(part), data.toString());
        }
    }
}
