package com.draradex.workflow.engine.core.storage.stores.enums;

/**
 * Keys of the execution's default key-value column family. The stored key is the constant's name
 * (toString); each key holds one kind of value: a long counter or JSON.
 */
public enum StoredKeys {
  /**
   * The constant's name is the stored key, so renaming one leaves values stored under the old name
   * unreachable.
   */
  MAX_ITERATIONS(Kind.LONG),
  ADD_DELETE_COUNT(Kind.LONG),
  LAST_COMPACTION(Kind.LONG),
  LAST_SEEN_ITERATION(Kind.LONG),
  UN_SEEN_ITERATIONS(Kind.LONG),
  LAST_SEEN_MSG(Kind.LONG),
  UNREAD_INFO(Kind.LONG),
  UNREAD_WARNING(Kind.LONG),
  UNREAD_ERROR(Kind.LONG),
  UI_DATA(Kind.JSON),
  STATS_TOTAL(Kind.LONG),
  STATS_COMPLETED(Kind.LONG),
  STATS_FAILED(Kind.LONG),
  STATS_DB_SIZE(Kind.LONG),
  STATS_DATA_SIZE(Kind.LONG);

  private enum Kind { LONG, STRING, JSON }

  private final Kind kind;

  StoredKeys(Kind kind) {
    this.kind = kind;
  }

  public boolean isLong() {
    return kind == Kind.LONG;
  }

  public boolean isString() {
    return kind == Kind.STRING;
  }

  public boolean isJson() {
    return kind == Kind.JSON;
  }

  /**
   * The key for a stored key string, or null when no key has that name.
   */
  public static StoredKeys valueToEnum(String keyStr) {
    for (StoredKeys key : values()) {
      // Returns null for an unknown or null name, where valueOf would throw.
      if (key.toString().equals(keyStr)) {
        return key;
      }
    }
    return null;
  }
}
