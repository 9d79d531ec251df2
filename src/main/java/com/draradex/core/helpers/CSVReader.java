package com.draradex.core.helpers;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a comma separated file (UTF-8, "quoted" values allowed) into rows of columns.
 */
public final class CSVReader {

    private CSVReader() {
    }

    /**
     * @param file      the CSV file
     * @param skipLines how many lines to leave out at the start (e.g. 1 for a header line)
     * @return the rows, each a list of its column values; an empty value is returned as ""
     */
    public static List<List<String>> readCSVBuffer(File file, int skipLines) {
        CsvParserSettings settings = new CsvParserSettings();
        // Header extraction is off, so a header line comes back as a row unless skipLines leaves
        // it out.
        settings.setHeaderExtractionEnabled(false);
        settings.setNumberOfRowsToSkip(skipLines);
        settings.setNullValue("");
        settings.setEmptyValue("");
        settings.setIgnoreLeadingWhitespaces(false);
        settings.setIgnoreTrailingWhitespaces(false);
        // -1 lifts the per-column length limit, so long values are neither cut nor rejected.
        settings.setMaxCharsPerColumn(-1);
        settings.setLineSeparatorDetectionEnabled(true);

        List<String[]> rows = new CsvParser(settings).parseAll(file, StandardCharsets.UTF_8);
        List<List<String>> result = new ArrayList<>(rows.size());
        for (String[] row : rows) {
            // Copied into an ArrayList, so callers may add or remove columns.
            result.add(new ArrayList<>(Arrays.asList(row)));
        }
        return result;
    }
}
