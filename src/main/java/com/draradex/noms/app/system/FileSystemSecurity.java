package com.draradex.noms.app.system;

import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.FileHelper;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Which parts of the server's file system the file browser may show. The roots come from the
 * setting AppConfig.fileBrowserPaths (a list of folders); no roots means no limit.
 */
public class FileSystemSecurity {

    private FileSystemSecurity() {
    }

    /**
     * The browsable roots; empty when browsing is not limited.
     */
    public static String[] getPaths() {
        return AppConfig.fileBrowserPaths.toArray(new String[0]);
    }

    /**
     * A path may be shown when it lies inside one of the roots, or when it is a folder on the way
     * down to one. Files are shown only when includeFiles is set.
     */
    public static boolean isPathSafe4Browse(String[] whitelist, String path, boolean includeFiles) {
        File file = new File(path);
        if (file.isFile() && !includeFiles) {
            return false;
        }
        // With no roots every path passes, once the file check above is done.
        if (whitelist.length == 0) {
            return true;
        }
        Path target = normalize(path);
        for (String root : whitelist) {
            Path rootPath = normalize(root);
            // Path.startsWith compares whole name elements, so /data does not match /database.
            if (target.startsWith(rootPath)) {
                return true;
            }
            // Ancestor folders of a root pass so the browser can walk down to it.
            if (!file.isFile() && rootPath.startsWith(target)) {
                return true;
            }
        }
        return false;
    }

    private static Path normalize(String path) {
        // Normalizing removes '.' and '..' before the comparison.
        return Paths.get(FileHelper.fixPathSlashes(path)).toAbsolutePath().normalize();
    }
}
