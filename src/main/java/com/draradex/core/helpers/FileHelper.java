package com.draradex.core.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Files.TemporaryFile;

/**
 * The program's folder layout and file helpers.
 *
 * <pre>
 * home (AppConfig.homeDir)        shipped files: conf/, conf/workflow/, samples/
 * data (AppConfig.dataDir)        everything written at run time:
 *   workflow/                     exports/, imports/
 *   workflow/executions/          one folder per execution
 *   workflow/sessions/&lt;id&gt;/       session log and data of each workflow
 *   logs/                         log files
 *   tmp/                          temporary files
 * </pre>
 */
public final class FileHelper {

    private static final Logger log = LoggerFactory.getLogger(FileHelper.class);

    private FileHelper() {
    }

    // ---------------------------------------------------------------- folders

    /** The program's home folder; relative paths are relative to it. */
    public static String getNOMSHomeDir() {
        return AppConfig.homeDir;
    }

    /** Folder of the shipped configuration files (queryFunctions.json, excelFunctions.json, dataTypes.json). */
    public static String getConfDir() {
        return AppConfig.confDir;
    }

    /** conf/workflow: editor_functions.csv, editor/*.d.ts, snippets/. */
    public static String getWorkFlowConfigDir() {
        return combine(getConfDir(), "workflow");
    }

    /** The data folder, where the program writes at run time. */
    public static String getDataDir() {
        return AppConfig.dataDir;
    }

    /** Parent of the exports and imports folders. */
    public static String getWorkFlowDir() {
        return combine(getDataDir(), "workflow");
    }

    /** Parent of the executions' folders. */
    public static String getWorkFlowExecDir() {
        return combine(getWorkFlowDir(), "executions");
    }

    /** Folder of one workflow's session files. */
    public static String getB2DataSessionsDir(Long workFlowId) {
        // A null id gives the folder name "null".
        return combine(combine(getWorkFlowDir(), "sessions"), String.valueOf(workFlowId));
    }

    public static String getLogsDir() {
        return combine(getDataDir(), "logs");
    }

    /** Folder of the shipped samples, with its sql/ sub-folder. */
    public static String getSampleDir() {
        return AppConfig.sampleDir;
    }

    /** Folder of temporary files, created when missing. */
    public static String getTempDir() {
        String dir = combine(getDataDir(), "tmp");
        // Created on every call, so callers can write into the returned folder right away.
        createDir(dir);
        return dir;
    }

    // ---------------------------------------------------------------- paths and names

    public static String combine(String path1, String path2) {
        // path2 is always appended, even when absolute: combine("/a", "/b") gives "/a/b" on Unix.
        return new File(path1, path2).getPath();
    }

    /**
     * Creates the folder and its missing parents.
     *
     * @return true when the folder exists afterwards
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        // The second isDirectory covers another thread or process creating the folder between the
        // check and mkdirs, where mkdirs returns false.
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }

    /**
     * @return the name with every character other than letters, digits, '.', '_' and '-' replaced by '_'
     */
    public static String cleanFileName(String name) {
        // Spaces and non-ASCII letters are replaced too, e.g. "my file(1).csv" gives
        // "my_file_1_.csv".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * @return the extension of a file name or path, without the dot, "" when there is none
     */
    public static String extension(String nameOrPath) {
        return FilenameUtils.getExtension(nameOrPath);
    }

    /**
     * @return the file name without its folder and extension
     */
    public static String getFilenameWithoutExt(String nameOrPath) {
        // Strips folders given with either separator, then only the last extension: "a/b.tar.gz"
        // gives "b.tar".
        return FilenameUtils.getBaseName(nameOrPath);
    }

    /**
     * @return the path relative to the home folder
     */
    public static String getRelativePath(String absolutePath) {
        return getRelativePath(getNOMSHomeDir(), absolutePath);
    }

    /**
     * @return the path relative to the base folder
     */
    public static String getRelativePath(String baseDir, String absolutePath) {
        // Both sides are made absolute and normalized first; a path outside the base comes back
        // with ".." parts, e.g. base /a/b and /a/c give ../c.
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path path = Paths.get(absolutePath).toAbsolutePath().normalize();
        return base.relativize(path).toString();
    }

    /**
     * Turns the separators of a path into the ones of this system (browsers send '\' after
     * folder names) and removes repeated separators.
     */
    public static String fixPathSlashes(String path) {
        if (OSValidator.isWindows()) {
            return path.replace('/', '\\');
        }
        // E.g. a\b//c gives a/b/c.
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * Removes the '/' and '\' at the end of a path; a root path ("/") is kept.
     */
    public static String removeTrailingSlash(String path) {
        String result = path;
        // length > 1 keeps a lone "/" root; "/a//" gives "/a".
        while (result.length() > 1 && (result.endsWith("/") || result.endsWith("\\"))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * @return the size in readable form, e.g. 1536 gives "1.5 KB"
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        // group is the whole part of log1024(size): 1536 gives 1, so 1536 / 1024 = 1.5 KB. The
        // largest long gives 6, EB, the last unit.
        int group = (int) (Math.log10(size) / Math.log10(1024));
        // At most one decimal is shown, with the default locale's separators.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * @return the MD5 of the text (UTF-8) as 32 lower-case hex characters
     */
    public static String md5String(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- reading

    /**
     * @return the content of the file (UTF-8)
     * @throws UncheckedIOException when the file can't be read
     */
    public static String readFile(String path) {
        return readFile(new File(path));
    }

    /**
     * @return the content of the file (UTF-8)
     * @throws UncheckedIOException when the file can't be read
     */
    public static String readFile(File file) {
        try {
            // Invalid UTF-8 fails here as well, as a MalformedInputException, which is an
            // IOException.
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read file " + file, e);
        }
    }

    /**
     * @return a reader of the file's text (UTF-8); the caller closes it
     */
    public static BufferedReader FileBufferReaderUTF8(String path) throws IOException {
        return Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- copying

    /**
     * Copies a file, creating the target's folder when missing and replacing an existing target.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // The target keeps the source's last-modified date.
        FileUtils.copyFile(src, dst);
    }

    /**
     * Copies an uploaded file into a folder as {@code fileName.ext}; ".ext" is appended only when
     * the name doesn't end with it already. An existing file of that name is replaced.
     *
     * @return the copied file
     */
    public static File copyFile(Logger logger, TemporaryFile src, String dstDir, String fileName, String ext)
            throws IOException {
        String name = fileName;
        // The check ignores case: fileName "report.CSV" with ext "csv" stays "report.CSV".
        if (ext != null && !ext.isEmpty() && !fileName.toLowerCase().endsWith("." + ext.toLowerCase())) {
            name = fileName + "." + ext;
        }
        createDir(dstDir);
        File dst = new File(dstDir, name);
        // REPLACE_EXISTING overwrites an earlier upload with the same name.
        Files.copy(src.path(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.debug("Copied uploaded file {} to {}, Size: {}", src.path(), dst, readableFileSize(dst.length()));
        return dst;
    }

    /**
     * Copies a file into a folder without replacing any file there: the copy is named
     * {@code baseName.ext}, or {@code baseName-1.ext}, {@code baseName-2.ext}, ... when that name is
     * taken. A failed copy is tried again, up to {@code attempts} times in all.
     *
     * @param subDir   sub-folder of dstDir to copy into, null for dstDir itself
     * @param ext      extension without the dot, null or empty for none
     * @param attempts how many times the copy is tried
     * @return the copy, or null when every attempt failed
     */
    @Nullable
    public static File copyFileSafe(Logger logger, File src, String dstDir, @Nullable String subDir,
                                    String baseName, String ext, int attempts) {
        String dir = subDir == null ? dstDir : combine(dstDir, subDir);
        createDir(dir);
        String suffix = (ext == null || ext.isEmpty()) ? "" : "." + ext;

        // Tried at least once, even when attempts is 0 or negative.
        for (int attempt = 1; attempt <= Math.max(1, attempts); attempt++) {
            // The name is chosen again on each attempt, since files may have appeared in the
            // meantime.
            File dst = new File(dir, baseName + suffix);
            // First free name: with a.txt and a-1.txt present, a-2.txt is used.
            for (int index = 1; dst.exists(); index++) {
                dst = new File(dir, baseName + "-" + index + suffix);
            }
            try {
                // Without REPLACE_EXISTING the copy fails if another writer takes the name after
                // the exists check; the next attempt then picks a new name.
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                return dst;
            } catch (IOException e) {
                logger.warn("Copying file {} to {} failed (attempt {} of {}): {}",
                        src, dst, attempt, attempts, e.toString());
                try {
                    // Waits 500 ms times the attempt number: 500, 1000, 1500 ms.
                    Thread.sleep(500L * attempt);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up at once.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Copies a folder with its content; the target is created when missing.
     */
    public static void copyDirectory(File src, File dst, boolean preserveFileDate) throws IOException {
        FileUtils.copyDirectory(src, dst, preserveFileDate);
    }

    // ---------------------------------------------------------------- deleting

    /**
     * Deletes a folder: with {@code recursive} its whole content, otherwise only when it is empty.
     *
     * @return true when the folder is gone afterwards
     */
    public static boolean deleteDirectory(File dir, boolean recursive) {
        // A missing folder counts as deleted.
        if (!dir.exists()) {
            return true;
        }
        try {
            if (recursive) {
                FileUtils.deleteDirectory(dir);
            } else {
                // Files.delete fails on a non-empty folder; that is logged and reported as false.
                Files.delete(dir.toPath());
            }
        } catch (IOException e) {
            // Failures are logged, not thrown; the return value tells the caller.
            log.warn("Failed to delete directory {}: {}", dir, e.toString());
        }
        return !dir.exists();
    }

    /**
     * Deletes the folder when it is empty.
     */
    public static void deleteIfEmptyDir(String path) {
        File dir = new File(path);
        // list() returns null when the path is not a readable folder.
        String[] content = dir.list();
        if (dir.isDirectory() && content != null && content.length == 0) {
            if (!dir.delete()) {
                log.warn("Failed to delete empty directory {}", dir);
            }
        }
    }

    /**
     * Deletes a folder with its content, its files in parallel.
     *
     * @return the number of files deleted
     */
    public static int deleteFolderInParallel(Logger logger, File dir) throws IOException {
        if (!dir.exists()) {
            return 0;
        }
        List<Path> paths;
        // The walk is collected and closed before anything is deleted.
        try (Stream<Path> walker = Files.walk(dir.toPath())) {
            paths = walker.collect(Collectors.toList());
        }
        AtomicInteger deleted = new AtomicInteger();
        // Files go first, in parallel; a folder can only be removed once its files are gone.
        paths.parallelStream()
                .filter(path -> !Files.isDirectory(path))
                .forEach(path -> {
                    try {
                        Files.delete(path);
                        deleted.incrementAndGet();
                    } catch (IOException e) {
                        logger.warn("Failed to delete file {}: {}", path, e.toString());
                    }
                });
        // Folders deepest first, so each is empty when its turn comes.
        paths.stream()
                .filter(Files::isDirectory)
                .sorted(Comparator.comparingInt(Path::getNameCount).reversed())
                .forEach(path -> {
                    try {
                        Files.delete(path);
                    } catch (IOException e) {
                        logger.warn("Failed to delete directory {}: {}", path, e.toString());
                    }
                });
        // Single failures above are only logged; this check turns any leftover into one exception.
        if (dir.exists()) {
            throw new IOException("Directory " + dir + " could not be deleted completely");
        }
        // Counts files only, not folders.
        return deleted.get();
    }

    // ---------------------------------------------------------------- temporary files

    /**
     * @return a new path in the temporary folder, {@code prefix<unique>.ext}; the file is not created
     */
    public static File getTmpFilePath(String prefix, String ext) {
        // Unlike createTempFile, nothing is created on disk; the random UUID makes the name
        // unique.
        return new File(getTempDir(), prefix + NSystem.newUUID(true) + "." + ext);
    }

    /**
     * @return a new empty file in the temporary folder, {@code prefix<unique>.ext}
     */
    public static File createTempFile(String prefix, String ext) throws IOException {
        // Created atomically, so two callers never get the same file.
        return Files.createTempFile(Paths.get(getTempDir()), prefix, "." + ext).toFile();
    }
}
