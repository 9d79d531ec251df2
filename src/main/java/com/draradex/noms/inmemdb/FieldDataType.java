package com.draradex.noms.inmemdb;

import java.sql.JDBCType;

/**
 * The data type of a database column, named after {@link java.sql.JDBCType}; only the types the
 * program tells apart, every other type is OTHER.
 */
public enum FieldDataType {
    BIT,
    TINYINT,
    SMALLINT,
    INTEGER,
    BIGINT,
    FLOAT,
    REAL,
    DOUBLE,
    NUMERIC,
    DECIMAL,
    CHAR,
    VARCHAR,
    LONGVARCHAR,
    DATE,
    TIME,
    TIMESTAMP,
    BINARY,
    VARBINARY,
    LONGVARBINARY,
    OTHER,
    STRUCT,
    BOOLEAN,
    NCHAR,
    NVARCHAR,
    LONGNVARCHAR,
    TIME_WITH_TIMEZONE,
    TIMESTAMP_WITH_TIMEZONE;

    /**
     * The type of a {@link java.sql.Types} code, e.g. from ResultSetMetaData.getColumnType();
     * codes of other types and vendor codes give OTHER.
     */
    public static FieldDataType fromInt(int jdbcTypeCode) {
        for (FieldDataType type : values()) {
            // Each constant's name must match a JDBCType constant, or valueOf throws
            // IllegalArgumentException; the first match wins.
            if (JDBCType.valueOf(type.name()).getVendorTypeNumber() == jdbcTypeCode) {
                return type;
            }
        }
        return OTHER;
    }
}
