/*
 * Reads one node definition from a plugin's Typesafe Config block into fields that are set once in
 * the constructor. The title, description, order and ui paths must be present, while enabled
 * defaults to true when it is absent. The node root is the plugin root with the node id appended,
 * and only boolean and string entries under "extra" are kept, each converted to a JSON node.
 */
package com.draradex.workflow.engine.core.plugins.models.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SuitePluginNode {

    private final String id;
    private final String title;
    private final String description;
    private final boolean enabled;
    private final int order;
    private final NgConfig ui;
    private final Map<String, JsonNode> extras = new HashMap<>();
    private final Path nodeRoot;

    public SuitePluginNode(
            @NotNull Path pluginRoot,
            String id, @NotNull Config nodeConfigs) {
        this.id = id;
        this.title = nodeConfigs.getString("title");
        this.description = nodeConfigs.getString("description");
        // A missing "enabled" path yields true, so only an explicit false disables the node.
        this.enabled = !nodeConfigs.hasPath("enabled") || nodeConfigs.getBoolean("enabled");
        this.order = nodeConfigs.getInt("order");
        this.ui = new NgConfig(nodeConfigs.getConfig("ui"));
        // For example, a pluginRoot of /plugins/p1 with id csv gives /plugins/p1/csv.
        this.nodeRoot = Path.of(pluginRoot.toString(), id);


        if (nodeConfigs.hasPath("extra")) {
            Config _extras = nodeConfigs.getConfig("extra");
            // Config.entrySet lists leaf values under dotted path keys, so a nested extra.a.b
            // arrives here with key "a.b". Numbers, lists and other value types match neither
            // branch and are dropped.
            _extras.entrySet().forEach(entry -> {
                String key = entry.getKey();
                ConfigValueType valueType = entry.getValue().valueType();
                if (valueType.equals(ConfigValueType.BOOLEAN)) {
                    boolean value =  Boolean.parseBoolean(entry.getValue().render());
                    extras.put(key, JsonHelper.toJson(value));
                } else if (valueType.equals(ConfigValueType.STRING)) {
                    String value = entry.getValue().render();
                    extras.put(key, JsonHelper.toJson(value));
                }
            });
        }

    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getOrder() {
        return order;
    }

    public NgConfig getUi() {
        return ui;
    }

    /**
     * Returns the map itself, so changes a caller makes are visible through this node.
     */
    public Map<String, JsonNode> getExtras() {
        return extras;
    }

    public Path getNodeRoot() {
        return nodeRoot;
    }

    @Override
    public String toString() {
        return "SuitePluginNode(" +
                "id=" + getId() +
                ", title=" + getTitle() +
                ", description=" + getDescription() +
                ", enabled=" + isEnabled() +
                ", order=" + getOrder() +
                ", ui=" + getUi() +
                ", extras=" + getExtras() +
                ", nodeRoot=" + getNodeRoot() +
                ")";
    }
}
