package com.draradex.noms.app.system;

import com.draradex.workflow.engine.common.filesystem.FilesDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which browser entries a whitelist lets through, for paths in the form the file browser gives them. */
class FileSystemSecurityTest {

    static String folder(Path path) {
        return new FilesDirectory(path.toString(), false, true, List.of()).getPath();
    }

    @Test
    void showsInsideTheRootsAndTheFoldersLeadingToThem(@TempDir Path dir) throws Exception {
        Path root = Files.createDirectories(dir.resolve("shared/in"));
        Path file = Files.writeString(root.resolve("a.csv"), "a");
        Path outside = Files.createDirectories(dir.resolve("private"));
        String[] whitelist = {root.toString()};

        assertTrue(FileSystemSecurity.isPathSafe4Browse(whitelist, folder(dir.resolve("shared")), false));
        assertTrue(FileSystemSecurity.isPathSafe4Browse(whitelist, folder(root), false));
        assertTrue(FileSystemSecurity.isPathSafe4Browse(whitelist, file.toString(), true));
        assertFalse(FileSystemSecurity.isPathSafe4Browse(whitelist, file.toString(), false));
        assertFalse(FileSystemSecurity.isPathSafe4Browse(whitelist, folder(outside), false));
    }
}
