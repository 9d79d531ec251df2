package com.draradex.workflow.graphql.models.codeeditor;

import lombok.ToString;

/**
 * Code editor context for the auto-complete and definitions queries; everything it needs is in the
 * shared code editor input.
 */
@ToString(callSuper = true)
public class AutoCompleteInput extends CodeEditorAbstractInput {
}
