/*
 * Turns plugin config files plus NodeProcessor annotations into RegisteredNodeType entries
 * registered with PluginsSystemService. readPluginConfFile parses one Typesafe Config file and
 * handles each enabled node entry. For each entry, registeredNodeType looks up the processor class
 * by simple name in a caller-supplied map and rejects ids that are already registered.
 * readByProcessorClass builds the node type from the annotation's ports and properties and from a
 * config class found through the init or onStart parameters. It also records a public create
 * method in ProcessorFactory when one exists. Errors are logged per file and per node instead of
 * reaching the caller.
 */
package com.draradex.workflow.engine.core.plugins.utils;

import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodePort;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.ProcessorFactory;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorPort;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorProperty;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PluginLoaderUtil {

    private static final Logger log = LoggerFactory.getLogger(PluginLoaderUtil.class);

    /**
     * Reads one plugin config and registers each enabled node it lists. nodesCounter rises once
     * per node actually registered, and it is atomic because nodes are handled on a parallel
     * stream.
     */
    @Deprecated
    public void readPluginConfFile(HashMap<String, Class<? extends AbstractNodeProcessor<?, ?, ?, ?>>> classesMap, File configFile, AtomicInteger nodesCounter) {
        try {
            Config pluginConfigs = readConfigFile(configFile);
            // Files without both "enabled" and "name" are silently ignored, as are files with
            // "enabled" set to false.
            if (pluginConfigs.hasPath("enabled") && pluginConfigs.hasPath("name") && pluginConfigs.getBoolean("enabled")) {
                long startTime = TextHelper.startTime();
                // The config file's folder becomes the plugin directory handed to every node type
                // built from this file.
                String pluginDirectory = configFile.getParent();
                String pluginName = pluginConfigs.getString("name");

                // "builtin" and "nodes" are required once a plugin is enabled. If either is
                // missing, getBoolean or getConfigList throws, and the outer catch skips the whole
                // file.
                boolean builtIn = pluginConfigs.getBoolean("builtin");
                List<? extends Config> nodesConfigs = pluginConfigs.getConfigList("nodes");
                if (!nodesConfigs.isEmpty()) {

                    if (!builtIn) {
                        // The pluginFile entry is resolved relative to the plugin directory.
                        String jarPath = FileHelper.combine(pluginDirectory, pluginConfigs.getString("pluginFile"));
                        log.info("Plugin {} Loading jar file {} finished.", pluginName, jarPath);
                    }

                    // Nodes are registered concurrently, so PluginsSystemService.register and the
                    // counter see parallel calls. Each node's failure is caught on its own, so the
                    // other nodes of the plugin still register.
                    nodesConfigs.parallelStream().forEach(nodeConfigs -> {
                        try {
                            RegisteredNodeType registeredNodeType = registeredNodeType(classesMap, pluginDirectory, nodeConfigs);
                            if (registeredNodeType != null) {
                                PluginsSystemService.register(registeredNodeType.getId(), registeredNodeType);
                                nodesCounter.getAndIncrement();
                            }
                        } catch (Exception ex) {
                            log.error("Can't register node config {}", nodeConfigs, ex);
                        }
                    });

                    // The count logged is the number of node entries in the config, including
                    // disabled or failed ones, not the number registered.
                    log.debug("Plugin {} loaded {} nodes, Took: {}", pluginName, nodesConfigs.size(), TextHelper.endTime(startTime));
                } else {
                    log.warn("The plugin {} doesn't have any nodes specified!", pluginName);
                }
            }
        } catch (Exception e) {
            // Catches failures to read or parse the file and missing plugin-level keys. Nodes
            // registered before such a failure stay registered.
            log.error("Failed to read config file: {}", configFile, e);
        }
    }

    /**
     * A missing file raises IOException. resolve() substitutes references inside the parsed file,
     * and an unresolvable reference throws.
     */
    private Config readConfigFile(@NotNull File configFile) throws IOException {
        if (configFile.exists()) {
            ConfigFactory.invalidateCaches();
            log.trace("Reading plugin file: {}", configFile);
            return ConfigFactory.parseFile(configFile).resolve();
        } else {
            throw new IOException("Missing config file: " + configFile.getAbsolutePath());
        }
    }

    /**
     * Returns null for a node entry marked disabled. It throws when the processor's simple name is
     * not in the map, or when the annotation's id is already registered. Each node entry must have
     * both "processor" and "enabled".
     */
    @Nullable
    private RegisteredNodeType registeredNodeType(HashMap<String, Class<? extends AbstractNodeProcessor<?, ?, ?, ?>>> classesMap, String pluginDirectory, @NotNull Config nodeConfigs) throws Exception {
        //Processor class
        String processor = nodeConfigs.getString("processor");
        boolean enabled = nodeConfigs.getBoolean("enabled");

        Objects.requireNonNull(processor, "Processor is not defined in config file");

        if (enabled) {
            // Packages in the configured name are ignored, so a fully qualified or a simple name
            // both match the map's simple-name keys.
            String classSimpleName = filterClassNameOnly(processor);
            Class<? extends AbstractNodeProcessor<?, ?, ?, ?>> clazz = classesMap.get(classSimpleName);
            Objects.requireNonNull(clazz, "Processor class not found: " + classSimpleName);

            RegisteredNodeType registeredNodeType = readByProcessorClass(clazz, pluginDirectory, nodeConfigs);
            String nodeId = registeredNodeType.getId();
            // A second node declaring an id that is already registered fails here, and the first
            // registration is kept.
            RegisteredNodeType checkNodeExists = PluginsSystemService.getNodeTypeById(nodeId);
            if (checkNodeExists != null) {
                throw new IOException("The node " + nodeId + " already exists in the system as " + checkNodeExists);
            }

            return registeredNodeType;
        }
        return null;
    }

    /**
     * Keeps the text after the last dot. For example, "a.b.HttpNode" has its last dot at index 3
     * and gives "HttpNode". A name without a dot is returned unchanged.
     */
    @NotNull
    private static String filterClassNameOnly(@NotNull String className) {
        if (className.contains(".")) {
            return className.substring(className.lastIndexOf('.') + 1);
        } else {
            return className;
        }
    }

    /**
     * Precondition: the class carries NodeProcessor, because the annotation is read without a null
     * check. Any exception here, such as a missing config class or constructor, prevents the node
     * from being registered.
     */
    @NotNull
    private RegisteredNodeType readByProcessorClass(@NotNull Class<? extends AbstractNodeProcessor<?, ?, ?, ?>> processorClassType, String pluginDirectory, @NotNull Config nodeConfigs) throws Exception {
        NodeProcessor processorAnnotation = processorClassType.getAnnotation(NodeProcessor.class);

        List<NodePort> ports = new ArrayList<>();
        NodeProcessorPort[] annotationPorts = processorAnnotation.ports();
        for (NodeProcessorPort port : annotationPorts) {
            ports.add(this.asNodePort(port));
        }

        List<NodePropertyValue> systemProperties = new ArrayList<>();
        NodeProcessorProperty[] annotationProperties = processorAnnotation.properties();

        for (NodeProcessorProperty property : annotationProperties) {
            systemProperties.add(this.asNodeProperty(property));
        }

        // Config-file data (plugin directory, node config) and annotation metadata are combined
        // here. The config class is resolved reflectively and throws if none is found.
        RegisteredNodeType registeredNodeType = new RegisteredNodeType(
                pluginDirectory,
                nodeConfigs,

                processorAnnotation.id(),
                processorAnnotation.IdUnderscore(),
                processorClassType,
                getConfigClassFromProcessor(processorClassType),
                processorAnnotation.outputConnectionClass(),
                processorAnnotation.category(),
                processorAnnotation.license(),
                processorAnnotation.triggerType(),
                processorAnnotation.triggerOnly(),
                processorAnnotation.inputDataType(),
                processorAnnotation.outputDataType(),

                ports,
                systemProperties
        );

        // Requires a constructor taking ProcessorContext. getDeclaredConstructor throws
        // NoSuchMethodException otherwise, so a processor without one is never registered. The
        // constructor itself is not stored by this method.
        Constructor<? extends AbstractNodeProcessor<?, ?, ?, ?>> constructor = processorClassType.getDeclaredConstructor(ProcessorContext.class);
        constructor.setAccessible(true);

        //try to access the static method "create" of the processor
        try {
            // getMethod finds only public methods, inherited ones included, and does not check
            // that the method is static. When it is found, it is stored keyed by this node type;
            // when it is absent, the node is still registered and only a warning is logged.
            java.lang.reflect.Method createMethod = registeredNodeType.getProcessorClassType().getMethod("create", ProcessorContext.class);
            ProcessorFactory.processorsCreators.put(registeredNodeType, createMethod);
        } catch (Exception e) {
            log.warn("Static method {}.create(ProcessorContext context) is missing, create it for better performance", registeredNodeType.getProcessorClassType());
        }


        return registeredNodeType;
    }

    @NotNull
    private NodePort asNodePort(@NotNull NodeProcessorPort nodeProcessorPort) {
        // Copies the annotation's port fields one to one into a NodePort.
        return new NodePort(nodeProcessorPort.direction(), nodeProcessorPort.name(), nodeProcessorPort.title(), nodeProcessorPort.description(), nodeProcessorPort.portClass());
    }

    @NotNull
    private NodePropertyValue asNodeProperty(@NotNull NodeProcessorProperty nodeProcessorProperty) {
        // Each annotated property becomes a static property owned by "SYSTEM" in the NODE domain,
        // keeping its id, data type and description.
        return NodePropertyValue.createStaticProperty(nodeProcessorProperty.id(), "SYSTEM", NodePropertyDomainType.NODE, null, nodeProcessorProperty.dataType(), nodeProcessorProperty.description());
    }

    @NotNull
    private Class<? extends AbstractNodeConfigurationData> getConfigClassFromProcessor(@NotNull Class<? extends AbstractNodeProcessor<?, ?, ?, ?>> processorClassType) throws Exception {
        // getDeclaredMethods returns only methods declared by this class, in no particular order.
        // If both init and onStart yield a config type, whichever comes first wins.
        Method[] methods = processorClassType.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals("init")) {
                //config class is the first parameter of init
                Class<? extends AbstractNodeConfigurationData> configClassType = getConfigClassFromMethod(0, method);
                if (configClassType != null) {
                    return configClassType;
                }
            } else if (method.getName().equals("onStart")) {
                //config class is the second parameter of onStart
                Class<? extends AbstractNodeConfigurationData> configClassType = getConfigClassFromMethod(1, method);
                if (configClassType != null) {
                    return configClassType;
                }
            }

        }
        // Reached when no declared init or onStart has a parameter typed more specifically than
        // the base config class.
        throw new Exception("Can't find the config class for processor " + processorClassType);
    }

    @Nullable
    private Class<? extends AbstractNodeConfigurationData> getConfigClassFromMethod(int position, @NotNull java.lang.reflect.Method method) {
        var params = method.getParameterTypes();
        // A method too short for the position yields null. For example, onStart with one parameter
        // has nothing at position 1.
        if (params.length <= position) {
            log.warn("Method {}.{} doesn't have a config class param", method.getDeclaringClass(), method);
            return null;
        }

        Class<?> configParamClass = params[position];
        // A parameter of exactly the base config type yields null, so the search moves on to the
        // next method.
        if (!configParamClass.equals(AbstractNodeConfigurationData.class)) {
            //any parameter type other than the base config type is taken as the config class
            log.trace("Config param {}" + " class: {}", method.getParameterCount(), configParamClass);
            return (Class<? extends AbstractNodeConfigurationData>) configParamClass;
        }
        return null;
    }

}
