/*
 * Pairs one completion item with a collection of sub-items; the class is serializable and built
 * through Lombok's builder.
 */
package com.draradex.workflow.graphql.models.codeeditor;

import java.io.Serializable;
import java.util.Collection;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class CompletionGroup implements Serializable {
    private CompletionItem                  item;
    private Collection<CompletionItem>      subItems;
}
