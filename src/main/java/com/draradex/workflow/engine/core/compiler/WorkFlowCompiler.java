/*
 * Evaluates workflow text templates and JEXL scripts against layered contexts, then writes each
 * result back into the context it ran in. The public entry points build a CompileEntity and pass
 * it to executeOnContent. That method renders EXPRESSION entries through the factory's JXLT
 * template engine and runs every other type as a JEXL script. Script formulas may name other
 * formulas; those are computed first, collected in a shared staticValues map and passed to the
 * script as parameters. The two static helpers set up a restricted JEXL engine and a template
 * engine built on it.
 */
package com.draradex.workflow.engine.core.compiler;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.compiler.context.AbstractContext;
import com.draradex.workflow.engine.core.compiler.context.CodeContext;
import com.draradex.workflow.engine.core.compiler.context.ContextRepository;
import com.draradex.workflow.engine.core.compiler.context.NodeContext;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.engine.helpers.WorkFlowConfig;

import it.unimi.dsi.fastutil.ints.IntIterable;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.JxltEngine;
import org.apache.commons.jexl3.internal.Script;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.apache.commons.jexl3.parser.ASTJexlScript;
import org.apache.commons.jexl3.parser.JexlNode;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkFlowCompiler {

    private static final Logger log = LoggerFactory.getLogger(WorkFlowCompiler.class);

    private final WorkFlowExecutionManager manager;
    /**
     * Taken from the manager, so trace and error output go to the execution's own logger.
     */
    private final Logger logger;

    /**
     * One repository per compiler, so every evaluation made through this compiler shares the same
     * cached contexts.
     */
    private final ContextRepository contextRepo;

    /**
     * Marks immediate expressions in templates. It also serves as the quick test in
     * executeExpression: text without this character is returned untouched.
     */
    public static final char EXPRESSION_PREFIX = '$';


    public WorkFlowCompiler(@NotNull final WorkFlowExecutionManager manager) {
        this.manager = manager;
        this.logger = manager.logger();
        this.contextRepo = new ContextRepository(manager);
    }


    /**
     * Properties Compiler initializer
     *
     * @param classLoader Class Loader
     * @return JexlEngine
     */
    public static JexlEngine initJexlEngine(final ClassLoader classLoader) {
        final JexlFeatures features = new JexlFeatures().methodCall(true).script(true).importPragma(false);

        // No expression cache, and scripts can be cancelled. Strict, non-silent, non-safe mode
        // makes unknown variables, methods and null navigation raise errors. Debug information is
        // kept outside production, and the interpreter stack depth is capped at 20.
        final JexlBuilder builder = new JexlBuilder()
            .cache(0)
            .cancellable(true)
            .strict(true)
            .silent(false)
            .safe(false)
            .debug(!AppConfig.isProd)
            .features(features)
            .loader(classLoader)
            .stackOverflow(20);

        // Classes that scripts may use. Their canonical names, plus the six package patterns added
        // below, form the allow list layered over the deny rules.
        final List<Class<?>> allowedList = List.of(
            File.class, InputStream.class, JsonHelper.class, IntIterable.class,
            Logger.class, WorkFlowConfig.class, CodeContext.class, JsonNode.class
        );
        final List<String> allowedCanonical = allowedList.stream().map(Class::getCanonicalName).collect(Collectors.toList());
        allowedCanonical.add("java.lang.*");
        allowedCanonical.add("java.util.*");
        allowedCanonical.add("java.time.*");
        allowedCanonical.add("tech.tablesaw.*");
        allowedCanonical.add("kong.unirest.*");
        allowedCanonical.add("com.draradex.workflow.engine.core.compiler.objects.*");

        // Starts from unrestricted access and then denies, in JEXL permission syntax: whole
        // classes written with empty braces (process, class-loading and security types), the
        // listed System methods, and every class in the reflection, invoke and scripting packages.
        final JexlPermissions basePermissions = JexlPermissions.UNRESTRICTED.compose(
            "java.lang { Runtime {} ProcessBuilder {} Process {} ProcessHandle {} Class {} ClassLoader {}"
                + " SecurityManager {} RuntimePermission {}"
                + " System { exit(); load(); loadLibrary(); setSecurityManager(); setProperty(); setProperties();"
                + " clearProperty(); setIn(); setOut(); setErr(); } }",
            "java.lang.reflect {}",
            "java.lang.invoke {}",
            "javax.script {}"
        );

        // The allow list wraps the deny rules, and the combined permissions are fixed into the
        // engine when it is created.
        return builder.permissions(new JexlPermissions.ClassPermissions(basePermissions, allowedCanonical)).create();
    }

    /**
     * Jexl Text/Expressions compiler
     *
     * @param jexlEngine JexlEngine
     * @return JxltEngine
     */
    public static JxltEngine createJexlTemplateEngine(@NotNull final JexlEngine jexlEngine) {
        // Arguments mean: expressions only with no script lines, no template cache, '$' for
        // immediate expressions and '#' for deferred ones.
        return jexlEngine.createJxltEngine(true, 0, EXPRESSION_PREFIX, '#');
    }

    public ContextRepository contexts() {
        return contextRepo;
    }

    /**
     * Direct Text compiler
     *
     * @param context  Existing context
     * @param type     of compile
     * @param id       of compile
     * @param content  the text to compile
     * @param needBack used vars
     * @return the compiled value and the used vars
     * @throws ExecutionException error
     */
    public EvaluationResult compileTextWithType(
        final AbstractContext context,
        final CompileType type,
        final String id,
        @NotNull final String content,
        final boolean needBack
    ) throws ExecutionException {
        // A null id falls back to "Text". Because executeOnContent stores every result under the
        // entry id, untitled evaluations overwrite one another's "Text" variable in the context.
        final CompileEntity entry = CompileEntity.builder()
            .type(type).id(id != null ? id : "Text")
            .content(content)
            .fromEvaluation(needBack)
            .build();

        // No static values are passed, so SCRIPT content runs without parameters. needBack both
        // marks the entry and asks for the names of the variables used.
        return executeOnContent(
            context,
            entry,
            null, needBack
        );
    }

    /**
     * Eval Expression (Inside a NODE)
     *
     * @param iteration  -
     * @param nodeId     -
     * @param expression -
     * @throws ExecutionException if failed
     */
    public Object evalExpression(
        final WorkFlowExecutionIteration iteration, final String nodeId,
        final String expressionId,
        @NotNull final String expression
    ) throws ExecutionException {
        // Cached per iteration and node. A null iteration gives a trigger context built from the
        // global context.
        NodeContext context = contextRepo.getNodeContext(iteration, nodeId);

        CompileEntity entry = CompileEntity.builder().type(CompileType.EXPRESSION)
            .id(expressionId != null ? expressionId : "Text")
            .content(expression)
            .fromEvaluation(false)
            .build();

        // Because fromEvaluation is false, a JEXL failure comes back wrapped in an
        // ExecutionException.
        final EvaluationResult result = executeOnContent(
            context,
            entry,
            null, false
        );
        return result.getValue();
    }


    /**
     * Single script and compiler
     *
     * @param iteration  - Current Iteration
     * @param originalId - Node id used to look up the context
     * @param iterationId- Id under which the result is stored in the context
     * @param script     - Script to execute
     * @throws ExecutionException failed
     */
    public Object evalScript(
        final WorkFlowExecutionIteration iteration,
        final String originalId,
        final String iterationId,
        @NotNull final String script,
        final ImmutableMap<String, String> needsToBeTranslate,
        final HashMap<String, Object> staticValues
    ) throws ExecutionException {
        // needsToBeTranslate maps formula names to their source. Any of those names the script
        // references is computed before the script runs.
        CompileEntity entry = CompileEntity.builder()
            .type(CompileType.SCRIPT).id(iterationId).content(script)
            .expressions(needsToBeTranslate)
            .build();

        // The context is found by originalId, but the result is stored under iterationId, so one
        // node context can hold several results. staticValues is filled in place with each formula
        // computed, so the caller's map grows during the call.
        final NodeContext context = contextRepo.getNodeContext(iteration, originalId);
        return executeOnContent(context, entry, staticValues, false).getValue();
    }


    /**
     * Execute Formula on Global or Iteration Context
     *
     * @param nodeContext    Parent Context
     * @param original       Formula
     * @param fromEvaluation does it come for Eval room
     * @return Value that evaluated
     */
    private EvaluationResult executeExpression(
        final AbstractContext nodeContext, @NotNull final String original, final boolean fromEvaluation
    ) {
        String formula = original;
        Set<String> usedVariables = null;

        // Only text containing '$' goes through the template engine. Anything else is returned as
        // given, with usedVariables left null.
        if (formula.indexOf(EXPRESSION_PREFIX) > -1) {
            /*Support for Windows paths with Double Slash*/
            formula = formula.startsWith("\\") ? '\\' + formula : formula;
            // Each run of one or two backslashes is rewritten as exactly two. Text starting with a
            // backslash first gets one more in front, so a single leading backslash ends as two
            // and a leading pair ends as four.
            formula = formula.replaceAll("\\\\{1,2}", Matcher.quoteReplacement("\\\\"));

            final StringWriter stringWriter = new StringWriter();
            // A fresh template is parsed on every call, since the template engine keeps no cache.
            final JxltEngine.Template expression = manager.getWorkFlowFactory().getJexlTemplateEngine().createTemplate(formula);
            // Rendering writes into the buffer. Under the strict engine, an unknown variable
            // raises JexlException here.
            expression.evaluate(nodeContext, stringWriter);
            if (fromEvaluation) {
                usedVariables = new HashSet<>();
                // Each variable path is flattened into its segments, so a reference to a.b adds
                // both a and b.
                for (final List<String> strings : expression.getVariables()) {
                    usedVariables.addAll(strings);
                }
            }
            formula = stringWriter.toString();
        }
        return EvaluationResult.builder().value(formula).usedVariables(usedVariables).build();
    }

    /**
     * Builds a name-sorted map from each variable path, joined with dots, to its value in the
     * context. For example, the path [user, name] becomes the key user.name and is looked up as
     * that whole string.
     */
    private Map<String, Object> collectVars(final JexlScript script, final JexlContext context) {
        final Set<List<String>> variablePaths = script.getVariables();
        Map<String, Object> vars = new TreeMap<>();
        for (final List<String> path : variablePaths) {
            final StringBuilder joined = new StringBuilder();
            for (final String s : path) {
                if (joined.length() > 0) {
                    joined.append('.');
                }
                joined.append(s);
            }
            String name = joined.toString();
            vars.put(name, context.get(name));
        }
        return vars;
    }

    /**
     * For each variable segment the script references, computes the matching formula in usedVars
     * unless staticValues already holds it, stores the result in staticValues, and reports whether
     * anything was added. Each nested formula runs with the map minus its own name, so the map
     * shrinks by one per level and even a cycle recurses no deeper than the map's size. Example:
     * script "x * 2" with usedVars {x: "3 + 1"} adds x=4 and returns true.
     */
    private boolean compileUsedVariables(
        @NotNull final AbstractContext nodeContext,
        final ImmutableMap<String, String> usedVars,
        final HashMap<String, Object> staticValues,
        @NotNull final Set<List<String>> currentUsedVars,
        final boolean fromEvaluation
    ) throws ExecutionException {
        boolean hasChanges = false;
        if (!currentUsedVars.isEmpty()) {
            for (final List<String> strings : currentUsedVars) {
                if (!strings.isEmpty()) {
                    for (final String variable : strings) {
                        if (!staticValues.containsKey(variable)) {
                            if (usedVars.containsKey(variable)) {
                                final HashMap<String, String> withoutCurrentFormula = new HashMap<>(usedVars);
                                withoutCurrentFormula.remove(variable);

                                final CompileEntity entry = CompileEntity.builder()
                                    .type(CompileType.SCRIPT)
                                    .id(variable)
                                    .content(usedVars.get(variable))
                                    .expressions(ImmutableMap.copyOf(withoutCurrentFormula))
                                    .build();

                                final EvaluationResult result = executeOnContent(
                                    nodeContext,
                                    entry,
                                    staticValues,
                                    fromEvaluation
                                );
                                // The nested executeOnContent call has also written this value
                                // into the context under the formula name.
                                staticValues.put(variable, result.getValue());
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
        }
        return hasChanges;
    }

    /**
     * With static values, their keys become the script's parameter names in the map's iteration
     * order. execute later passes values() in that same order, and the two only match while the
     * map stays unchanged in between.
     */
    private Script initScriptObject(final String script, final HashMap<String, Object> staticValues) {
        return (Script) (
            staticValues == null
                ? manager.getWorkFlowFactory().getJexl().createScript(script)
                : manager.getWorkFlowFactory().getJexl().createScript(script, staticValues.keySet().toArray(new String[0]))
        );
    }

    /**
     * Executing a JEXL expression or script on the given context
     *
     * @param nodeContext    parent's context that need to enrich for this node
     * @param entry          combination of code-types that need to evaluate
     * @param staticValues   static values
     * @param fromEvaluation used vars
     * @return evaluated
     * @throws ExecutionException if failed
     */
    @NotNull
    private EvaluationResult executeOnContent(
        @NotNull final AbstractContext nodeContext,
        @NotNull final CompileEntity entry,
        final HashMap<String, Object> staticValues,
        final boolean fromEvaluation
    ) throws ExecutionException {
        try {
            final long startTime = TextHelper.startTime();
            EvaluationResult result;

            // EXPRESSION entries are rendered as templates; every other type, SCRIPT included,
            // runs as a JEXL script.
            if (entry.getType().equals(CompileType.EXPRESSION)) {
                result = executeExpression(nodeContext, entry.getContent(), fromEvaluation);
            } else {
                Script script = initScriptObject(entry.getContent(), staticValues);

                // Formulas are resolved only when the entry carries some, and staticValues must
                // then be non-null because it is read and filled.
                if (entry.getExpressions() != null && !entry.getExpressions().isEmpty()) {
                    /*
                     * Condition: Script has the 'entry.getExpressions()' inside his internal content
                     * Action: The 'entry.getContent()' to include the entry formula that need to compute before
                     * e.g a + $b = 10
                     * param $b = 5 will transform into (script) a + 5 = 10
                     **/
                    final boolean changed = compileUsedVariables(nodeContext,
                        entry.getExpressions(),
                        staticValues,
                        script.getVariables(),
                        fromEvaluation
                    );
                    // The parameter list was fixed when the script was created. Without recreating
                    // it, the values array passed to execute would not line up with the parameter
                    // names.
                    if (changed) {
                        /*Recreate the script with the new static values as parameters*/
                        script = initScriptObject(entry.getContent(), staticValues);
                    }
                }
                // Global variable names are collected only on request, through the reflective AST
                // walk below.
                Set<String> usedVars = null;
                if (fromEvaluation) {
                    usedVars = scriptLocalDefinedVars(script);
                }

                // Values are passed by position, matching the parameter order set in
                // initScriptObject.
                Object computedValue = (staticValues == null)
                    ? script.execute(nodeContext)
                    : script.execute(nodeContext, staticValues.values().toArray());

                result = EvaluationResult.builder()
                    .value(FlowDataType.checkProblematicTypes(computedValue))
                    .usedVariables(usedVars)
                    .build();
            }
            // Every result, from an expression or a script, is stored under the entry id so later
            // evaluations in this context can read it by that name.
            nodeContext.set(entry.getId(), result.getValue());

            if (logger.isTraceEnabled()) {
                logger.trace("Computed {} from value: '{}' to Result: '{}' (Took: {})",
                    entry.getId(),
                    entry.getContent(),
                    result,
                    TextHelper.endTime(startTime)
                );
            }
            return result;
        } catch (JexlException runE) {
            // Evaluation callers receive the raw JexlException. Other callers get an
            // ExecutionException whose message holds the entry id and the trimmed JEXL message.
            if (fromEvaluation) {
                throw runE;
            }
            throw new ExecutionException("Property Evaluation " + entry.getId() + " failed, Error: " + getJexlExceptionMessage(runE), runE);
        } catch (Throwable e) {
            // Anything else ends up here and is rethrown as a RuntimeException after logging the
            // entry. This includes reflection failures and an ExecutionException thrown by a
            // nested formula.
            logger.error("Error while evaluating {}", entry, e);
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private Set<String> scriptLocalDefinedVars(@NotNull final Script script) throws
        NoSuchMethodException,
        InvocationTargetException,
        IllegalAccessException {
        // The AST root is read through the class's declared getScript method, made accessible by
        // reflection. Failures propagate as the checked reflection exceptions.
        final Class<?> clazz = script.getClass();
        final Method retrieveItems = clazz.getDeclaredMethod("getScript");
        retrieveItems.setAccessible(true);
        final ASTJexlScript internalScript = (ASTJexlScript) retrieveItems.invoke(script);

        final Set<String> usedVariables = getUsedVariables(script, internalScript);

        logger.debug("UsedVariables: {}, Variables: {}", JsonHelper.toJson(usedVariables), JsonHelper.toJson(script.getVariables()));

        return usedVariables;
    }

    /**
     * Walks the AST depth first, collecting the text of each leaf flagged as a global variable,
     * meaning a name not bound as a script local or parameter. Inner nodes are never added
     * themselves.
     */
    @NotNull
    private Set<String> getUsedVariables(@NotNull final Script script, @NotNull final JexlNode node) {

        final Set<String> allVars = new HashSet<>();

        if (node.jjtGetNumChildren() > 0) {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                final JexlNode child = node.jjtGetChild(i);
                allVars.addAll(getUsedVariables(script, child));
            }
        } else {
            if (node.isGlobalVar()) {
                allVars.add(node.toString());
                logger.debug("- Global Var {}, Value: {}", node, node.jjtGetValue());
            }
        }

        return allVars;
    }

    /**
     * Uses the cause's message when there is a cause. Otherwise it keeps the text after the first
     * colon, trimmed: "where: bad token" gives "bad token". A message with no colon is kept whole,
     * because indexOf returns -1.
     */
    public String getJexlExceptionMessage(@NotNull final JexlException runE) {
        if (runE.getCause() != null)
            return runE.getCause().getMessage();
        else
            return runE.getMessage().substring(runE.getMessage().indexOf(":") + 1).strip();
    }
}
