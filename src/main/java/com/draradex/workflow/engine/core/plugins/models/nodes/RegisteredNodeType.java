/*
 * Describes one registered node type by combining values passed in from its processor's annotation
 * with the title, description, order and ui block of its plugin configuration. The constructor
 * copies these, reads the config with defaults, and derives the port flags and the input and
 * output data types from the port list. After that the object only answers questions: input port
 * type, licence, file paths, and a sort order that groups the palette by category. Identity is the
 * id alone, both for equals and as compareTo's last tie-break.
 */
package com.draradex.workflow.engine.core.plugins.models.nodes;

import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodePort;
import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeLicenseType;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorMultipleInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodePortType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.Any;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.utils.DataTypeConverter;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node type registered in the system: the {@link com.draradex.workflow.engine.core.processor.annotations.NodeProcessor}
 * annotation of its processor class plus the node block of its plugin configuration
 * (title, description, order, ui).
 */
@Getter
public class RegisteredNodeType implements Comparable<RegisteredNodeType> {

    /**
     * Example: two DATASOURCE types with order 0 titled "CSV" and "API" sort API before CSV; only
     * equal titles reach the id comparison, which keeps types with distinct ids from comparing as
     * 0.
     */
    private static final Comparator<RegisteredNodeType> ORDER = Comparator
            .comparing(RegisteredNodeType::getCategory)
            .thenComparingInt(RegisteredNodeType::getOrder)
            .thenComparing(RegisteredNodeType::getTitle)
            .thenComparing(RegisteredNodeType::getId);

    private final String pluginDirectory;
    private final String id;
    /**
     * Optional override for getUpperCaseId; null or empty means the value is derived from id.
     */
    private final String idUnderscore;
    private final String title;
    private final String description;
    private final int order;
    private final NgConfig ngConfig;

    private final Class<? extends AbstractNodeProcessor<?, ?, ?, ?>> processorClassType;
    private final Class<? extends AbstractNodeConfigurationData> configClassType;
    private final Class<? extends AbstractNodeConnectionData> outputConnectionClassType;

    private final NodeCategory category;
    private final NodeLicenseType license;
    private final NodeTriggerType triggerType;
    /**
     * Whether the type can only run as a trigger; this is separate from trigger(), which reads
     * triggerType instead.
     */
    private final boolean triggerOnly;

    private final Class<? extends AbstractData> inputDataType;
    private final Class<? extends AbstractData> outputDataType;

    private final List<NodePort> ports;
    private final List<NodePropertyValue> systemProperties;

    private final boolean hasInputPorts;
    private final boolean hasOutputPorts;
    /**
     * One of the ports takes any data type ({@link Any})
     */
    private final boolean hasGenericPort;
    /**
     * The node can run in a manually started iteration (trigger-only nodes can't)
     */
    private final boolean startManually;

    public RegisteredNodeType(
            String pluginDirectory,
            @NotNull Config nodeConfigs,
            String id,
            String idUnderscore,
            Class<? extends AbstractNodeProcessor<?, ?, ?, ?>> processorClassType,
            Class<? extends AbstractNodeConfigurationData> configClassType,
            Class<? extends AbstractNodeConnectionData> outputConnectionClassType,
            NodeCategory category,
            NodeLicenseType license,
            NodeTriggerType triggerType,
            boolean triggerOnly,
            Class<? extends AbstractData> inputDataType,
            Class<? extends AbstractData> outputDataType,
            List<NodePort> ports,
            List<NodePropertyValue> systemProperties) {

        this.pluginDirectory = pluginDirectory;
        this.id = id;
        this.idUnderscore = idUnderscore;
        // Typesafe Config's getString throws when the path is missing, so every node block must
        // set title; the keys below fall back to "", 0 and an empty ui config.
        this.title = nodeConfigs.getString("title");
        this.description = nodeConfigs.hasPath("description") ? nodeConfigs.getString("description") : "";
        this.order = nodeConfigs.hasPath("order") ? nodeConfigs.getInt("order") : 0;
        // An empty config makes NgConfig's hasPath checks fail, so both ui flags come out false.
        this.ngConfig = new NgConfig(nodeConfigs.hasPath("ui") ? nodeConfigs.getConfig("ui") : ConfigFactory.empty());

        this.processorClassType = processorClassType;
        this.configClassType = configClassType;
        this.outputConnectionClassType = outputConnectionClassType;
        this.category = category;
        this.license = license;
        this.triggerType = triggerType;
        this.triggerOnly = triggerOnly;
        // ports must be assigned before the dataType calls at the end of the constructor, because
        // firstPort streams this field.
        this.ports = ports;
        this.systemProperties = systemProperties;

        // Each flag scans the list on its own; an empty port list leaves all three false.
        this.hasInputPorts = ports.stream().anyMatch(port -> port.getDirection() == NodePortDirection.INPUT);
        this.hasOutputPorts = ports.stream().anyMatch(port -> port.getDirection() == NodePortDirection.OUTPUT);
        this.hasGenericPort = ports.stream().anyMatch(port -> Any.class.equals(port.getPortClass()));
        // startManually is the negation of triggerOnly, fixed at construction.
        this.startManually = !triggerOnly;

        // The annotation types default to EmptyData, then the data type is the class of the first
        // port in that direction
        this.inputDataType = dataType(inputDataType, NodePortDirection.INPUT);
        this.outputDataType = dataType(outputDataType, NodePortDirection.OUTPUT);
    }

    private Class<? extends AbstractData> dataType(Class<? extends AbstractData> declared, NodePortDirection direction) {
        // A null declared type is handled like EmptyData. Example: declared EmptyData with input
        // ports [DataFrame a, NodeFile b] gives DataFrame; with no input ports the result stays
        // EmptyData; any other declared class is kept as it is.
        if (declared != null && !EmptyData.class.equals(declared)) {
            return declared;
        }
        NodePort port = firstPort(direction);
        return port != null ? port.getPortClass() : EmptyData.class;
    }

    @Nullable
    private NodePort firstPort(NodePortDirection direction) {
        // List order decides which port counts as first; no match returns null rather than
        // throwing.
        return ports.stream()
                .filter(port -> port.getDirection() == direction)
                .findFirst()
                .orElse(null);
    }

    /**
     * Upper underscore form of the id (prefix of the node's FILE/CONTENT properties), e.g.
     * "ServerFileRead" becomes "SERVER_FILE_READ"; the annotation's IdUnderscore wins when set.
     */
    public String getUpperCaseId() {
        // An empty idUnderscore counts as unset, so the conversion of id is used instead.
        if (idUnderscore != null && !idUnderscore.isEmpty()) {
            return idUnderscore;
        }
        return DataTypeConverter.toUpperCase(id);
    }

    /**
     * @return true for trigger node types
     */
    public boolean trigger() {
        // Only triggerType decides this; triggerOnly is not consulted.
        return triggerType != NodeTriggerType.NONE;
    }

    /**
     * @return name of the first output port, null when the node has none
     */
    @Nullable
    public String firstOutputPortName() {
        NodePort port = firstPort(NodePortDirection.OUTPUT);
        return port != null ? port.getName() : null;
    }

    public NodePortType getInputPortType() {
        // isAssignableFrom also accepts processors that implement the interface through a
        // superclass; every other processor takes a single input.
        return NodeProcessorMultipleInputs.class.isAssignableFrom(processorClassType)
                ? NodePortType.MULTIPLE : NodePortType.SINGLE;
    }

    /**
     * A file of this node type inside its plugin folder: {@code <pluginDirectory>/<id>/<fileName>}
     */
    public File getFullFilePath(String fileName) {
        // Example: pluginDirectory "/opt/plugins/io", id "ServerFileRead" and fileName "icon.svg"
        // give /opt/plugins/io/ServerFileRead/icon.svg; the file is not checked for existence.
        return Path.of(pluginDirectory, id, fileName).toFile();
    }

    /**
     * Licence check of the node type, decided by the licence the node needs
     */
    public boolean licensed() {
        // license must be set, since switching on a null enum throws NullPointerException;
        // B2OUTPUT is checked with hasB2dataOrB2OutputLicense, while B2DATA and any other constant
        // fall to hasB2DataLicense.
        switch (license) {
            case B2OUTPUT:
                return WorkFlowFactory.hasB2dataOrB2OutputLicense();
            case B2DATA:
            default:
                return WorkFlowFactory.hasB2DataLicense();
        }
    }

    @Override
    public int compareTo(@NotNull RegisteredNodeType other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only the id counts, so two registrations with the same id are equal and collapse to one
        // entry in a set or as a map key.
        return Objects.equals(id, ((RegisteredNodeType) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to match equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Prints the processor by class name and omits ports, system properties, data types and
        // the ui settings.
        return "RegisteredNodeType(" +
                "id=" + id +
                ", title=" + title +
                ", category=" + category +
                ", processor=" + (processorClassType != null ? processorClassType.getName() : null) +
                ", triggerType=" + triggerType +
                ", triggerOnly=" + triggerOnly +
                ", license=" + license +
                ", pluginDirectory=" + pluginDirectory +
                ")";
    }
}
