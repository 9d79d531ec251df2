/*
 * Holds the shared fields of a code editor request and turns its raw property inputs into
 * NodePropertyValue objects. Global inputs are recorded as created by SYSTEM and node inputs by
 * the requesting user's username, and both go through the same conversion. Lombok supplies
 * getters, setters and toString.
 */
package com.draradex.workflow.graphql.models.codeeditor;

import com.draradex.workflow.engine.core.compiler.CompileType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import models.users.User;

import org.jetbrains.annotations.NotNull;

@Getter
@Setter
@ToString
abstract public class CodeEditorAbstractInput {

    private Long workFlowId;
    private String iterationId;
    private String processId;
    private List<String> previousNodes;

    private List<PropertyInput> inputGlobalProperties;
    private String contextId;
    private List<PropertyInput> inputNodeProperties;
    private CompileType type;

    public List<NodePropertyValue> getGlobalProperties() {
        return getPropertiesAsValues(this.getInputGlobalProperties(), "SYSTEM");
    }
    public List<NodePropertyValue> getNodeProperties(@NotNull User user) {
        return getPropertiesAsValues(this.getInputNodeProperties(), user.getUsername());
    }
    /**
     * Copies each input, in list order, into a new list; the input list must not be null or the
     * loop throws, and an empty list gives an empty result. The last two arguments to
     * copyFromInput are always passed as null here.
     */
    @NotNull
    private List<NodePropertyValue> getPropertiesAsValues(
            @NotNull final List<PropertyInput> propertiesInput,
            final String createdBy)
    {
        final List<NodePropertyValue> values = new ArrayList<>();
        for (final PropertyInput value : propertiesInput) {
            final NodePropertyValue propValue = NodePropertyValue.copyFromInput(value, createdBy, null, null);
            values.add(propValue);
        }
        return values;
    }

}
