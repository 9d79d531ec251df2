/*
 * Collects completion items and groups in maps keyed by string; each accessor returns a new list
 * of the values, in HashMap iteration order.
 */
package com.draradex.workflow.graphql.models.codeeditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Data;

@Data
public class CompletionList {

    private HashMap<String, CompletionItem> suggestionMap = new HashMap<>();
    private HashMap<String, CompletionGroup> groups = new HashMap<>();

    public List<CompletionItem> suggestions() {
        return new ArrayList<>(suggestionMap.values());
    }
    public List<CompletionGroup> groups() {
        return new ArrayList<>(groups.values());
    }

}
