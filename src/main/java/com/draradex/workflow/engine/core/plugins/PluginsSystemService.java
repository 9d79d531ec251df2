package com.draradex.workflow.engine.core.plugins;

import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.app.dbcon.DBConnectionLoader;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.engine.core.plugins.utils.AutoCompleteFunctionsUtil;
import com.draradex.workflow.engine.core.plugins.utils.PluginJsonSchemaGenerator;
import com.draradex.workflow.engine.core.plugins.utils.PluginLoaderUtil;
import com.draradex.workflow.engine.core.plugins.utils.ProcessorsScannerUtil;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.graphql.models.codeeditor.CompletionItem;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of the node types. At start it scans the {@code @NodeProcessor} classes, registers the
 * nodes listed in the plugin configurations ({@code <workflow conf dir>/plugins/<plugin>/plugin.conf}),
 * loads the code editor functions and, outside prod, writes the JSON schemas of the node configs.
 */
public class PluginsSystemService {

    private static final Logger log = LoggerFactory.getLogger(PluginsSystemService.class);

    /**
     * Package of the built-in node processors
     */
    private static final String BUILTIN_PACKAGE = "com.draradex.workflow.builtin";

    /**
     * Folder (under the workflow conf dir) holding one sub folder per plugin
     */
    private static final String PLUGINS_DIR = "plugins";

    /**
     * Configuration file name inside each plugin folder
     */
    private static final String PLUGIN_CONF_FILE = "plugin.conf";

    // Filled from a parallel stream by PluginLoaderUtil
    private static final ConcurrentHashMap<String, RegisteredNodeType> registeredNodes = new ConcurrentHashMap<>();

    private final WorkFlowFactory factory;
    /**
     * ArrayListMultimap keeps every item under its key in insertion order, duplicates included.
     */
    private final Multimap<String, CompletionItem> functionsMap = ArrayListMultimap.create();

    /**
     * @param factory  the factory under construction: only its class loader is used
     * @param dbLoader not used by the registry
     */
    public PluginsSystemService(WorkFlowFactory factory, DBConnectionLoader dbLoader) {
        this.factory = factory;

        // Called from the constructor, so the factory must already provide its class loader.
        this.registerPlugins();

        AutoCompleteFunctionsUtil.importFunctions(this.functionsMap);

        // Writes the schemas outside prod only; they are a development aid, so failing to write
        // them (e.g. a missing folder) doesn't stop the start
        try {
            new PluginJsonSchemaGenerator().generateJsonSchemas();
        } catch (RuntimeException e) {
            log.error("Failed to generate the JSON schemas", e);
        }
    }

    private void registerPlugins() {
        long startTime = TextHelper.startTime();
        // The map is static: each new service clears it, dropping the registrations made before.
        registeredNodes.clear();

        HashMap<String, Class<? extends AbstractNodeProcessor<?, ?, ?, ?>>> classesMap =
                new ProcessorsScannerUtil(factory.classLoader()).scanProcessorsClasses(BUILTIN_PACKAGE);
        log.debug("Found {} node processor classes in {}", classesMap.size(), BUILTIN_PACKAGE);

        File pluginsDir = new File(FileHelper.getWorkFlowConfigDir(), PLUGINS_DIR);
        File[] pluginDirs = pluginsDir.listFiles(File::isDirectory);
        // listFiles returns null when the folder is missing or unreadable; that, or an empty
        // folder, leaves the registry empty and is only logged.
        if (pluginDirs == null || pluginDirs.length == 0) {
            log.error("No plugins found in {}", pluginsDir.getAbsolutePath());
            return;
        }
        // listFiles returns no set order; sorting by name loads the plugins in the same order on
        // every start.
        Arrays.sort(pluginDirs, Comparator.comparing(File::getName));

        PluginLoaderUtil loader = new PluginLoaderUtil();
        // Atomic because the loader counts nodes from a parallel stream.
        AtomicInteger nodesCounter = new AtomicInteger();
        for (File pluginDir : pluginDirs) {
            File confFile = new File(pluginDir, PLUGIN_CONF_FILE);
            // Plugin folders without a plugin.conf file are skipped without a log line.
            if (confFile.isFile()) {
                loader.readPluginConfFile(classesMap, confFile, nodesCounter);
            }
        }

        log.info("Registered {} node types (Took: {})", nodesCounter.get(), TextHelper.endTime(startTime));
    }

    public static void register(String id, RegisteredNodeType type) {
        // Replaces any type already under this id; ConcurrentHashMap throws on a null id or type.
        registeredNodes.put(id, type);
    }

    /**
     * @return the node type or null when no node type has this id
     */
    public static RegisteredNodeType getNodeTypeById(String id) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return id != null ? registeredNodes.get(id) : null;
    }

    /**
     * Same lookup as {@link #getNodeTypeById(String)}: the node type or null
     */
    public static RegisteredNodeType getRegisteredNodeById(String id) {
        return getNodeTypeById(id);
    }

    public static Map<String, RegisteredNodeType> registeredNodes() {
        // The live map, not a copy: callers see later registrations and can change it.
        return registeredNodes;
    }

    /**
     * Code editor functions (conf/workflow/editor_functions.csv) grouped by the data type or class
     * they belong to
     */
    public Multimap<String, CompletionItem> getFunctionsMap() {
        return functionsMap;
    }

}
