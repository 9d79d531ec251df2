package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The server file browser and the column system names. */
class FileToolsTest {

    static final String BROWSE = "query($path: String!, $foldersOnly: Boolean!, $ext: String) {"
        + " browseServerDir(path: $path, foldersOnly: $foldersOnly, filterExt: $ext) { children { name isFile } } }";

    static String browse(Path dir, boolean foldersOnly, String ext) {
        Map<String, Object> vars = ext == null ? Map.of("path", dir.toString(), "foldersOnly", foldersOnly)
            : Map.of("path", dir.toString(), "foldersOnly", foldersOnly, "ext", ext);
        JsonNode children = TestApp.data(BROWSE, vars).at("/browseServerDir/children");
        StringBuilder names = new StringBuilder();
        children.forEach(child -> names.append(child.get("name").asText()).append(child.get("isFile").asBoolean() ? " " : "/ "));
        return names.toString().trim();
    }

    @Test
    void browseListsFoldersFirstThenFilesOfTheAskedKind(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        Files.writeString(dir.resolve("b.txt"), "b");
        Files.writeString(dir.resolve("a.csv"), "a");
        assertEquals("sub/ a.csv b.txt", browse(dir, false, null));
        assertEquals("sub/ a.csv", browse(dir, false, "csv"));
        assertEquals("sub/", browse(dir, true, null));
    }

    @Test
    void browseShowsOnlyTheAllowedFolderAndTheFoldersLeadingToIt() {
        // TestApp allows the temporary folder only (fileBrowser.paths).
        Path allowed = Path.of(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
        assertEquals(allowed.getFileName() + "/", browse(allowed.getParent(), false, null));
    }

    @Test
    void newSystemNamesAreUniqueAmongTakenAndNewOnes() {
        JsonNode names = TestApp.data("query($taken: [String]!, $cols: [ColumnObjectDataInput]!) { generateNewSystemName(systemNames: $taken, newCols: $cols) { uuid name } }",
            Map.of("taken", List.of("amount"), "cols", List.of(Map.of("uuid", "1", "name", "Amount"), Map.of("uuid", "2", "name", "Amount"),
                Map.of("uuid", "3", "name", "Total Sum")))).get("generateNewSystemName");
        assertEquals("[{\"uuid\":\"1\",\"name\":\"amount1\"},{\"uuid\":\"2\",\"name\":\"amount2\"},{\"uuid\":\"3\",\"name\":\"total_sum\"}]", names.toString());
    }
}
