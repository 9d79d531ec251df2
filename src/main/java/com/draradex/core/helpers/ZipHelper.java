package com.draradex.core.helpers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Zip archives of folders and their extraction.
 */
public final class ZipHelper {

    private ZipHelper() {
    }

    /**
     * Writes the given files and folders into one zip archive. A folder's content is stored under
     * {@code rootFolderInZip} with its paths relative to the folder; a file is stored as
     * {@code rootFolderInZip/<file name>}.
     *
     * @param items           paths of the folders and files to put into the archive
     * @param zipPath         path of the archive to write (replaced when it exists)
     * @param rootFolderInZip folder every entry is placed under, null or empty for none
     * @param filter          accepts the files to store, null to store every file
     * @param deleteItems     true to delete the items once they are archived
     * @param log             where progress is logged
     */
    public static void zipFolder(List<String> items, String zipPath, @Nullable String rootFolderInZip,
                                 @Nullable FileFilter filter, boolean deleteItems, Logger log) throws IOException {
        // Zip entry names use '/' on every system.
        String root = (rootFolderInZip == null || rootFolderInZip.isEmpty()) ? "" : rootFolderInZip + "/";
        Path zipFile = Paths.get(zipPath).toAbsolutePath();
        if (zipFile.getParent() != null) {
            Files.createDirectories(zipFile.getParent());
        }

        int count = 0;
        try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            if (!root.isEmpty()) {
                // An entry of its own for the root folder, so it exists even when the filter
                // rejects every file.
                zipOut.putNextEntry(new ZipEntry(root));
                zipOut.closeEntry();
            }
            for (String item : items) {
                Path itemPath = Paths.get(item).toAbsolutePath();
                if (Files.isDirectory(itemPath)) {
                    List<Path> paths;
                    try (Stream<Path> walker = Files.walk(itemPath)) {
                        // Sorted for a stable order, with each folder before its content.
                        paths = new ArrayList<>(walker.sorted().toList());
                    }
                    for (Path path : paths) {
                        // The folder itself is skipped, and so is the archive when it is written
                        // inside the zipped folder.
                        if (path.equals(itemPath) || path.equals(zipFile)) {
                            continue;
                        }
                        // Windows separators become '/', as zip entry names require.
                        String name = root + itemPath.relativize(path).toString().replace(File.separatorChar, '/');
                        // Folders get entries even when the filter rejects all their files, so
                        // empty folders are kept.
                        if (Files.isDirectory(path)) {
                            zipOut.putNextEntry(new ZipEntry(name + "/"));
                            zipOut.closeEntry();
                        } else if (filter == null || filter.accept(path.toFile())) {
                            addFile(zipOut, path, name);
                            count++;
                        }
                    }
                } else if (Files.isRegularFile(itemPath)) {
                    if (filter == null || filter.accept(itemPath.toFile())) {
                        addFile(zipOut, itemPath, root + itemPath.getFileName().toString());
                        count++;
                    }
                } else {
                    // A missing item is only logged, not an error.
                    log.warn("Zip item {} doesn't exist, skipped.", item);
                }
            }
        }
        log.info("Zipped {} files into {}.", count, zipFile);

        // Runs only after the stream is closed, so the archive is complete before anything is
        // deleted.
        if (deleteItems) {
            for (String item : items) {
                File file = new File(item);
                if (file.isDirectory()) {
                    FileHelper.deleteDirectory(file, true);
                } else {
                    Files.deleteIfExists(file.toPath());
                }
            }
        }
    }

    private static void addFile(ZipOutputStream zipOut, Path file, String name) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // Keeps the file's modification time in the archive; unzip restores it.
        entry.setTime(Files.getLastModifiedTime(file).toMillis());
        zipOut.putNextEntry(entry);
        Files.copy(file, zipOut);
        zipOut.closeEntry();
    }

    /**
     * Extracts a zip archive into a folder. When every entry of the archive sits under one
     * top folder (as archives written by {@link #zipFolder} with a root folder do), that folder
     * is left out, so its content lands directly in {@code destDir}.
     *
     * @throws IOException when reading or writing fails, or an entry points outside destDir
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        Files.createDirectories(dest);

        try (ZipFile zip = new ZipFile(zipPath)) {
            // Found in a separate pass first, since every entry must be checked before any name is
            // shortened.
            String commonRoot = commonRootFolder(zip);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Backslashes count as separators, so archives written with them extract the same
                // way.
                String name = entry.getName().replace('\\', '/');
                if (commonRoot != null) {
                    name = name.substring(commonRoot.length());
                }
                // The root folder's own entry is empty after stripping and is skipped.
                if (name.isEmpty()) {
                    continue;
                }
                Path target = dest.resolve(name).normalize();
                // Rejects names such as ../x that normalize to a place outside dest.
                if (!target.startsWith(dest)) {
                    throw new IOException("Zip entry " + entry.getName() + " is outside of the target folder " + dest);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are made for files whose folder has no entry of its own.
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = Files.newOutputStream(target)) {
                        in.transferTo(out);
                    }
                    // A time of 0 or -1 means unknown, so the file keeps its extraction time.
                    if (entry.getTime() > 0) {
                        target.toFile().setLastModified(entry.getTime());
                    }
                }
            }
        }
    }

    /**
     * @return "name/" when every entry of the archive lies under the top folder "name", else null
     */
    @Nullable
    private static String commonRootFolder(ZipFile zip) {
        String root = null;
        boolean hasContent = false;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName().replace('\\', '/');
            int slash = name.indexOf('/');
            // A top-level file, or a name starting with '/', means there is no common root.
            if (slash <= 0) {
                return null;
            }
            String first = name.substring(0, slash + 1);
            if (root == null) {
                root = first;
            } else if (!root.equals(first)) {
                return null;
            }
            // An archive holding only the folder entry has no content, so nothing is stripped.
            if (name.length() > first.length()) {
                hasContent = true;
            }
        }
        return hasContent ? root : null;
    }
}
