/*
 * Root of the context chain: it is built with a null parent and answers lookups from two sources.
 * The first is a static table of class objects shared by all instances; the second is a
 * per-instance map of helper objects filled once from the workflow manager and its configs. get
 * and has look in the static table first, then in the instance map. Writes are refused: set only
 * logs a warning and stores nothing, so the contents stay as the constructor left them. Iteration
 * and node id are fixed at 0 and null because this level belongs to no iteration or node.
 */
package com.draradex.workflow.engine.core.compiler.context;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.core.helpers.NSystem;
import com.draradex.workflow.engine.core.compiler.objects.DbUtil;
import com.draradex.workflow.engine.core.compiler.objects.GeneralDateUtil;
import com.draradex.workflow.engine.core.compiler.objects.HttpUtil;
import com.draradex.workflow.engine.core.compiler.objects.InstantUtil;
import com.draradex.workflow.engine.core.compiler.objects.LocalDateTimeUtil;
import com.draradex.workflow.engine.core.compiler.objects.LocalDateUtil;
import com.draradex.workflow.engine.core.compiler.objects.LocalTimeUtil;
import com.draradex.workflow.engine.core.compiler.objects.NumericUtil;
import com.draradex.workflow.engine.core.compiler.objects.PropertyUtil;
import com.draradex.workflow.engine.core.compiler.objects.StateUtil;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.helpers.JsonHelper;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kong.unirest.GetRequest;
import kong.unirest.HttpRequest;
import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.MultipartBody;

import models.workflow.builder.configs.WorkFlowConfigs;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.Row;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;

/**
 *
 * Root inner context
 */
public class ExecutionContext extends AbstractContext {

    private final static Logger log = LoggerFactory.getLogger(ExecutionContext.class);
    /**
     * Static, so every instance exposes the same entries; the values are Class objects rather than
     * instances, registered once when the class is loaded.
     */
    public final static Map<String, Object> RESERVED_VARS = new HashMap<>();
    /**
     * Per-instance helpers built from one manager; in this class only the constructor writes to
     * it.
     */
    private final Map<String, Object> map = new HashMap<>();

    static {
        RESERVED_VARS.put("System", System.class);
        RESERVED_VARS.put("File", File.class);
        RESERVED_VARS.put("InputStream", InputStream.class);
        RESERVED_VARS.put("Math", Math.class);
        RESERVED_VARS.put("StrictMath", StrictMath.class);
        RESERVED_VARS.put("NumericUtil", NumericUtil.class);
        RESERVED_VARS.put("PropEnvironment", PropertyUtil.PropEnvironment.class);

        RESERVED_VARS.put("GeneralDateUtil", GeneralDateUtil.class);
        RESERVED_VARS.put("LocalTimeUtil", LocalTimeUtil.class);

        // Network Utils
        RESERVED_VARS.put("JsonUtil", JsonHelper.class);
        RESERVED_VARS.put("HttpUtil", HttpUtil.class);
        RESERVED_VARS.put("HttpRequestWithBody", HttpRequestWithBody.class);
        RESERVED_VARS.put("MultipartBody", MultipartBody.class);
        RESERVED_VARS.put("HttpRequest", HttpRequest.class);
        RESERVED_VARS.put("HttpResponse", HttpResponse.class);
        RESERVED_VARS.put("GetRequest", GetRequest.class);

        // Time objects to pure java
        RESERVED_VARS.put("Instant", Instant.class);
        RESERVED_VARS.put("LocalTime", LocalTime.class);
        RESERVED_VARS.put("LocalDate", LocalDate.class);
        RESERVED_VARS.put("LocalDateTime", LocalDateTime.class);

        // java primitives
        RESERVED_VARS.put("String", String.class);
        RESERVED_VARS.put("Boolean", Boolean.class);
        RESERVED_VARS.put("Integer", Integer.class);
        RESERVED_VARS.put("Double", Double.class);
        RESERVED_VARS.put("Short", Short.class);
        RESERVED_VARS.put("Long", Long.class);
        RESERVED_VARS.put("Float", Float.class);

        RESERVED_VARS.put("List", List.class);
        RESERVED_VARS.put("ArrayList", ArrayList.class);

        // Tablesaw basic stuff
        RESERVED_VARS.put("JsonNode", JsonNode.class);
        RESERVED_VARS.put("Duration", Duration.class);
        RESERVED_VARS.put("Table", Table.class);
        RESERVED_VARS.put("Row", Row.class);
        RESERVED_VARS.put("Column", Column.class);
    }

    /**
     * Reads the configs once here, and the date format and time zone strings go into the date
     * helpers at construction, so each helper keeps the values it saw at this moment.
     */
    public ExecutionContext(final @NotNull WorkFlowExecutionManager manager) {
        // A null parent makes this the outermost context in the chain.
        super(null);

        final WorkFlowConfigs configs = manager.getWorkFlowConfigs();

        // Utils
        // Logger
        map.put("Logger", manager.logger());

        // Workflow Configs
        map.put("Configs", configs);

        // State
        map.put("StateUtil", new StateUtil(manager));

        // InstantUtil gets both the configured time zone and the date format, while the
        // LocalDateTime and LocalDate helpers below get only the format, since those types carry
        // no zone.
        map.put("InstantUtil", new InstantUtil(
                configs.getDateTimeZone().get(),
                configs.getDateFormat().get()));

        // Database Util
        map.put("DbUtil", new DbUtil(manager.logger(), manager.getWorkFlowFactory().getDbLoader()));

        map.put("LocalDateTimeUtil", new LocalDateTimeUtil(configs.getDateFormat().get()));
        map.put("LocalDateUtil", new LocalDateUtil(configs.getDateFormat().get()));
    }

    /**
     *
     * @param name variable name
     * @return Variable value or null in any case.
     */

    @Override
    public Object get(String name) {
        Object value;
        // Reserved names win: if the static table holds a name, an instance entry under the same
        // name is never returned by get.
        if ((value = RESERVED_VARS.get(name)) != null) return value;

        // Falls through to the instance map, which yields null for an unknown name, so an absent
        // name gives null rather than an error.
        return map.get(name);
    }

    @Override
    public void set(String name, Object value) {
        // Nothing is stored; the call only logs a warning naming the key and value, with an extra
        // argument built from the current call stack.
        log.warn("Tried to set variable {} to value {} in global context, but it is not allowed",
                name, value, NSystem.getCurrentStackAsException("Setting variable in global context"));
    }

    @Override
    public long getIteration() {
        // Always 0 here, and getNodeId always null, because this context is bound to no iteration
        // or node.
        return 0;
    }

    @Override
    public String getNodeId() {
        return null;
    }

    @Override
    public boolean has(String s) {
        // Same order as get, but by key presence, so a key stored with a null value still counts
        // as present even though get returns null for it.
        if (RESERVED_VARS.containsKey(s)) return true;
        return map.containsKey(s);
    }
}
