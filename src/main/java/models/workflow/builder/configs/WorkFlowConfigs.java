/*
 * Holds every workflow setting as a typed config item field, each built with a group, a default
 * value and whether a change needs a restart. The environment constructor syncs two runtime items
 * with stored settings. copyFrom walks a JSON object, matches each key to the field of the same
 * name by reflection, converts the JSON value to that item's type argument, checks enum-backed
 * strings, and then updates the item for the given environment and user. One public static Jackson
 * mapper with Java time support does all conversion. Typed getters parse the string items into
 * enums and zone ids.
 */
package models.workflow.builder.configs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.draradex.core.helpers.AppConfig;
import com.draradex.core.logger.LogLevel;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Duration;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import models.system.SettingProperty;
import models.users.User;
import models.workflow.builder.ExecutionOverflowStrategy;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.configs.types.WorkFlowConfigItemBoolean;
import models.workflow.builder.configs.types.WorkFlowConfigItemDuration;
import models.workflow.builder.configs.types.WorkFlowConfigItemInteger;
import models.workflow.builder.configs.types.WorkFlowConfigItemString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Lombok no-argument constructor keeps every declared default and skips the settings sync done
 * by the environment constructor; unknown JSON properties are ignored when this class is
 * deserialized.
 */
@Getter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkFlowConfigs {

  private static final Logger log = LoggerFactory.getLogger(WorkFlowConfigs.class);

  /**
   * Shared by all instances and public, so any change made elsewhere affects conversion in
   * copyFrom too.
   */
  public static ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Stored as the constant name of a LogLevel, because getCurrentLogLevel parses it back with
   * valueOf.
   */
  private final WorkFlowConfigItemString logLevel = WorkFlowConfigItemString.init(
          WorkFlowConfigGroup.GENERAL, LogLevel.INFO.toString())
          .needsRestart(true).build();
  private final WorkFlowConfigItemBoolean appendToMainLogger = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.GENERAL, false)
          .needsRestart(true).build();
  private final WorkFlowConfigItemBoolean logImmediateFlush = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.GENERAL, true)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger logBufferSize = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.GENERAL, 2048)
          .needsRestart(true).build();
  private final WorkFlowConfigItemString logMaxFileSize = WorkFlowConfigItemString.init(
          WorkFlowConfigGroup.GENERAL, "24MB")
          .needsRestart(true).build();
  private final WorkFlowConfigItemString dateFormat = WorkFlowConfigItemString.init(
          WorkFlowConfigGroup.GENERAL, AppConfig.htmldisplaydate)
          .build();
  /**
   * The default is the JVM's system zone id, read when the instance is created; timeZoneId turns
   * the stored id into a ZoneId.
   */
  private final WorkFlowConfigItemString dateTimeZone = WorkFlowConfigItemString.init(
          WorkFlowConfigGroup.GENERAL, ZoneId.systemDefault().getId())
          .build();
  private final WorkFlowConfigItemInteger maxNodes = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.GENERAL, 70)
          .build();
  private final WorkFlowConfigItemInteger parallelProcessing = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.RUNTIME,  2)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger nodesParallelPerIteration = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.RUNTIME, 3)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger maxConcurrentExecutionOffer = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.RUNTIME,6)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger backPressureBuffer = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.RUNTIME, 1024)
          .needsRestart(true).build();
  /**
   * Stored as the constant name of an ExecutionOverflowStrategy, parsed back by
   * getExecutionOverflowStrategy.
   */
  private final WorkFlowConfigItemString overFlowStrategy = WorkFlowConfigItemString.init(
          WorkFlowConfigGroup.RUNTIME, ExecutionOverflowStrategy.DROP_LATEST.toString())
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger retryQueueCount = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.RUNTIME, 3)
          .build();
  private final WorkFlowConfigItemDuration retryQueueDelay = WorkFlowConfigItemDuration.init(
          WorkFlowConfigGroup.RUNTIME, Duration.ofSeconds(1))
          .build();
  private final WorkFlowConfigItemDuration stoppingTimeOut = WorkFlowConfigItemDuration.init(
          WorkFlowConfigGroup.RUNTIME, Duration.ofMinutes(5))
          .build();
  private final WorkFlowConfigItemDuration previewTimeOut = WorkFlowConfigItemDuration.init(
          WorkFlowConfigGroup.RUNTIME, Duration.ofMinutes(5))
          .build();
  private final WorkFlowConfigItemDuration triggersSchedulerInterval = WorkFlowConfigItemDuration.init(
          WorkFlowConfigGroup.RUNTIME, Duration.ofSeconds(3))
          .needsRestart(true).build();
  private final WorkFlowConfigItemBoolean autoRecoverOnFailure = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.RUNTIME, true)
          .build();
  private final WorkFlowConfigItemInteger autoRecoverRetryCount = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.RUNTIME, 3)
          .build();
  private final WorkFlowConfigItemDuration autoRecoverDelay = WorkFlowConfigItemDuration.init(
          WorkFlowConfigGroup.RUNTIME, Duration.ofSeconds(3))
          .build();
  private final WorkFlowConfigItemBoolean autoStartQueued = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.RUNTIME, true)
          .needsRestart(true).build();
  /**
   * Integer division of the processor count, so 8 processors give 4 and a single processor gives
   * 0; the environment constructor may replace this with a stored setting.
   */
  private final WorkFlowConfigItemInteger nodeParallelThreadNo = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.RUNTIME, Runtime.getRuntime().availableProcessors()/2)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger nodeDataFrameBatchSize = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.RUNTIME, 500_000)
          .build();
  private final WorkFlowConfigItemInteger storageKeepLogFileNum = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.STORAGE, 3)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger storageTargetFileSizeInMb = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.STORAGE, 10)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger storageMaxForLevelBaseInMb = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.STORAGE, 20)
          .needsRestart(true).build();
  private final WorkFlowConfigItemBoolean storageAutoCompact = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.STORAGE, true)
          .build();
  private final WorkFlowConfigItemInteger storageCompactAfterThreshold = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.STORAGE, 500)
          .build();
  private final WorkFlowConfigItemBoolean storageRedirectLogs = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.STORAGE,  false)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger storageAllocationPerObjectInKb = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.STORAGE, 2048)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger storageMaxMessagesSize = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.STORAGE, 10_000)
          .needsRestart(true).build();
  private final WorkFlowConfigItemInteger compilerCache = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.COMPILER,  0)
          .needsRestart(true).build();
  private final WorkFlowConfigItemBoolean compilerDebug = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.COMPILER, !AppConfig.isProd)
          .needsRestart(true).build();
  private final WorkFlowConfigItemBoolean compilerSafe = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.COMPILER, true)
          .needsRestart(true).build();
  private final WorkFlowConfigItemBoolean autoEvaluate = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.COMPILER, true)
          .build();
  private final WorkFlowConfigItemBoolean autoCleanUpHistory = WorkFlowConfigItemBoolean.init(
          WorkFlowConfigGroup.CLEANUP, false)
          .build();
  private final WorkFlowConfigItemInteger autoCleanUpLimit = WorkFlowConfigItemInteger.init(
          WorkFlowConfigGroup.CLEANUP, 0)
          .build();
  private final WorkFlowConfigItemDuration autoCleanUpHistoryAfter = WorkFlowConfigItemDuration.init(
          WorkFlowConfigGroup.CLEANUP, Duration.ofDays(AppConfig.isProd ? 120 : 30))
          .build();

  static {
    // Lets treeToValue build Duration values for the duration-typed items; without it those keys
    // would fail conversion in copyFrom and be logged instead of applied.
    objectMapper.registerModule(new JavaTimeModule());
  }

  @JsonIgnore
  public LogLevel getCurrentLogLevel() {
    // valueOf is case-sensitive and throws IllegalArgumentException for any string that is not an
    // exact constant name; copyFrom rejects such strings before storing them.
    return LogLevel.valueOf(logLevel.get());
  }
  public void updateLogLevel(@NotNull WorkFlowEnvironment env, @NotNull LogLevel value) {
    // Uses the update form with no user name, unlike copyFrom.
    this.logLevel.updateValue(env, value.toString());
  }

  @JsonIgnore
  public ExecutionOverflowStrategy getExecutionOverflowStrategy() {
    return ExecutionOverflowStrategy.valueOf(overFlowStrategy.get());
  }

  public void updateExecutionOverflowStrategy(@NotNull WorkFlowEnvironment env, @NotNull ExecutionOverflowStrategy strategy) {
    this.overFlowStrategy.updateValue(env, strategy.toString());
  }

  public WorkFlowConfigs(@NotNull WorkFlowEnvironment env) {
    // Only the PROD environment sets the level explicitly; other environments keep the declared
    // default.
    if (env.equals(WorkFlowEnvironment.PROD)) {
      this.updateLogLevel(env, LogLevel.INFO);
    }

    // The stored setting is read with the current value as fallback, so an absent setting leaves
    // the default in place.
    this.nodeParallelThreadNo.updateValue(env, SettingProperty.getSettingsInteger("B2DataNodeParallel", this.nodeParallelThreadNo.get()));
    this.nodeDataFrameBatchSize.updateValue(env, SettingProperty.getSettingsInteger("B2DataNodeDataFrameBatchSize", this.nodeDataFrameBatchSize.get()));

    // Writing both values back keeps the stored settings equal to the values now in use, including
    // defaults that were not stored before.
    SettingProperty.setPropertyInteger("B2DataNodeParallel", this.nodeParallelThreadNo.get());
    SettingProperty.setPropertyInteger("B2DataNodeDataFrameBatchSize", this.nodeDataFrameBatchSize.get());

  }

  /**
   * Copying configurations from Json
   * @param env - Environment
   * @param configs - JsonNode to process
   * @param updatedBy - user making the change, may be null
   */
  public void copyFrom(WorkFlowEnvironment env, @NotNull JsonNode configs, User updatedBy) {
    // fields() yields the entries of a JSON object; a node that is not an object yields none, so
    // nothing is updated.
    Iterator<Map.Entry<String, JsonNode>> fieldsIterator = configs.fields();
    while (fieldsIterator.hasNext()) {
      Map.Entry<String, JsonNode> field = fieldsIterator.next();
      String key = field.getKey();
      JsonNode value = field.getValue();
      // Each key has its own try, so one bad entry is logged and skipped while the remaining keys
      // still apply.
      try {
        Objects.requireNonNull(value, "The config " + key + " JsonValue cannot be null");
        // Null for a key with no matching field, or for a field whose type gives no type argument,
        // such as the logger; those keys are ignored.
        Class<?> fieldGenericType = getGenericType(key);
        if (fieldGenericType != null) {
          // For example {"maxNodes": 100} yields the Integer 100, and a duration item's key yields
          // a Duration.
          Object objectValue = objectMapper.treeToValue(value, fieldGenericType);
          // treeToValue gives null for a JSON null, which is rejected here instead of being
          // stored.
          Objects.requireNonNull(objectValue, "The config " + key + " Object Value cannot be null");
          // Enum-backed items must hold an exact constant name, so the enum getters can parse them.
          if ("logLevel".equals(key)) {
            // For example "info" fails here because the lookup is case-sensitive, so the item
            // keeps its old value and the error is logged.
            LogLevel.valueOf((String) objectValue);
          } else if ("overFlowStrategy".equals(key)) {
            ExecutionOverflowStrategy.valueOf((String) objectValue);
          }
          // The user name is passed as null when no user is given.
          updateFieldValue(env, key, objectValue, (updatedBy != null ? updatedBy.getUsername() : null));
        }
      } catch (Exception e) {
        // Only the message is logged and the exception is swallowed, so copyFrom never reports a
        // failure to its caller.
        log.error("Error updating field: {}, with value: {}, Error: {}", key, value, e.getMessage());
      }
    }
  }

  /**
   * Find and update field value
   */
  private <T> void updateFieldValue(WorkFlowEnvironment env, String key, T value, String updatedBy) {
    // Throws a RuntimeException if the name does not resolve to a config item; copyFrom has
    // already resolved the key, so here it only fails for a field that is not an item.
    WorkFlowConfigItem<T> field = findFieldByName(key);
    // The unchecked type T relies on getGenericType having produced a value of the item's own type
    // argument.
    field.updateValue(env, value, updatedBy);
  }


  /**
   * Find the config item held by the field with the given name
   */
  @NotNull
  private <T> WorkFlowConfigItem<T> findFieldByName(String fieldName) {
    try {
      // Looks only at fields declared on this class, static ones included, and not at superclass
      // fields.
      Field field = WorkFlowConfigs.class.getDeclaredField(fieldName);
      // Needed because every item field is private.
      field.setAccessible(true);
      Object fieldValue = field.get(this);
      if (fieldValue instanceof WorkFlowConfigItem) {
        // Unchecked cast: the item's real type argument is not checked against T.
        return (WorkFlowConfigItem<T>) fieldValue;
      } else {
        throw new RuntimeException("Field value is not of type WorkFlowConfigItem");
      }
    } catch (IllegalAccessException | NoSuchFieldException e) {
      throw new RuntimeException(e);
    }
  }

  @Nullable
  private Class<?> getGenericType(String fieldName) {
    try {
      Field field = WorkFlowConfigs.class.getDeclaredField(fieldName);
      return getGenericType(field);
    } catch (NoSuchFieldException e) {
      log.warn("Failed to detect generic type name for field {}, ignoring.", fieldName);
      return null;
    }
  }

  @NotNull
  public static Class<?> getGenericType(@NotNull final Field field) throws NoSuchFieldException {
    // Reads the direct superclass of the field's declared type, not the field's own generic
    // signature; if, for example, the duration item class extends a parameterized base with
    // Duration as its argument, the result is Duration.
    final Type genericSuperclass = field.getType().getGenericSuperclass();
    if (genericSuperclass instanceof ParameterizedType) {
      final ParameterizedType parameterizedType = (ParameterizedType) genericSuperclass;
      final Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
      if (actualTypeArguments.length > 0) {
        final Type typeArgument = actualTypeArguments[0];
        // A type argument that is itself parameterized or a type variable is not a Class and falls
        // through to the exception.
        if (typeArgument instanceof Class) {
          return (Class<?>) typeArgument;
        }
      }
    }
    // Thrown for any field whose type has no usable argument, such as the logger or mapper; the
    // String overload turns this into null.
    throw new NoSuchFieldException("Failed to detect generic type name for field " + field.getName());
  }

  public ZoneId timeZoneId() {
    // TimeZone.getTimeZone falls back to GMT for an id it does not recognise instead of throwing,
    // so a mistyped zone silently becomes GMT.
    return TimeZone.getTimeZone(this.getDateTimeZone().get()).toZoneId();
  }

}
