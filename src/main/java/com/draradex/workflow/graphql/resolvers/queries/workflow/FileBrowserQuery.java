/*
 * Lists one server directory for a file browser over GraphQL. browseServerDir normalises the
 * requested path and has getSubDirs build the child entries, with directories sorted before files
 * and files optionally dropped or filtered by extension. When FileSystemSecurity returns any
 * whitelist paths, only children accepted by isPathSafe4Browse are kept. The result is a
 * FilesDirectory for the current location that holds the kept children.
 */
package com.draradex.workflow.graphql.resolvers.queries.workflow;

import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.OSValidator;
import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.noms.app.system.FileSystemSecurity;
import com.draradex.workflow.engine.common.filesystem.FilesDirectory;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FileBrowserQuery extends AbstractGraphQLResolver {

    private static final Logger log = LoggerFactory.getLogger(FileBrowserQuery.class);

    /**
     * Constructor
     */
    @Inject
    public FileBrowserQuery() {
    }

    /**
     * B2D File Browser
     */
    public FilesDirectory browseServerDir(
            String path,
            boolean foldersOnly,
            String filterExt,
            DataFetchingEnvironment environment) {

        try {
            // An empty whitelist turns filtering off, so every listed entry is returned.
            boolean hasFilter = true;
            String[] whitelistPaths = FileSystemSecurity.getPaths();
            if (whitelistPaths.length == 0) {
                hasFilter = false;
            }

            String currentLocation = path;
            // On non-Windows an empty path becomes the root separator, for example "/". On Windows
            // it stays empty, which getSubDirs treats as a request for the drive roots.
            if (currentLocation.isEmpty()) {
                if (!OSValidator.isWindows()) {
                    currentLocation = File.separator;
                }
            } else {
                currentLocation = FileHelper.fixPathSlashes(currentLocation);
            }

            List<FilesDirectory> serverDirs
                    = getSubDirs(currentLocation, filterExt, foldersOnly);

            List<FilesDirectory> safePaths = new ArrayList<>();
            if (hasFilter) {
                for (FilesDirectory _path : serverDirs) {
                    // The third argument is true whenever files may appear in the listing, that
                    // is, when foldersOnly is false.
                    if (FileSystemSecurity.isPathSafe4Browse(whitelistPaths,
                            _path.getPath(), !foldersOnly)) {
                        safePaths.add(_path);
                    }
                }
            } else {
                safePaths = serverDirs;
            }

            // The flags false and true match the shape getSubDirs gives directory entries: not a
            // file, and collapsed.
            return new FilesDirectory(currentLocation, false, true, safePaths);
        } catch (Exception e) {
            throw new GraphQLException(e);
        }

    }

    /**
     * Helper function to browseServerDir
     */
    @NotNull
    private List<FilesDirectory> getSubDirs(
            String fullPath,
            String filterExt,
            boolean foldersOnly) {

        List<FilesDirectory> listDirs = new ArrayList<>();
        try {
            // Each drive root is added as a directory-shaped entry with no children.
            if (fullPath.isEmpty()) {
                File[] roots = File.listRoots();
                for (File drive : roots) {
                    FilesDirectory newDir = new FilesDirectory(drive.getAbsolutePath(),
                            false, true, new ArrayList<>());
                    listDirs.add(newDir);
                }
            }

            File dir = new File(fullPath);
            // listFiles returns null when the path is not a directory or cannot be read.
            File[] directoryListing = dir.listFiles();
            assert directoryListing != null;
            // Directories first, then files, each group in path order
            Arrays.sort(directoryListing, (o1, o2) -> {
                if (o1.isDirectory()) {
                    if (o2.isDirectory()) {
                        // File.compareTo orders entries by abstract pathname, so within each group
                        // the order is by name as the platform compares paths.
                        return o1.compareTo(o2);
                    }
                    return -1;
                } else {
                    if (o2.isDirectory()) {
                        return 1;
                    }
                    return o1.compareTo(o2);
                }
            });
            for (File child : directoryListing) {
                boolean addFile = true;
                boolean isFile = false;
                boolean collapse = true;
                // Only files are filtered. Directories are always kept, with isFile false and
                // collapse true.
                if (child.isFile()) {
                    isFile = true;
                    collapse = false;
                    if (foldersOnly) {
                        addFile = false;
                    } else if (!filterExt.isEmpty()
                            && !filterExt.contains(FileHelper.extension(child.getName()))) {
                        // The filter is a substring test on filterExt. If FileHelper.extension
                        // gives "xls", a filterExt of "csv,xlsx" still accepts the file, because
                        // contains matches inside "xlsx".
                        addFile = false;
                    }
                }
                if (addFile) {
                    FilesDirectory newDir = new FilesDirectory(child.getAbsolutePath(),
                            isFile, collapse, new ArrayList<>());
                    listDirs.add(newDir);
                }
            }

        } catch (Exception ignored) {

        }

        // Any exception during listing ends the loop without an error. Entries gathered up to that
        // point are returned, so a failed listing yields a partial or empty list.
        return listDirs;
    }

}
