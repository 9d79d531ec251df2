/*
 * Serves the code editor's GraphQL queries. It reads `.d.ts` type files from the workflow config's
 * `editor` folder and snippet `.ts` files from its `snippets` folder, taking each snippet's title
 * and tags from `@title` and `@tags` markers. It also builds autocomplete suggestions from a
 * workflow's temporary compile context, plus plugin function groups for expressions.
 * `codeEditorDefinitions` reuses that autocomplete result and turns each suggestion into a
 * declaration line. Parsed snippets live in a static list that `codeEditorSnippets` fills and
 * reuses.
 */
package com.draradex.workflow.graphql.resolvers.queries.execution;

import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.FileHelper;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.workflow.engine.core.compiler.CompileType;
import com.draradex.workflow.engine.core.compiler.context.TemporaryContext;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.graphql.models.codeeditor.AutoCompleteInput;
import com.draradex.workflow.graphql.models.codeeditor.CodeSnippet;
import com.draradex.workflow.graphql.models.codeeditor.CompletionGroup;
import com.draradex.workflow.graphql.models.codeeditor.CompletionItem;
import com.draradex.workflow.graphql.models.codeeditor.CompletionItemKind;
import com.draradex.workflow.graphql.models.codeeditor.CompletionList;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlowEnvironment;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CodeEditorQuery extends AbstractGraphQLResolver {

  private final static Logger log = LoggerFactory.getLogger(CodeEditorQuery.class);

  private final WorkFlowFactory workFlowFactory;

  /**
   * Shared by all callers; only `codeEditorSnippets` reads or writes it, and that method holds the
   * singleton's lock while doing so.
   */
  private final static List<CodeSnippet> snippets = new ArrayList<>();

  @Inject
  public CodeEditorQuery(@NotNull WorkFlowFactory workFlowFactory) {
    this.workFlowFactory = workFlowFactory;
  }

  /**
   * Walks the `editor` folder at any depth and returns the text of each regular `.d.ts` file, in
   * the order `Files.walk` yields them, with no sorting. An `IOException` from a missing folder
   * reaches the caller.
   */
  public List<String> codeEditorGlobals() throws IOException {

    final var editorHeaderFilesDir = FileHelper.combine(FileHelper.getWorkFlowConfigDir(),
                                                        "editor");

    List<String> contents = new ArrayList<>();

    // Try-with-resources closes the walk stream, which keeps directory handles open until closed.
    try (Stream<Path> walker = java.nio.file.Files.walk(Paths.get(editorHeaderFilesDir))) {
      walker.filter(java.nio.file.Files::isRegularFile)
            .map(Path::toFile)
            .filter(f -> f.getName().endsWith(".d.ts"))
            .forEach(f -> {
              contents.add(FileHelper.readFile(f.getAbsolutePath()));
            });
    }

    return contents;
  }

  @NotNull
  private String findValueInContent(@NotNull String content, String afterParam) {

    var lines = content.split("\n");

    for (String each : lines) {
      if (each.contains(afterParam)) {
        return each.substring(each.lastIndexOf(afterParam) + afterParam.length()).trim();
      }
    }
    return "";
  }

  public synchronized List<CodeSnippet> codeEditorSnippets(DataFetchingEnvironment environment) throws IOException {

    // In production the first filled list is served from then on, and edits to snippet files are
    // not picked up until restart. Elsewhere the list is cleared and rebuilt on every call. The
    // static list is shared, so calls on this singleton take its lock and callers get a copy.
    if (AppConfig.isProd && !snippets.isEmpty()) {
      return new ArrayList<>(snippets);
    }
    // Clearing before the rebuild keeps entries from an earlier call from being added twice.
    snippets.clear();

    var snippetsDir = new File(FileHelper.getWorkFlowConfigDir(), "snippets");

    try (Stream<Path> walker = java.nio.file.Files.walk(snippetsDir.toPath())) {
      walker
        .filter(java.nio.file.Files::isRegularFile)
        .map(Path::toFile)
        .filter(f -> f.getName().endsWith(".ts"))
        .forEach(file -> {
          // The snippet type comes from the name of the file's immediate parent folder, so moving
          // a file between folders changes its type.
          CodeSnippet.CodeSnippetType type = CodeSnippet.CodeSnippetType.getByFolderName(file.getParentFile().getName());
          // For example, `forEach.ts` becomes the name `forEach`.
          String snippetName = file.getName().replace(".ts", "");
          String content = FileHelper.readFile(file.getAbsolutePath());
          List<String> tags = new ArrayList<>();

          //Find Title
          String title = findValueInContent(content, "@title");
          // Without a title the snippet still loads, using its file name as the title.
          if (title.isEmpty()) {
            title = snippetName;
            log.warn("The file {} is missing a @title tag", file);
          }
          //Find Tags
          String tagsString = findValueInContent(content, "@tags");
          if (!tagsString.isEmpty()) {
            // Tags are comma-separated and trimmed, so `@tags loop, array` gives `loop` and
            // `array`.
            for (String s : List.of(tagsString.split(","))) {
              tags.add(s.trim());
            }
          } else {
            log.warn("The file {} is missing a @tags tag", file);
          }

          snippets.add(
            CodeSnippet.builder()
                       .name(snippetName)
                       .title(title)
                       .type(type)
                       .content(content)
                       .tags(tags)
                       .build()
          );

        });
    }

    return new ArrayList<>(snippets);
  }

  /**
   * Goes through `codeEditorAutoComplete`, so the same permission check and error wrapping apply.
   * Only the suggestion map is turned into lines; function groups are not included.
   */
  public List<String> codeEditorDefinitions(
    AutoCompleteInput input,
    DataFetchingEnvironment environment) {

    List<String> finalContent = new ArrayList<>();

    var completionList = codeEditorAutoComplete(input, environment);

    for (CompletionItem item : completionList.getSuggestionMap().values()) {
      finalContent.add(completionItemConst(item));
    }
    return finalContent;
  }

  @NotNull
  private String completionItemConst(@NotNull CompletionItem item) {
    // `Property` items become `const` and every other kind becomes `var`. For example, a
    // `Property` with label `count`, detail `number` and description `Row count` yields a doc
    // comment holding `Row count` followed by `const count: number;`.
    String variableType = (item.getKind().equals(CompletionItemKind.Property)) ? "const" : "var";
    String comment = "/**\n " + item.getDescription() + "\n*/\n";

    return comment + writeVariableLine(variableType, item.getLabel(), item.getDetail());
  }

  @NotNull
  @Contract(pure = true)
  private String writeVariableLine(String varType, String varName, String returnType) {
    return varType + " " + varName + ": " + returnType + ";";
  }


  /**
   * Always loads the workflow's DEV manager and checks `B2DATA_READ` on its parent before opening
   * the temporary context. Any failure, including a denied permission, is rethrown as a
   * `GraphQLException`.
   */
  public CompletionList codeEditorAutoComplete(
    AutoCompleteInput input,
    DataFetchingEnvironment environment
  ) {

    try {

      User user = getUser(environment);
      WorkFlowExecutionManager workFlowExecutionManager = workFlowFactory.get(input.getWorkFlowId(), WorkFlowEnvironment.DEV);

      ACLPermissionCheck.permCheck(workFlowExecutionManager.getWorkFlowParent(),
                                   user,
                                   ACLSubject.B2DATA_READ);

      CompletionList completionList = new CompletionList();

      try (TemporaryContext context = workFlowExecutionManager
        .getCompiler()
        .contexts()
        .getTemporaryContext(user, input)) {

        // Entries carrying a node property are keyed by property id. Other entries are keyed by
        // context key, except those starting `evaluations_`, which are skipped. Because these are
        // map puts, a later entry with an equal key replaces an earlier one.
        context.forEach((key, nodeProperty, contextValue) -> {

          if (nodeProperty != null) {
            putPropAutoComplete(input, completionList, nodeProperty);
          } else if (!key.startsWith("evaluations_")) {
            completionList.getSuggestionMap().put(key,
                                                  CompletionItem.createValue(input.getType(),
                                                                             key,
                                                                             contextValue));
          }
        });

        // Function groups are added only for the `EXPRESSION` compile type. Each plugin
        // function-map key becomes a class item, with that key's map value as its sub items.
        if (input.getType().equals(CompileType.EXPRESSION)) {

          final var functions =
            workFlowFactory.getPluginsSystem().getFunctionsMap();

          for (var s : functions.keySet()) {
            var group = CompletionGroup
              .builder()
              .item(CompletionItem.createClass(input.getType(), s, true))
              .subItems(functions.get(s))
              .build();

            completionList.getGroups()
                          .put(s, group);
          }
        }

        // Returning inside the try-with-resources closes the temporary context once the list is
        // built.
        return completionList;
      }
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  private void putPropAutoComplete(
    @NotNull AutoCompleteInput input,
    @NotNull CompletionList completionList,
    @NotNull NodePropertyValue nodeProperty
  ) {

    var autoCompleteItem = CompletionItem.createFromProperty(input.getType(), nodeProperty,
                                                             "Node Property: ");
    // Keyed by property id, so two values with the same id leave only the last.
    completionList.getSuggestionMap().put(nodeProperty.getId(), autoCompleteItem);
  }
}
