/*
 * Builds, for one class loader and one package, a map from simple class name to every class
 * annotated with NodeProcessor found there. This is the same map shape that
 * PluginLoaderUtil.readPluginConfFile takes. The loader given at construction is used both to
 * locate the package's URLs and to load the classes found. Two annotated classes with the same
 * simple name in different packages make the whole scan fail.
 */
package com.draradex.workflow.engine.core.plugins.utils;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;

import java.util.HashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scanning for all the classes annotated with @NodeProcessor
 */
public class ProcessorsScannerUtil {

    private static final Logger log = LoggerFactory.getLogger(ProcessorsScannerUtil.class);

    /**
     * Used for both URL lookup and class loading, so scanning the same package with another loader
     * can give different results.
     */
    private final ClassLoader classLoader;

    public ProcessorsScannerUtil(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Scanning classes in this class loader of the defined {@link NodeProcessor} annotation
     *
     * @param packageName: package name to search in
     * @return a hashmap of the simple class names and the the mapped class
     */
    @NotNull
    public HashMap<String, Class<? extends AbstractNodeProcessor<?, ?, ?, ?>>> scanProcessorsClasses(String packageName) {
        long startTime = TextHelper.startTime();
        HashMap<String, Class<? extends AbstractNodeProcessor<?, ?, ?, ?>>> classesMap = new HashMap<>();

        // Only the single given package is scanned. The loop over this one-element array runs
        // once.
        String[] basePackages = {packageName};

        ConfigurationBuilder configuration = new ConfigurationBuilder();
        configuration.addClassLoaders(classLoader);

        for (String basePackage : basePackages) {
            // URLs are added without an input filter, so the package name narrows the scan only
            // through the URLs it yields.
            configuration.addUrls(ClasspathHelper.forPackage(basePackage, classLoader));
        }

        var reflections = new Reflections(configuration);

        Set<Class<?>> annotatedClasses = reflections.getTypesAnnotatedWith(NodeProcessor.class);
        for (var annotatedClass : annotatedClasses) {
            // For example, a.HttpNode and b.HttpNode both map to "HttpNode". The scan throws
            // instead of returning a map, because lookups by simple name would otherwise be
            // ambiguous.
            if (classesMap.containsKey(annotatedClass.getSimpleName())) {
                throw new RuntimeException("Duplicate class name found: " + annotatedClass + " and " + classesMap.get(annotatedClass.getSimpleName()));
            }

            // The cast is unchecked: the annotation alone is taken to mean the class extends
            // AbstractNodeProcessor.
            classesMap.put(annotatedClass.getSimpleName(), (Class<? extends AbstractNodeProcessor<?, ?, ?, ?>>) annotatedClass);

        }

        log.debug("Scanning classes finished (Took {}) ", TextHelper.endTime(startTime));
        return classesMap;
    }
}
