/*
 * Runs AnnotationsClassesWriterMain with a URLClassLoader over the test classpath as the thread's
 * context loader, then checks that each line it wrote to processors.txt names a class carrying
 * NodeProcessor, that there are 20 lines with 20 distinct ids, and that two known ids are present.
 * Any processors.txt that existed before is put back afterwards.
 */
package com.draradex.workflow.engine.core.plugins.utils;

import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The main that writes processors.txt, run the way exec:java runs it (a URLClassLoader as context loader). */
class AnnotationsClassesWriterMainTest {

    @Test
    void writesEveryNodeProcessorClass() throws Exception {
        Path out = Path.of("processors.txt");
        // Keeps the previous file's bytes, or null when there was none, so the finally block knows
        // whether to restore or delete.
        byte[] before = Files.exists(out) ? Files.readAllBytes(out) : null;
        List<URL> urls = new ArrayList<>();
        // Each classpath entry becomes a file URL for the loader.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The previous context loader is the parent, so classes it already knows still resolve
        // through it.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), previous)) {
            thread.setContextClassLoader(loader);
            AnnotationsClassesWriterMain.main(new String[0]);
            List<String> lines = Files.readAllLines(out);
            Set<String> ids = new HashSet<>();
            for (String line : lines) {
                // A line naming a class without the annotation throws here and fails the test.
                ids.add(Class.forName(line).getAnnotation(NodeProcessor.class).id());
            }
            assertEquals(20, lines.size(), lines.toString());
            // Twenty distinct ids for twenty lines means no processor id is written twice.
            assertEquals(20, ids.size());
            assertTrue(ids.contains("InputForm") && ids.contains("DataAppender"), ids.toString());
        } finally {
            // Restored in finally so later tests on this thread do not keep the test loader.
            thread.setContextClassLoader(previous);
            if (before == null) {
                Files.deleteIfExists(out);
            } else {
                Files.write(out, before);
            }
        }
    }
}
