package com.draradex.workflow.graphql.models;

import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;

import lombok.Getter;
import lombok.Setter;

/**
 * A node category with its label, description and visibility, as sent to the builder.
 */
@Getter
@Setter
public class NodeCategoryDetail {
    private NodeCategory name;
    private String display;
    private String description;
    private boolean show;

    /**
     * Copies the category's values once, so later changes to the category are not reflected. A
     * null category throws NullPointerException at category.display.
     */
    public NodeCategoryDetail(NodeCategory category) {
        this.setName(category);
        this.setDisplay(category.display);
        this.setDescription(category.description);
        this.setShow(category.show);
    }
}
