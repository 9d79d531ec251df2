/*
 * Sets up a sample MySQL connection record, loads per-directory SQL scripts into schemas named
 * with the "sample_" prefix, syncs that connection's schema and table metadata, and imports sample
 * workflow templates from zip files. init finds or creates the connection and stores it in
 * dbConnection. importSqlFiles, syncSchemasList and syncAllSchemas all read dbConnection, so it
 * must be set first. Finding templates and importing them are separate calls, and both use the zip
 * file name as the template code.
 */
package com.draradex.workflow.engine.core.plugins.samples;

import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.ZipHelper;
import com.draradex.core.logger.LogEntity;
import com.draradex.core.logger.NewFileLogger;
import com.draradex.noms.app.dbcon.DBConnectionExecutor;
import com.draradex.noms.app.dbcon.DBConnectionLoader;
import com.draradex.noms.app.dbcon.sync.DatabaseSyncType;
import com.draradex.noms.app.dbcon.sync.DatabaseTablesSync;
import com.draradex.workflow.engine.core.exportimport.WorkflowImport;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;

import io.ebean.ddlrunner.DdlRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import models.acl.ACLContainer;
import models.system.db.DBConnection;
import models.system.db.DBConnectionData;
import models.system.db.DBConnectionDriver;
import models.system.db.DBSchema;
import models.users.User;
import models.workflow.builder.WorkFlowParent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
public class SamplesGenerator {

    private static final Logger log = LoggerFactory.getLogger(SamplesGenerator.class);

    // Prefix of the schemas created for the sample SQL directories
    public static final String SCHEMA_PREFIX = "sample_";

    // Log entry to write logs to logs/sample-data.log
    private transient LogEntity _buildLogEntry;

    // User set as owner / updater of created records
    private final User user;

    // Path to the samples directory to read the template zip files from
    private final String sampleDir;

    @NonNull
    private final WorkFlowFactory workFlowFactory;
    @NonNull
    private final DBConnectionLoader dbLoader;

    // DB Connection if found
    @Getter
    private DBConnection dbConnection;

    public LogEntity buildLogEntry() {
        // The entry is built on the first call and then reused, so every later logger() lookup
        // uses the same entry.
        if(this._buildLogEntry == null) {
            this._buildLogEntry =
                    LogEntity.builder().name("Samples-Generate").
                            filePath(FileHelper.combine(FileHelper.getLogsDir(), "sample-data.log")).
                            immediateFlush(true).build();
        }
        return this._buildLogEntry;
    }

    public Logger logger() {
        try {
            // Any exception from the lookup falls back to the static class logger, so logging
            // never fails here.
            return NewFileLogger.openLogs.get(this.buildLogEntry());
        } catch (Exception e) {
            return log;
        }
    }

    /**
     * Get database connection to the main sample database server
     * and import all the sample SQL to it
     */
    public void init() {
        try {
            boolean reSync = false;
            // We might have a connection, check if not create it!
            DBConnection sampleDb = DBConnection.getSampleDatabase();

            // With no existing record, the method creates one, imports the scripts, syncs the
            // schema list if any script ran, and then syncs tables. An existing record is only
            // reused, with no import or sync.
            if (sampleDb == null) {
                this.createDatabaseConnection(); // Create the sample connection record

                // Import sql to database
                int totalImported = this.importSqlFiles();
                if (totalImported > 0) {
                    // Sync Structure, tables and columns for schemas
                    this.syncSchemasList();
                }

                // Set even when nothing was imported, so a freshly created connection always gets
                // its schemas table-synced.
                reSync = true;
            } else {
                this.dbConnection = sampleDb;
            }

            if (reSync) {
                // Sync Schemas
                this.syncAllSchemas();
            }
        } catch (Throwable e) {
            this.logger().error("Failed while adding/syncing sample database {}",
                    "Sample Database (MySQL)",  e);
        }
    }

    /**
     * Go and scan the samples directory for SQL and import SQL files
     * to sample database
     */
    public void reScan() throws IOException {
        // Runs first so that dbConnection is set before the import below reads it.
        this.init();
        // Import sql to database
        int totalImported = this.importSqlFiles();
        // Both syncs run only when at least one script ran successfully.
        if (totalImported > 0) {
            // Sync Structure, tables and columns for schemas
            this.syncSchemasList();
            // Sync Schemas
            this.syncAllSchemas();
        }
    }

    private void createDatabaseConnection() {

        DBConnection dbServer = new DBConnection(user);
        dbServer.setName("Sample Database (MySQL)");
        dbServer.setDriver(DBConnectionDriver.MySQL8);
        dbServer.setEnabled(true);
        dbServer.setUrlEnabled(true);
        // The record points at the application's own database server and credentials from
        // AppConfig, so the sample schemas are created there.
        dbServer.setUrl(AppConfig.db_url);
        dbServer.setUsername(AppConfig.db_username);
        dbServer.setPasswordDecrypted(AppConfig.db_password);
        dbServer.setAcl(ACLContainer.getSystemDefault());
        dbServer.setData(new DBConnectionData());
        dbServer.setUpdatedby(this.user);
        dbServer.save();
        this.logger().info("Created a sample database {}", dbServer.getId());
        // Assigned only after save, and importSqlFiles passes this record to DBConnectionExecutor.
        this.dbConnection = dbServer;
    }

    /**
     * Run SQL from inside the samples/sql/ folder
     * For each folder, create a schema in MySQL
     */
    private int importSqlFiles() throws IOException {
        int total = 0;
        // The single JDBC connection opened below serves both SQL directories and is closed by
        // try-with-resources. The returned total counts scripts that succeeded in both.
        DBConnectionExecutor externalDbConnection = new DBConnectionExecutor(
                this.dbLoader,
                this.dbConnection, null, this.logger());

        try (Connection connection = externalDbConnection.getConnection()) {
            // The sql folder inside the samples directory
            File mainSqlDir = new File(FileHelper.getSampleDir(), "sql");

            // If this directory does not exist, listFiles returns null and requireNonNull throws
            // NullPointerException, which is not caught here.
            total+= this.importSqlDir(connection, mainSqlDir);

            // Additional folder for sample SQL from tests
            File testsSqlDir = new File(FileHelper.getNOMSHomeDir(), "testsSql");
            // The tests directory is optional, so its existence is checked before listing.
            if(testsSqlDir.exists()) {
                this.logger().info("Importing tests SQL scripts from {} ...", testsSqlDir);
                total += this.importSqlDir(connection, testsSqlDir);
                // The logged total is cumulative and includes the scripts from the main sql
                // directory.
                this.logger().info("Finished importing tests SQL scripts from: {}, total: {} finished.", testsSqlDir, total);
            }

        } catch (SQLException | ExecutionException e) {
            // Checked exceptions are wrapped unchecked. When called from init, they end up in its
            // Throwable handler.
            throw new RuntimeException(e);
        }

        return total;
    }

    private int importSqlDir(Connection connection, @NotNull File sampleSqlDir) {
        int total = 0;

        // Only immediate subdirectories become schemas, and only files directly inside each one
        // are treated as scripts.
        List<File> directories = List.of(Objects.requireNonNull(sampleSqlDir.listFiles(File::isDirectory)));
        for(File directory: directories) {
            List<File> sqlScriptFiles = List.of(Objects.requireNonNull(directory.listFiles(File::isFile)));
            // An empty directory is skipped, and no schema is created for it.
            if(sqlScriptFiles.isEmpty()) continue;

            // For example, a directory named sakila gives the schema sample_sakila.
            String schemaName = SCHEMA_PREFIX + directory.getName();
            this.createSchema(connection, schemaName);

            this.logger().info("Importing scripts for directory {}, Schema: {} ...", directory, schemaName);
            // listFiles guarantees no order, so scripts within a directory may run in any
            // sequence. Each script has its own try block, so a failure is logged and the
            // remaining scripts still run.
            for(File sqlScriptFile: sqlScriptFiles) {

                try {

                    File _sqlScriptFile = sqlScriptFile;

                    // A zip is extracted to temp/unzipped/<directory>/<zip name>, and that folder
                    // is deleted first so files from an earlier run do not linger. The first .sql
                    // file found by the recursive listing is then run.
                    if(sqlScriptFile.getName().endsWith(".zip")) {
                        File unzippedFolder = new File(FileHelper.getTempDir(),
                                "unzipped" + File.separator + directory.getName() + File.separator + sqlScriptFile.getName());
                        FileUtils.deleteDirectory(unzippedFolder);
                        FileHelper.createDir(unzippedFolder.getAbsolutePath());

                        ZipHelper.unzip(sqlScriptFile.getAbsolutePath(), unzippedFolder.getAbsolutePath());

                        Collection<File> files = FileUtils.listFiles(
                                unzippedFolder,
                                TrueFileFilter.INSTANCE,
                                TrueFileFilter.INSTANCE
                        );

                        // If the zip holds no .sql file, _sqlScriptFile still points at the zip
                        // itself.
                        for (File file : files) {
                            if (file.isFile() && file.getName().endsWith(".sql")) {
                                _sqlScriptFile = file;
                                break;
                            }
                        }

                        this.logger().info("Unzipped script: {} into folder: {}, Script File: {}",
                                sqlScriptFile, unzippedFolder, _sqlScriptFile);
                    }

                    // Files that do not end in .zip are read as SQL whatever their extension.
                    String content = FileHelper.readFile(_sqlScriptFile);

                    this.runScript(connection, schemaName, content, _sqlScriptFile.getName());
                    this.logger().info("Finished running script: {} into schema: {}.", _sqlScriptFile, schemaName);
                    // Counted only after the script ran without an exception.
                    total++;
                } catch (Exception e) {
                    this.logger().error("Failed while importing the script: {}, into schema: {}", sqlScriptFile, schemaName, e);
                }
            }
        }
        return total;
    }

    private void createSchema(@NotNull Connection connection, String schemaName) {
        try {
            // Quote the identifier, since the name comes from a directory name
            connection.createStatement().execute("CREATE SCHEMA `" + schemaName.replace("`", "``") + "` character set UTF8mb4 collate utf8mb4_bin");
            this.logger().info("Schema {} created successfully.", schemaName);
        } catch (SQLException e) {
            this.logger().debug("Schema {} already exists, error: {}", schemaName, e.getMessage());
        }

    }
    private void runScript(@NotNull Connection connection,
                           String schemaName, String content, String scriptName) throws SQLException {
        if (schemaName != null) {
            // Both values are set so that unqualified names resolve to the sample schema,
            // whichever of the two the driver uses to select a MySQL database.
            connection.setSchema(schemaName);
            connection.setCatalog(schemaName);
        }
        DdlRunner runner = new DdlRunner(false, scriptName);

        runner.runAll(content, connection);

        // The commit is explicit only when auto-commit is off; otherwise each statement was
        // already committed.
        if(!connection.getAutoCommit()) {
            connection.commit();
            this.logger().info("Commit changes to schema: {} completed.", schemaName);
        }

        // Runs after the commit, so any statements the runner held back as non-transactional
        // execute once the main batch is in place.
        runner.runNonTransactional(connection);
    }

    /**
     * Sync the list of schemas on the sample database server!
     */
    public void syncSchemasList() {
        try (DatabaseTablesSync syncSchemas = new DatabaseTablesSync(
                this.dbLoader,
                this.dbConnection, null,
                DatabaseSyncType.SCHEMAS, null)) {
            // run() executes the sync on the current thread, and the resource is closed when the
            // block ends.
            syncSchemas.run();
        }
        // The refresh reloads the record, so getSchemas in syncAllSchemas sees the newly
        // discovered schemas. This is why the schema list is synced before the tables.
        this.dbConnection.refresh();
    }

    /**
     * Sync all schemas inside the database server to discover all
     * tables and columns
     */
    public void syncAllSchemas() {
        for(DBSchema dbSchema: this.dbConnection.getSchemas()) {
            // Only schemas with the sample prefix are table-synced; other schemas on the same
            // server are left alone.
            if(dbSchema.getName().startsWith(SCHEMA_PREFIX)) {
                try (DatabaseTablesSync syncSchemaThread = new DatabaseTablesSync(
                        this.dbLoader,
                        this.dbConnection, dbSchema,
                        DatabaseSyncType.TABLES, null)) {
                    syncSchemaThread.run();
                }
            }
        }
        this.dbConnection.refresh();
    }


    /**
     * Return all the samples templates that did not yet imported
     */
    public HashMap<String, File> newSamplesTemplates() throws IOException {
        HashMap<String, File> newSampleTemplates = new HashMap<>();

        // Files.walk descends into all subdirectories. The code is the bare file name, so zips
        // with the same name in different folders share one map key, and the last one walked wins.
        try (Stream<Path> walker = Files.walk(Paths.get(this.sampleDir))) {
             walker
                    .filter(path -> Files.isRegularFile(path))
                    .map(Path::toFile)
                    .filter(file -> file.getName().endsWith(".zip"))
                    .forEach(file -> {
                        String code = file.getName();
                        // For example, orders.zip is checked under the code "orders.zip",
                        // extension included.
                        if(!WorkFlowParent.code_was_imported(code)) {
                            newSampleTemplates.put(code, file);
                        }
                    });
        }

        return newSampleTemplates;
    }

    public void importSamplesTemplates(@NotNull HashMap<String, File> newTemplates) {
        // The parallel stream imports templates concurrently and in no fixed order. A failure in
        // one template is logged and does not stop the others.
        newTemplates.entrySet().parallelStream().forEach(entry -> {
            String code = entry.getKey();
            File file = entry.getValue();
            try {

                // Checked again just before importing, because the map may have been built
                // earlier.
                if(!WorkFlowParent.code_was_imported(code)) {
                    WorkflowImport.createFromTemplate(
                            this.workFlowFactory,
                            this.user,
                            file,
                            code,
                            null,
                            Set.of("samples"),
                            true);
                }

            } catch (Exception e) {
                // Errors here go to the static class logger, not to the sample-data log file.
                log.error("Failed while importing sample template: {}, code: {}",
                        file, code, e);
            }
        });
    }

}
