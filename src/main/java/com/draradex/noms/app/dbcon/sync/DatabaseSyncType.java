package com.draradex.noms.app.dbcon.sync;

/**
 * What a DatabaseTablesSync reads from the server: the list of schemas, or a schema's tables and
 * columns.
 */
public enum DatabaseSyncType {
    /**
     * SCHEMAS needs no schema; TABLES reads the DBSchema given to the sync.
     */
    SCHEMAS,
    TABLES
}
