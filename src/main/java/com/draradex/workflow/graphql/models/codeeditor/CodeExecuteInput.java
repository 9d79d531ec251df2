package com.draradex.workflow.graphql.models.codeeditor;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Code editor request to run a script or expression; content is the source to evaluate.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CodeExecuteInput extends CodeEditorAbstractInput {
    /**
     * Printed by toString along with the shared input fields.
     */
    private String content;
}
