package com.draradex.noms.app.dbcon;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutionException;

import models.system.db.DBConnection;
import models.system.db.DBSchema;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Runs SQL on a database connection. With a schema, the connections it gives work in that schema
 * (and are not taken from the shared pool, so the pool's connections keep their default schema).
 */
public class DBConnectionExecutor {

    private final DBConnectionLoader loader;
    private final DBConnection dbConnection;
    private final DBSchema schema;
    private final Logger logger;

    public DBConnectionExecutor(DBConnectionLoader loader, DBConnection dbConnection, @Nullable DBSchema schema, Logger logger) {
        this.loader = loader;
        this.dbConnection = dbConnection;
        this.schema = schema;
        this.logger = logger;
    }

    /**
     * A JDBC connection; the caller closes it.
     */
    public Connection getConnection() throws SQLException, ExecutionException {
        if (schema == null) {
            return loader.getDataSource(dbConnection).getConnection();
        }
        Connection connection = loader.openConnection(dbConnection);
        try {
            // Both are set: some drivers (MySQL) take the database as catalog, others as schema.
            connection.setCatalog(schema.getName());
            connection.setSchema(schema.getName());
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return connection;
    }

    /**
     * @return the first column of the query's first row as text, null when there is no row
     */
    public String getValueFromQuery(String sql) throws SQLException, ExecutionException {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            String value = resultSet.next() ? resultSet.getString(1) : null;
            logger.debug("Query '{}' on {} returned {}", sql, dbConnection.getName(), value);
            return value;
        }
    }
}
