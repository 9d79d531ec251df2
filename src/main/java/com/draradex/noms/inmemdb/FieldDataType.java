package com.draradex.noms.inmemdb;

import java.sql.JDBCType;

/**
 * The data type of a database column, named after {@link java.sql.JDBCType}.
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
    NULL,
    OTHER,
    JAVA_OBJECT,
    DISTINCT,
    STRUCT,
    ARRAY,
    BLOB,
    CLOB,
    REF,
    DATALINK,
    BOOLEAN,
    ROWID,
    NCHAR,
    NVARCHAR,
    LONGNVARCHAR,
    NCLOB,
    SQLXML,
    REF_CURSOR,
    TIME_WITH_TIMEZONE,
    TIMESTAMP_WITH_TIMEZONE;

    /**
     * The type of a {@link java.sql.Types} code, e.g. from ResultSetMetaData.getColumnType();
     * vendor codes give OTHER.
     */
    public static FieldDataType fromInt(int jdbcTypeCode) {
        for (JDBCType type : JDBCType.values()) {
            if (type.getVendorTypeNumber() == jdbcTypeCode) {
                return valueOf(type.name());
            }
        }
        return OTHER;
    }
}
