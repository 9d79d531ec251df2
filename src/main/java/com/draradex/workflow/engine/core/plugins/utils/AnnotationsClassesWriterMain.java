/*
 * Finds every type annotated with NodeProcessor on the URLs returned by
 * ClasspathHelper.forClassLoader() and writes their canonical names, one per line, to
 * processors.txt. It runs as a standalone entry point: the Reflections index is built once, then
 * the result set is written in that set's iteration order.
 */
package com.draradex.workflow.engine.core.plugins.utils;

import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationsClassesWriterMain {

    private static final Logger log = LoggerFactory.getLogger(AnnotationsClassesWriterMain.class);

    public static void main(String[] args) {
        log.info("Starting AnnotationsClassesWriterMain");

        // No include or exclude rules are added, so the scan is bounded only by the URLs set
        // below.
        FilterBuilder filter = new FilterBuilder();

        ConfigurationBuilder configBuilder = new ConfigurationBuilder()
                .filterInputsBy(filter)
                .setScanners(
                        new SubTypesScanner(),
                        new TypeAnnotationsScanner())
                .setUrls(ClasspathHelper.forClassLoader());

        var reflections = new Reflections(configBuilder);
        Set<Class<?>> annotatedClasses = reflections.getTypesAnnotatedWith(NodeProcessor.class);

        // The relative path resolves against the JVM working directory, and FileWriter truncates
        // any existing file there. Try-with-resources closes the writer even when a write fails.
        try (var writer = new FileWriter("processors.txt")) {


            for (Class<?> annotatedClass : annotatedClasses) {
                log.info("Found annotated class: {}", annotatedClass.getName());
                // System.lineSeparator() makes the line ending depend on the host OS.
                writer.write(annotatedClass.getCanonicalName() + System.lineSeparator());
            }
        } catch (IOException e) {
            // A write failure is only printed to stderr, and main still returns normally.
            e.printStackTrace();
        } finally {
            // Runs whether or not writing succeeded, so this message does not mean the file is
            // complete.
            log.info("Finished AnnotationsClassesWriterMain");
        }

    }
}
