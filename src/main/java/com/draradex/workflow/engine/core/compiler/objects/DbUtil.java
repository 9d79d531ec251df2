package com.draradex.workflow.engine.core.compiler.objects;

import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.app.dbcon.DBConnectionExecutor;
import com.draradex.noms.app.dbcon.DBConnectionLoader;

import java.sql.Connection;
import java.sql.Statement;

import models.system.db.DBConnection;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Database helper exposed to scripts. Every call looks up the connection by id and builds a new
 * executor for it.
 */
public class DbUtil {


    private final DBConnectionLoader dbConnectionLoader;
    private final Logger logger;

    public DbUtil(Logger logger, DBConnectionLoader dbConnectionLoader) {
        this.dbConnectionLoader = dbConnectionLoader;
        this.logger = logger;
    }

    /**
     * An unknown id fails the call with a RuntimeException before any connection is opened.
     */
    private @NotNull
    DBConnection getDbConnectionById(int dbId) {
        DBConnection db = DBConnection.getbyid(dbId);
        if (db == null)
            throw new RuntimeException("No Database connection found with id " + dbId +
                    ", Ids can be viewed from /dbconnections list, can't run query.");

        return db;
    }

    /**
     *
     * @param dbId Database Id
     * @param query Query String
     * @return the first result from the query
     * @throws Exception
     */
    public String queryValue(int dbId, String query) throws Exception {
        DBConnection db = getDbConnectionById(dbId);

        DBConnectionExecutor connection = new DBConnectionExecutor(dbConnectionLoader, db, null, logger);
        return connection.getValueFromQuery(query);
    }

    /**
     *
     * @param dbId Database Id
     * @param sql Sql String
     * @return number of affected rows
     * @throws Exception
     */
    public int insert(int dbId, String sql) throws Exception {
        // insert, update and delete share one path, so only the SQL text decides what runs.
        return executedUpdate(dbId, sql);
    }

    /**
     *
     * @param dbId Database Id
     * @param sql Sql String
     * @return number of affected rows
     * @throws Exception
     */
    public int update(int dbId, String sql) throws Exception {
        return executedUpdate(dbId, sql);
    }

    /**
     *
     * @param dbId Database Id
     * @param sql Sql String
     * @return number of affected rows
     * @throws Exception
     */
    public int delete(int dbId, String sql) throws Exception {
        return executedUpdate(dbId, sql);
    }

    private int executedUpdate(int dbId, String sql) throws Exception {
        DBConnection db = getDbConnectionById(dbId);
        DBConnectionExecutor dbConnectionExecutor = new DBConnectionExecutor(dbConnectionLoader, db, null, logger);

        // Timing starts before the connection is opened, so the logged duration includes getting
        // it.
        long startTime = TextHelper.startTime();

        // Both the connection and the statement are closed on success and on failure.
        try (Connection connection = dbConnectionExecutor.getConnection()) {
            try (final Statement stmt = connection.createStatement()) {
                int affectedRows = stmt.executeUpdate(sql);
                logger.info("SQL: '{}' executed. Affected Rows: {} (Took: {})",
                        sql, affectedRows, TextHelper.endTime(startTime));
                return affectedRows;
            }
        } catch (Exception e) {
            // The SQL is logged with the error, then the same exception is rethrown to the caller.
            logger.error("Query: '" + sql + "'", e);
            throw e;
        }
    }
}
