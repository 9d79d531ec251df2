package com.draradex.noms.app;

import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.FileHelper;
import com.draradex.noms.app.auth.RequestUser;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.plugins.samples.SamplesGenerator;
import io.ebean.DB;
import io.ebean.Database;
import io.ebean.ddlrunner.DdlRunner;
import io.ebeaninternal.api.SpiEbeanServer;
import io.ebeaninternal.dbmigration.model.CurrentModel;
import models.users.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import play.api.db.evolutions.DynamicEvolutions;
import play.inject.ApplicationLifecycle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Runs once when the server starts: creates the tables when the database has none, creates the default user,
 * creates the WorkFlowFactory, repairs executions a previous process left stopping or running, recovers the
 * live executions, then sets up the samples, and shuts the engine down when Play stops.
 */
@Singleton
public class WorkflowStart {

    private static final Logger log = LoggerFactory.getLogger(WorkflowStart.class);

    @Inject
    public WorkflowStart(DynamicEvolutions ebeanStarted, Provider<WorkFlowFactory> factoryProvider,
                         ApplicationLifecycle lifecycle) throws SQLException {
        // Tables first: the default user is stored in them.
        createMissingTables(DB.getDefault());
        RequestUser.createDefaultUser();
        // Taken from the Provider here, so the factory is built only after the tables and default
        // user exist.
        WorkFlowFactory factory = factoryProvider.get();
        // Registered before the repairs; shuttingDown is set before the factory shuts down.
        lifecycle.addStopHook(() -> {
            AppConfig.shuttingDown = true;
            factory.shutdown();
            return CompletableFuture.completedFuture(null);
        });
        factory.fixStoppingWorkflows();
        factory.checkStuckRunningExecutions();
        // After the recovery, so that it does not also start the executions of the imported sample templates.
        factory.recoverLiveExecutionsAsync().thenRun(() -> setUpSamples(factory));
    }

    /**
     * The sample database connection with its sample_ schemas, and the sample workflow templates not imported yet.
     */
    private static void setUpSamples(WorkFlowFactory factory) {
        // Failures are only logged and never stop the server; in the async chain they would
        // otherwise go unseen.
        try {
            SamplesGenerator samples = SamplesGenerator.builder()
                    .user(User.getuserbyusername(RequestUser.DEFAULT_USERNAME))
                    .sampleDir(FileHelper.getSampleDir())
                    .workFlowFactory(factory)
                    .dbLoader(factory.getDbLoader())
                    .build();
            samples.init();
            samples.importSamplesTemplates(samples.newSamplesTemplates());
        } catch (Exception e) {
            log.error("Failed while setting up the samples", e);
        }
    }

    private static void createMissingTables(Database database) throws SQLException {
        try (Connection connection = database.dataSource().getConnection()) {
            // A "users" table in any schema of the catalog counts as an existing database; then
            // nothing is created.
            try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "users", new String[]{"TABLE"})) {
                if (tables.next()) {
                    return;
                }
            }
            log.info("Creating the database tables ...");
            // Runs the create-all DDL of the current Ebean model on this connection.
            new DdlRunner(false, "create-all").runAll(new CurrentModel((SpiEbeanServer) database).getCreateDdl(), connection);
            // Commits the DDL on this connection before it is closed.
            connection.commit();
        }
    }
}
