/*
 * Lists the kinds that a completion item can be tagged with.
 */
package com.draradex.workflow.graphql.models.codeeditor;

public enum CompletionItemKind {
    Function,
    Property,
    Variable,
    Field,
    Enum,
    Class
}
