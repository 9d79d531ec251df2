/*
 * Describes a stored code snippet by name, title, content and tags, with a type that is tied to a
 * folder name.
 */
package com.draradex.workflow.graphql.models.codeeditor;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class CodeSnippet {

    private final String                name;
    private final String                title;
    private final CodeSnippetType       type;
    private final String                content;
    private final List<String>          tags;


    public enum CodeSnippetType {
        ALL("all"), NODE("node"), GLOBAL("global");

        private final String folderName;

        CodeSnippetType(String name) {
            folderName = name;
        }

        /**
         * Matches the exact folder name, and an unknown or null name gives ALL; for example,
         * "node" gives NODE, while "nodes" gives ALL.
         */
        public static CodeSnippetType getByFolderName(String name) {
            for (CodeSnippetType value : values())
                if (value.folderName.equals(name))
                    return value;
            return CodeSnippetType.ALL;
        }
    }
}
