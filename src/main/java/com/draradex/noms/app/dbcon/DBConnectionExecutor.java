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
 * Runs SQL on a database connection, with connections taken from the connection's pool.
 */
public class DBConnectionExecutor {

    private final DBConnectionLoader loader;
    private final DBConnection dbConnection;
    private final Logger logger;

    public DBConnectionExecutor(DBConnectionLoader loader, DBConnection dbConnection, @Nullable DBSchema schema, Logger logger) {
        this.loader = loader;
        this.dbConnection = dbConnection;
        this.logger = logger;
    }

    /**
     * A JDBC connection; the caller closes it.
     */
    public Connection getConnection() throws SQLException, ExecutionException {
        // Each call borrows a connection from the pool; closing it hands it back.
        return loader.getDataSource(dbConnection).getConnection();
    }

    /**
     * @return the first column of the query's first row as text, null when there is no row
     */
    public String getValueFromQuery(String sql) throws SQLException, ExecutionException {
        // All three resources close in reverse order even when the query throws, so the connection
        // always goes back to the pool.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            // Only the first row is read; no row and a null first column both give null.
            String value = resultSet.next() ? resultSet.getString(1) : null;
            logger.debug("Query '{}' on {} returned {}", sql, dbConnection.getName(), value);
            return value;
        }
    }
}
