/*
 * Each call to run() takes its JDBC connection from the loader's pool, through
 * DBConnectionExecutor, and keeps it in a field until close(), so one object can run several times
 * on one connection. It reads the DatabaseMetaData and branches on the sync type. A schema sync
 * compares the names on the server with the stored rows of the connection: it flags or unflags
 * rows as deleted and saves new ones. A table sync lists the tables and views, reads each one's
 * columns and replaces the schema's stored table map. Use it in try-with-resources so the
 * connection is handed back.
 */
package com.draradex.noms.app.dbcon.sync;

import com.draradex.noms.app.dbcon.DBConnectionExecutor;
import com.draradex.noms.app.dbcon.DBConnectionLoader;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import models.system.db.DBConnection;
import models.system.db.DBSchema;
import models.system.db.DBSchemaTableFieldData;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a database connection's catalog from the server's JDBC metadata into the stored
 * DBSchema rows: SCHEMAS syncs the list of schemas (servers without schemas, such as MySQL, give
 * their databases); TABLES syncs the tables and columns of the given schema.
 */
public class DatabaseTablesSync implements AutoCloseable {

    /**
     * getTables reports only these two types, so other table types such as system tables are left
     * out.
     */
    private static final String[] TABLE_TYPES = {"TABLE", "VIEW"};

    private final DBConnectionLoader loader;
    private final DBConnection dbConnection;
    private final DBSchema schema;
    private final DatabaseSyncType type;
    private final Logger logger;
    /**
     * Opened on the first run and reused by later runs; set back to null by close().
     */
    private Connection connection;

    public DatabaseTablesSync(DBConnectionLoader loader, DBConnection dbConnection, @Nullable DBSchema schema,
                              DatabaseSyncType type, @Nullable Logger logger) {
        this.loader = loader;
        this.dbConnection = dbConnection;
        this.schema = schema;
        this.type = type;
        // With no logger given, the class's own logger is used.
        this.logger = logger != null ? logger : LoggerFactory.getLogger(DatabaseTablesSync.class);
    }

    public void run() {
        try {
            if (connection == null) {
                connection = new DBConnectionExecutor(loader, dbConnection, null, logger).getConnection();
            }
            DatabaseMetaData metaData = connection.getMetaData();
            if (type == DatabaseSyncType.SCHEMAS) {
                syncSchemas(metaData);
            } else {
                // TABLES reads the schema given to the constructor.
                syncTables(metaData, schema);
            }
        } catch (SQLException | ExecutionException e) {
            // Both checked failures reach the caller unchecked, with the original as the cause.
            throw new IllegalStateException("Failed while syncing " + type + " of database " + dbConnection.getName(), e);
        }
    }

    private void syncSchemas(DatabaseMetaData metaData) throws SQLException {
        // A LinkedHashSet keeps the server's order and drops duplicates; after the loop below,
        // only names with no stored row are left in it.
        Set<String> names = new LinkedHashSet<>();
        boolean asCatalog = databasesAsCatalogs(metaData);
        try (ResultSet rs = asCatalog ? metaData.getCatalogs() : metaData.getSchemas()) {
            while (rs.next()) {
                names.add(rs.getString(asCatalog ? "TABLE_CAT" : "TABLE_SCHEM"));
            }
        }

        for (DBSchema dbSchema : DBSchema.getByConnection(dbConnection)) {
            boolean found = names.remove(dbSchema.getName());
            // Equal values mean the stored flag is wrong: a deleted row found again is restored,
            // and a live row that is missing is flagged deleted. Rows that already agree are not
            // written, and no row is ever removed.
            if (found == dbSchema.isDeleted()) {
                dbSchema.setDeleted(!found);
                dbSchema.update();
            }
        }
        for (String name : names) {
            new DBSchema(dbConnection, name).save();
        }
        // Only the names that were not stored before are listed.
        logger.info("Synced the schemas of database {}, new: {}", dbConnection.getName(), names);
    }

    private void syncTables(DatabaseMetaData metaData, DBSchema dbSchema) throws SQLException {
        boolean asCatalog = databasesAsCatalogs(metaData);
        // Exactly one of catalog and schemaName is set; JDBC reads null as "do not narrow by
        // this".
        String catalog = asCatalog ? dbSchema.getName() : null;
        String schemaName = asCatalog ? null : dbSchema.getName();
        List<String> tableNames = tableNames(metaData, catalog, schemaName);

        Map<String, List<DBSchemaTableFieldData>> tables = new LinkedHashMap<>();
        for (String tableName : tableNames) {
            List<DBSchemaTableFieldData> fields = new ArrayList<>();
            // The catalog is not a search pattern in JDBC, so it goes in as it is. The schema and
            // table names are escaped so that a '_' in them does not match other names, and "%"
            // takes every column.
            try (ResultSet rs = metaData.getColumns(catalog, pattern(metaData, schemaName), pattern(metaData, tableName), "%")) {
                while (rs.next()) {
                    fields.add(new DBSchemaTableFieldData(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME")));
                }
            }
            // A table that reports no columns still gets an empty list.
            tables.put(tableName, fields);
        }
        // The whole map is replaced, so tables that are gone from the server disappear from the
        // stored schema.
        dbSchema.setTables(tables);
        dbSchema.update();
        logger.info("Synced {} tables of schema {} on database {}", tables.size(), dbSchema.getName(), dbConnection.getName());
    }

    private static List<String> tableNames(DatabaseMetaData metaData, String catalog, String schemaName) throws SQLException {
        List<String> names = new ArrayList<>();
        try (ResultSet rs = metaData.getTables(catalog, pattern(metaData, schemaName), "%", TABLE_TYPES)) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        return names;
    }

    /**
     * Servers without schemas in table names (MySQL, MariaDB) give their databases as catalogs: the list of schemas
     * and a schema's tables are then read as catalogs, so that both name a schema the same way.
     */
    private static boolean databasesAsCatalogs(DatabaseMetaData metaData) throws SQLException {
        return !metaData.supportsSchemasInTableDefinitions();
    }

    /**
     * The name as a metadata search pattern that matches only itself.
     */
    private static String pattern(DatabaseMetaData metaData, String name) throws SQLException {
        if (name == null) {
            return null;
        }
        String escape = metaData.getSearchStringEscape();
        if (escape == null || escape.isEmpty()) {
            return name;
        }
        // The escape is doubled first, so the escapes added for '_' and '%' are not doubled again:
        // with escape "\" the name "my_tab" becomes "my\_tab". With no escape the name is used as
        // it is, and a '_' then matches any character.
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Failed while closing the connection to {}", dbConnection.getName(), e);
            }
            // Reset so that a later run() opens a new connection instead of using a closed one.
            connection = null;
        }
    }
}
