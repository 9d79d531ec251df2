/*
 * Maps values between Java classes, Jackson JSON node types, Tablesaw column types and database
 * field types through one enum of workflow data types. Each constant carries a display label and
 * the lists used for lookup. The static lookups scan values() in declaration order and return the
 * first match, so a key listed under several constants resolves to the earliest one. Unmatched
 * lookups fall back to String, except javaObjectType, which throws for an unlisted class.
 */
package com.draradex.workflow.engine.core.storage.models.inout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ShortNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.draradex.noms.inmemdb.FieldDataType;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import models.system.db.DBSchemaTableFieldData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.ColumnType;

/**
 * Lombok's constructor takes the six instance fields in declaration order, which is the argument
 * order of every constant below.
 */
@AllArgsConstructor
public enum FlowDataType implements Serializable {

  /**
   * Listed first, so a java.lang.String value, a STRING JSON node, ColumnType.STRING and VARCHAR
   * all resolve here rather than to later constants that list the same keys.
   */
  String("String", List.of(
      String.class, Character.class, TextNode.class),
      String.class, List.of(JsonNodeType.STRING), ColumnType.STRING,
      List.of(FieldDataType.CHAR, FieldDataType.NCHAR, FieldDataType.NVARCHAR, FieldDataType.VARCHAR)
  ),
  Text("Text", List.of(
      String.class, TextNode.class),
      String.class, List.of(JsonNodeType.STRING), ColumnType.TEXT,
      List.of(
          FieldDataType.BINARY, FieldDataType.VARBINARY, FieldDataType.LONGVARBINARY, FieldDataType.LONGNVARCHAR, FieldDataType.LONGVARCHAR
      )
  ),
  Short("Short", List.of(
      short.class, java.lang.Short.class, ShortNode.class),
      java.lang.Short.class, List.of(JsonNodeType.NUMBER), ColumnType.SHORT, List.of(
      FieldDataType.BIT, FieldDataType.TINYINT)
  ),
  Integer("Integer", List.of(
      int.class, java.lang.Integer.class, IntNode.class),
      java.lang.Integer.class, List.of(JsonNodeType.NUMBER), ColumnType.INTEGER, List.of(
      FieldDataType.INTEGER, FieldDataType.SMALLINT)
  ),
  Long("Long", List.of(
      long.class, java.lang.Long.class, LongNode.class),
      java.lang.Long.class, List.of(JsonNodeType.NUMBER), ColumnType.LONG, List.of(
      FieldDataType.BIGINT)
  ),
  Double("Double", List.of(
      double.class, java.lang.Double.class, DoubleNode.class),
      java.lang.Double.class, List.of(JsonNodeType.NUMBER), ColumnType.DOUBLE, List.of(
      FieldDataType.DOUBLE, FieldDataType.NUMERIC, FieldDataType.DECIMAL, FieldDataType.FLOAT, FieldDataType.REAL)
  ),
  /**
   * The date and time constants list JsonNodeType.MISSING, so jsonType maps a missing node to
   * Instant, the first of them; Instant also precedes ZonedDateTime for TIME_WITH_TIMEZONE.
   */
  Instant("Instant", List.of(java.time.Instant.class),
      Instant.class, List.of(JsonNodeType.MISSING), ColumnType.INSTANT, List.of(
      FieldDataType.TIME_WITH_TIMEZONE, FieldDataType.TIMESTAMP_WITH_TIMEZONE)
  ),
  LocalDateTime("LocalDateTime", List.of(java.time.LocalDateTime.class),
      LocalDateTime.class, List.of(JsonNodeType.MISSING), ColumnType.LOCAL_DATE_TIME, List.of(
      FieldDataType.TIMESTAMP)
  ),
  /**
   * Its column type and field type are both claimed first by earlier constants, so only
   * javaObjectType yields this constant.
   */
  ZonedDateTime("ZonedDateTime", List.of(java.time.ZonedDateTime.class),
      java.time.ZonedDateTime.class, List.of(JsonNodeType.MISSING), ColumnType.LOCAL_DATE_TIME, List.of(
      FieldDataType.TIME_WITH_TIMEZONE)
  ),
  LocalDate("LocalDate", List.of(java.time.LocalDate.class),
      java.time.LocalDate.class, List.of(JsonNodeType.MISSING), ColumnType.LOCAL_DATE, List.of(
      FieldDataType.DATE)
  ),
  LocalTime("LocalTime", List.of(java.time.LocalTime.class),
      java.time.LocalTime.class, List.of(JsonNodeType.MISSING),
      ColumnType.LOCAL_TIME, List.of(
      FieldDataType.TIME)
  ),
  Boolean("Boolean", List.of(boolean.class, java.lang.Boolean.class, BooleanNode.class),
      java.lang.Boolean.class, List.of(JsonNodeType.BOOLEAN), ColumnType.BOOLEAN, List.of(
      FieldDataType.BOOLEAN)
  ),
  JsonNode("JsonNode", List.of(
      com.fasterxml.jackson.databind.JsonNode.class,
      ObjectNode.class, Byte.class, HashMap.class),
      com.fasterxml.jackson.databind.JsonNode.class, List.of(
      JsonNodeType.OBJECT, JsonNodeType.POJO), ColumnType.STRING, List.of(
      FieldDataType.STRUCT)
  ),

  Table("Table", List.of(
      tech.tablesaw.api.Table.class),
      tech.tablesaw.api.Table.class,
      List.of(JsonNodeType.OBJECT), ColumnType.STRING, List.of(FieldDataType.VARCHAR)
  ),
  File("File", List.of(
      java.io.File.class),
      java.io.File.class,
      List.of(JsonNodeType.OBJECT), ColumnType.STRING, List.of(FieldDataType.VARCHAR)
  ),
  UserInputValue("UserInputValue", List.of(
      com.draradex.workflow.engine.core.storage.models.properties.UserInputValue.class),
      com.draradex.workflow.engine.core.storage.models.properties.UserInputValue.class,
      List.of(JsonNodeType.OBJECT), ColumnType.STRING, List.of(FieldDataType.VARCHAR)
  ),
  /**
   * javaObjectType returns this for any Java array, checked before the class lists; STRUCT
   * resolves to JsonNode first in fieldDataType.
   */
  Array("Array", List.of(
      java.util.ArrayList.class,
      ArrayNode.class),
      com.fasterxml.jackson.databind.JsonNode.class, List.of(JsonNodeType.ARRAY), ColumnType.STRING, List.of(
      FieldDataType.STRUCT)
  );

  private static final Logger log = LoggerFactory.getLogger(
      FlowDataType.class);

  public final String display;
  /**
   * Matched by exact runtime class: List.contains compares Class objects by equality, so a
   * LinkedHashMap does not match HashMap.
   */
  public final List<Class<?>> javaClasses;
  public final Class<?> convertToJavaClass;
  public final List<JsonNodeType> jsonNodeTypes;
  public final ColumnType tablesawColumnType;
  public final List<FieldDataType> fieldDataTypes;

  /**
   * A null value gives String and any array gives Array; otherwise the first constant that lists
   * the exact class wins. A boxed 5 gives Integer and a Character gives String. SneakyThrows lets
   * the checked Exception for an unlisted class escape without a throws clause.
   */
  @SneakyThrows
  public static FlowDataType javaObjectType(Object value) {
    if (value == null) {
      return String;
    }
    if (value.getClass().isArray()) {
      return Array;
    }
    for (FlowDataType type : values()) {
      if (type.javaClasses.contains(value.getClass())) {
        return type;
      }
    }
    throw new Exception("Object data type: " + value.getClass() + " is currently not supported.");
  }

  /**
   * Performs only an unchecked cast, so a wrong type surfaces as a ClassCastException where the
   * caller uses the result.
   */
  @SuppressWarnings("unchecked")
  public static <T> T convertToJava(Object objectValue, Class<T> klass) {
    return (T) objectValue;
  }

  /**
   * Unwraps TextNode, DoubleNode and BooleanNode into String, double and boolean and turns a
   * Character into a one-character String; every other value, including IntNode and LongNode, is
   * returned unchanged.
   */
  public static Object checkProblematicTypes(Object value) {
    if (value instanceof JsonNode json) {
      if (json instanceof TextNode) {
        return ((TextNode) json).textValue();
      }
      if (json instanceof DoubleNode) {
        return ((DoubleNode) json).doubleValue();
      }
      if (json instanceof BooleanNode) {
        return ((BooleanNode) json).asBoolean();
      }

    } else {
      if (value instanceof Character) {
        return value.toString();
      }
    }

    return value;
  }

  /**
   * ColumnType.STRING resolves to String because it is listed first; an unlisted column type also
   * gives String.
   */
  public static FlowDataType tablesawType(ColumnType type) {
    for (FlowDataType ddt : FlowDataType.values()) {
      if (ddt.tablesawColumnType.equals(type)) {
        return ddt;
      }
    }
    return String;
  }

  /**
   * Numbers split by node kind: ShortNode gives Short, IntNode gives Integer, LongNode gives Long,
   * and any other number (DoubleNode, FloatNode, a BigInteger node) gives Double. Other nodes
   * match by node type, so OBJECT gives JsonNode, ARRAY gives Array, MISSING gives Instant, and
   * NULL or BINARY fall back to String.
   */
  public static FlowDataType jsonType(JsonNode json) {
    if (json.isNumber()) {
      if (json.isShort()) {
        return Short;
      }
      if (json.isInt()) {
        return Integer;
      }
      if (json.isLong()) {
        return Long;
      }
      return Double;
    }
    for (FlowDataType ddt : FlowDataType.values()) {
      if (ddt.jsonNodeTypes.contains(json.getNodeType())) {
        return ddt;
      }
    }
    return String;
  }

  /**
   * Returns the first constant that lists the field type, so BIGINT gives Long and VARCHAR gives
   * String. An INTEGER or SMALLINT column whose type name contains lowercase "unsigned" becomes
   * Long, because unsigned values reach 4294967295, above int's 2147483647. An OTHER column named
   * BINARY_FLOAT, ignoring case, gives Double.
   */
  public static FlowDataType fieldDataType(FieldDataType type, DBSchemaTableFieldData field) {
    for (FlowDataType ddt : FlowDataType.values()) {
      if (ddt.fieldDataTypes.contains(type)) {
        if (ddt.equals(Integer)) {
//          In some DBs we need to change the type to avoid having an overflow issue
          if ((field != null && field.getTypeName().contains("unsigned"))) {
            return Long;
          }
        }
        return ddt;
      }
    }
    if (type.equals(FieldDataType.OTHER)) {
      //  For Oracle
      if (field != null && field.getTypeName().equalsIgnoreCase("BINARY_FLOAT")) {
        return FlowDataType.Double;
      }

    }
    return String;
  }

}
