package com.draradex.workflow.engine.helpers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The project's shared Jackson ObjectMapper and JSON helpers. Also handed to scripts as "JsonUtil".
 * Dates and durations are written as ISO text, unknown properties are ignored when reading.
 */
public final class JsonHelper {

    /**
     * One mapper for the whole program. Jackson mappers are thread-safe once configured, so
     * settings belong in newMapper and must not change after first use.
     */
    public static final ObjectMapper mapper = newMapper();

    private JsonHelper() {
    }

    private static ObjectMapper newMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Adds support for Optional and the other JDK 8 types.
        objectMapper.registerModule(new Jdk8Module());
        // Adds support for java.time types such as LocalDate and Duration.
        objectMapper.registerModule(new JavaTimeModule());
        // With these two disabled, dates and durations are written as ISO-8601 text instead of
        // numbers.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        objectMapper.disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS);
        // An object with no readable properties is written as {} instead of failing.
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // Input with extra fields still reads; the extra fields are dropped.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return objectMapper;
    }

    /**
     * @return the shared mapper (the same instance as {@link #mapper})
     */
    public static ObjectMapper mapper() {
        return mapper;
    }

    public static JsonNode toJson(Object value) {
        return mapper.valueToTree(value);
    }

    /**
     * @throws IllegalArgumentException when the node does not fit the class
     */
    public static <T> T fromJson(JsonNode json, Class<T> type) {
        return mapper.convertValue(json, type);
    }

    /**
     * @throws IllegalArgumentException when the node does not fit the type
     */
    public static <T> T fromJson(JsonNode json, JavaType type) {
        return mapper.convertValue(json, type);
    }

    /**
     * @throws UncheckedIOException when the text is not JSON
     */
    public static JsonNode parse(String json) {
        try {
            return mapper.readTree(json);
        } catch (JsonProcessingException e) {
            // Wrapped as unchecked so callers, scripts included, need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public static String stringify(JsonNode json) {
        try {
            return mapper.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ObjectNode newObject() {
        return mapper.createObjectNode();
    }

    public static ArrayNode newArray() {
        return mapper.createArrayNode();
    }

    public static void writeToFile(File file, JsonNode json) throws IOException {
        mapper.writeValue(file, json);
    }

    public static void writeToFile(File file, String content) throws IOException {
        // Writes the text as given, without parsing it as JSON; an existing file is replaced.
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    /**
     * Lists the leaf changes that turn {@code before} into {@code after}: a member or array item
     * only in {@code after} is an ADD, one only in {@code before} a REMOVE, a value that differs a
     * REPLACE. Objects and arrays present on both sides are compared member by member (arrays
     * index by index). Paths are JSON Pointers, e.g. "/nodes/3/ui/x".
     */
    public static List<JsonDiffChange> diffs(JsonNode before, JsonNode after) {
        List<JsonDiffChange> changes = new ArrayList<>();
        // Changes follow traversal order: members of before first, then members that are only in
        // after.
        diff("", before, after, changes);
        return changes;
    }

    private static void diff(String path, JsonNode before, JsonNode after, List<JsonDiffChange> changes) {
        // Java null (from get() on an absent member or item) and MissingNode both mean absent. A
        // JSON null is a NullNode and is compared as a value.
        boolean beforeMissing = before == null || before.isMissingNode();
        boolean afterMissing = after == null || after.isMissingNode();
        if (beforeMissing && afterMissing) {
            return;
        }
        if (beforeMissing) {
            changes.add(new JsonDiffChange(JsonDiffChange.Operation.ADD, path, null, after));
            return;
        }
        if (afterMissing) {
            changes.add(new JsonDiffChange(JsonDiffChange.Operation.REMOVE, path, before, null));
            return;
        }
        if (before.isObject() && after.isObject()) {
            Iterator<String> names = before.fieldNames();
            while (names.hasNext()) {
                String name = names.next();
                // after.get returns null for a member that after lacks, so the recursive call
                // reports a REMOVE.
                diff(path + "/" + escape(name), before.get(name), after.get(name), changes);
            }
            Iterator<String> afterNames = after.fieldNames();
            while (afterNames.hasNext()) {
                String name = afterNames.next();
                // Members already compared in the first loop are skipped, so each member is
                // reported once.
                if (!before.has(name)) {
                    diff(path + "/" + escape(name), null, after.get(name), changes);
                }
            }
            return;
        }
        if (before.isArray() && after.isArray()) {
            // Example: before [a,b,c] and after [x] gives common 1. Index 0 is compared, then
            // REMOVE /2 and REMOVE /1, in that order. An item inserted at the front shows up as a
            // change at every later index.
            int common = Math.min(before.size(), after.size());
            for (int i = 0; i < common; i++) {
                diff(path + "/" + i, before.get(i), after.get(i), changes);
            }
            // Additions go in ascending order, so each index is the next free slot when applied.
            for (int i = common; i < after.size(); i++) {
                diff(path + "/" + i, null, after.get(i), changes);
            }
            // Removed from the end backwards, so each index is valid when it is applied.
            for (int i = before.size() - 1; i >= common; i--) {
                diff(path + "/" + i, before.get(i), null, changes);
            }
            return;
        }
        // Reached for scalars and for mismatched kinds. An object replaced by an array gives one
        // REPLACE of the whole value. equals compares deeply.
        if (!before.equals(after)) {
            changes.add(new JsonDiffChange(JsonDiffChange.Operation.REPLACE, path, before, after));
        }
    }

    /**
     * Escapes a member name for a JSON Pointer: "~" becomes "~0", "/" becomes "~1".
     */
    private static String escape(String name) {
        // "~" must be replaced first. Doing "/" first would turn "a/b" into "a~1b" and then into
        // "a~01b".
        return name.replace("~", "~0").replace("/", "~1");
    }
}
