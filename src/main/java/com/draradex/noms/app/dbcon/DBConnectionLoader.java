package com.draradex.noms.app.dbcon;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import io.ebean.datasource.DataSourceConfig;
import io.ebean.datasource.DataSourceFactory;
import io.ebean.datasource.DataSourcePool;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.system.db.DBConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one pool of JDBC connections per database connection. A pool is made on first use and
 * closed after 30 minutes without use; editing a connection (a newer "updated" time) gives it a
 * new pool.
 */
@Singleton
public class DBConnectionLoader {

    private static final Logger log = LoggerFactory.getLogger(DBConnectionLoader.class);

    /**
     * Expiry is by access, so each getDataSource call restarts the 30 minutes. The listener runs
     * on expiry and on invalidation and shuts the pool down.
     */
    private final Cache<String, DataSourcePool> pools = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .removalListener((RemovalListener<String, DataSourcePool>) removal -> {
                log.info("Closing the connection pool {}", removal.getKey());
                removal.getValue().shutdown();
            })
            .build();

    @Inject
    public DBConnectionLoader() {
    }

    /**
     * The pool of the connection, made on first use.
     *
     * @throws ExecutionException when the pool can't be made (e.g. the connection is disabled)
     */
    public DataSourcePool getDataSource(DBConnection dbConnection) throws ExecutionException {
        // A key is "id@updated", so an edited connection gets a new pool; the old key's pool
        // closes only when it expires.
        String key = dbConnection.getId() + "@" + dbConnection.getUpdated();
        // Guava loads each key once even under concurrent calls; a failure from createPool comes
        // out wrapped in ExecutionException and is not cached.
        return pools.get(key, () -> createPool(key, dbConnection));
    }

    private DataSourcePool createPool(String key, DBConnection dbConnection) throws SQLException {
        checkEnabled(dbConnection);
        DataSourceConfig config = new DataSourceConfig();
        config.setUrl(dbConnection.getUrl());
        config.setUsername(dbConnection.getUsername());
        config.setPassword(dbConnection.getPasswordDecrypted());
        config.setAutoCommit(true);
        config.setMinConnections(1);
        config.setMaxConnections(10);
        if (dbConnection.getData() != null && !dbConnection.getData().getProperties().isEmpty()) {
            config.setCustomProperties(dbConnection.getData().getProperties());
        }
        log.info("Opening a connection pool for {} ({})", dbConnection.getName(), key);
        return DataSourceFactory.create("dbcon-" + key, config);
    }

    private static void checkEnabled(DBConnection dbConnection) throws SQLException {
        if (!dbConnection.isEnabled()) {
            throw new SQLException("The database connection " + dbConnection.getName() + " is disabled.");
        }
    }

    /**
     * Closes the pools not used for a while.
     */
    public void cleanUp() {
        // Guava removes expired entries lazily; this runs the pending removals, and so the
        // shutdowns, without waiting for the next access.
        pools.cleanUp();
    }

    /**
     * Closes every pool.
     */
    public void shutdown() {
        pools.invalidateAll();
        pools.cleanUp();
    }
}
