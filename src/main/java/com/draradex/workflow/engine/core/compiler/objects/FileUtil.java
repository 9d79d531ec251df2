package com.draradex.workflow.engine.core.compiler.objects;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.utils.IOUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class FileUtil {
    private final String iterationDir;

    public FileUtil(String iterationDir) {
        this.iterationDir = iterationDir;
    }

    /**
     * Resolves relativePath under the iteration directory and rejects anything that lands outside
     * it. Canonical forms collapse '..' and symlinks: with iterationDir /data/it/3, '../4/x'
     * becomes /data/it/4/x and is rejected. Path.startsWith compares whole name elements, so
     * /data/it/30 does not count as inside /data/it/3.
     */
    private @NotNull File resolveInIterationDir(String relativePath) throws IOException {
        final File file = new File(iterationDir, relativePath);
        final Path base = new File(iterationDir == null ? "" : iterationDir).getCanonicalFile().toPath();
        if (!file.getCanonicalFile().toPath().startsWith(base)) {
            throw new IOException("Path '" + relativePath + "' is outside the iteration directory");
        }
        return file;
    }

    /**
     *
     * @param filePath Read File and return it
     * @return File
     */
    public @NotNull @Contract("_ -> new") File readFile(String filePath) {
        return new File(filePath);
    }

    /**
     *
     * @param inputStream InputStream from HTTP Client or any else
     * @param relativePath File Temp Name
     * @return File
     * @throws IOException
     */
    public @NotNull File readInputStream(InputStream inputStream, String relativePath)
            throws IOException {

        final File file = resolveInIterationDir(relativePath);

        // An existing file is truncated. The caller still owns inputStream, and it is not closed
        // here.
        try (final OutputStream outputStream = new FileOutputStream(file)) {
            IOUtils.copy(inputStream, outputStream);
        }
        return file;
    }


    /**
     *
     * @param filePath File path
     * @param content string
     * @return File
     * @throws java.io.IOException
     */
    public File createFile(String filePath, String content) throws java.io.IOException {
        // filePath is used as given. Relative paths resolve against the working directory, not the
        // iteration directory.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            writer.write(content);
        }
        return new File(filePath);
    }

    /**
     *
     * @param fileName File to create (Relative to iteration dir)
     * @param content string
     * @return File
     * @throws java.io.IOException
     */
    public File createTempFile(String fileName, String content) throws java.io.IOException {
        File file = resolveInIterationDir(fileName);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(content);
        }
        return file;
    }

    /**
     *
     * @param filePath File path
     * @return file content
     * @throws java.io.IOException
     */
    public @NotNull String readFileContent(String filePath) throws IOException {
        return Files.readString(Path.of(filePath));
    }

}
