/*
 * GraphQL mutation that evaluates script or expression text from the UI code editor with a
 * workflow's DEV compiler, and returns either the computed value with its detected type or an
 * error message with a position. executeScript loads a read-only session and the DEV execution
 * manager, checks read permission, opens a temporary context, records the node property inputs,
 * then compiles and times the text. Jexl errors go through getErrorResults, which uses
 * getScriptDetailedError for the message and converts the location to 1-based columns. Other
 * failures during compilation give a failed result at position 0, while failures before
 * compilation are rethrown as GraphQLException.
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.workflow.engine.core.compiler.CompileType;
import com.draradex.workflow.engine.core.compiler.EvaluationResult;
import com.draradex.workflow.engine.core.compiler.WorkFlowCompiler;
import com.draradex.workflow.engine.core.compiler.context.TemporaryContext;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.graphql.models.codeeditor.CodeExecuteInput;
import com.draradex.workflow.graphql.models.codeeditor.CodeExecuteResults;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlowEnvironment;

import org.apache.commons.jexl3.JexlException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CodeEditorMutation extends AbstractGraphQLMutationResolver {

  private static final Logger log = LoggerFactory.getLogger(CodeEditorMutation.class);

  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;

  @Inject
  public CodeEditorMutation(@NotNull WorkFlowFactory workFlowFactory) {
    this.workFlowFactory = workFlowFactory;
    // The session loader is taken once from the factory and reused by every call.
    this.sessionLoader = workFlowFactory.getSessionLoader();
  }

  /**
   * Execute script request from the UI code editor
   *
   * @param input codeExecuteInput
   * @param environment Data fetching environment
   * @return CodeExecuteResults
   */
  public CodeExecuteResults executeScript(CodeExecuteInput input,
      DataFetchingEnvironment environment) {
    try {
      User user = getUser(environment);
      WorkFlowSession session = this.sessionLoader.readOnlySession(input.getWorkFlowId());

      WorkFlowExecutionManager workFlowExecutionManager =
          this.workFlowFactory.get(
              input.getWorkFlowId(),
              WorkFlowEnvironment.DEV
          );

      // Permission is checked against the workflow parent before anything is compiled; a denial is
      // thrown and wrapped by the outer catch.
      ACLPermissionCheck.permCheck(workFlowExecutionManager.getWorkFlowParent(), user,
          ACLSubject.B2DATA_READ);

      WorkFlowCompiler compiler = workFlowExecutionManager.getCompiler();

      List<NodePropertyValue> nodeProperties = input.getNodeProperties(user);
      // try-with-resources closes the temporary context after both success and error results are
      // built.
      try (TemporaryContext context = compiler.contexts().getTemporaryContext(user, input)) {
        // The property inputs are echoed back in success and failure results, so the editor can
        // show the variable values it used.
        List<CodeExecuteResults.CodeExecutionInput> inputs = new ArrayList<>();
        for (NodePropertyValue nodePropertyValue : nodeProperties) {
          inputs.add(CodeExecuteResults.CodeExecutionInput
              .builder()
              .var(nodePropertyValue.getId())
              .dataType(nodePropertyValue.getDataType())
              .value(nodePropertyValue.asJson())
              .comment(nodePropertyValue.getComment())
              .build());
        }
        EvaluationResult result;
        try {
          long startTime = TextHelper.startTime();
          // The compiled unit is named from the process id, so process 7 compiles as
          // "evaluations_7".
          result = compiler.compileTextWithType(
              context,
              input.getType(),
              "evaluations_" + input.getProcessId(),
              input.getContent(),
              true
          );
          Object computedValue = result.getValue();

          // Only EXPRESSION results are turned into text, with CRLF pairs replaced by HTML breaks:
          // "a\r\nb" becomes "a<br>b", while a lone "\n" is kept.
          if(input.getType().equals(CompileType.EXPRESSION)){
            computedValue = computedValue.toString().replaceAll("\r\n", "<br>");
          }

          // Falls back to String when javaObjectType cannot classify the value.
          FlowDataType detectedType = FlowDataType.String;
          try{
            detectedType = FlowDataType.javaObjectType(computedValue);
          }catch (Exception e){
            log.warn("Unknown datatype {}", computedValue.getClass());
          }

          return CodeExecuteResults
              .builder()
              .success(true)
              .inputs(inputs)
              .computedValue(computedValue)
              .dataType(detectedType)
              .usedVariables(result.getUsedVariables())
              .executionTime(TextHelper.endTime(startTime))
              .build();
        } catch (JexlException runE) {
          return this.getErrorResults(session, user, inputs, input.getContent(), runE);
        } catch (Exception e) {
          session.error(user, "Failed while execution script {}", input, e);
          return CodeExecuteResults
              .builder()
              .success(false)
              .inputs(inputs)
              .errorMsg(e.getMessage())
              .errorLine(0)
              .errorStartCol(0)
              .errorEndCol(0)
              .build();
        }
      }
    } catch (Exception e) {
      throw new GraphQLException(e);
    }

  }

  /**
   * Prefers the cause's message. Otherwise it keeps the message text after its first colon, so
   * "prefix: bad token" gives "bad token"; with no colon, indexOf returns -1 and the whole message
   * is kept.
   */
  private String getScriptDetailedError(@NotNull JexlException runE) {
    String error;
    if (runE.getCause() != null) {
      error = runE.getCause().getMessage();
    } else {
      error = runE.getMessage().substring(runE.getMessage().indexOf(":") + 1).strip();
    }
    // error can be null only when the cause's message is null; then the exception detail is used,
    // or a generic text when the detail is empty.
    if (error != null) {
      // Adds a hint that running the node first may put the missing value into the context.
      if (error.contains("is undefined")) {
        error = error + " Could be an execution of the node will fill this property value in the context, try execute it first and then try again.";
      }
    } else {
      error = (runE.getDetail() != null && !runE.getDetail().isEmpty()) ? runE.getDetail() : "Unknown error check the workflow logs, for more details";
    }
    return error;
  }

  private CodeExecuteResults getErrorResults(
      @NotNull WorkFlowSession session,
      User user,
      List<CodeExecuteResults.CodeExecutionInput> inputs,
      String content,
      @NotNull JexlException runE
  ) {

    String error = getScriptDetailedError(runE);
    int line = runE.getInfo().getLine();
    int column = runE.getInfo().getColumn();
    // Without location detail, start and end both fall back to the reported column.
    int startCol = (runE.getInfo().getDetail() != null) ? runE.getInfo().getDetail().start() : column;
    int endCol = (runE.getInfo().getDetail() != null) ? runE.getInfo().getDetail().end() : column;
    // get the relative end location
    endCol = column + (endCol - startCol);

    session.debug(
        user,
        "Script {}, Message: {}, Line: {}, Col: {} - {}",
        content,
        error,
        line,
        startCol,
        endCol
    );

    // Columns are shifted to 1-based. For example, column 10 with detail 4 to 9 gives endCol 10 +
    // 5 = 15 and reports start 5, end 16; without detail both report 11.
    return CodeExecuteResults
        .builder()
        .success(false)
        .inputs(inputs)
        .dataType(null)
        .errorMsg(error)
        .errorLine(line)
        .errorStartCol(startCol + 1)
        .errorEndCol(endCol + 1)
        .build();
  }
}
