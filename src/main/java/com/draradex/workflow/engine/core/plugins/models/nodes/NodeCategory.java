/*
 * Palette categories, each with a display name, a description and a show flag that all six
 * constants set true.
 */
package com.draradex.workflow.engine.core.plugins.models.nodes;

/**
 * Node type categories shown in the builder's node palette
 */
public enum NodeCategory {
    /**
     * Declaration order is the sort order: RegisteredNodeType compares category first by enum
     * order, so moving a constant moves its whole group in the palette.
     */
    GENERAL("General", "Triggers and general purpose nodes", true),
    DATASOURCE("Data Sources", "Data sources details", true),
    DATATRANSFORM("Data Changers", "Change and manipulation in the data", true),
    CONVERTER("Converters", "Convert data from type to another type", true),
    FUNCTIONS("Functions", "Control the flow of the data", true),
    DELIVERY("Delivery", "Deliver the data to other systems", true);

    public final String display;
    public final String description;
    public final boolean show;

    NodeCategory(String display, String description, boolean show) {
        this.display = display;
        this.description = description;
        this.show = show;
    }

}
