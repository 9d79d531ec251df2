/*
 * Builds a zip archive of one workflow in a fresh staging directory. It writes the workflow and
 * its dev and prod definitions as JSON, then optionally adds the session log, the stored asset
 * files, the active execution's database backup, log, recent iterations and triggers, and a system
 * dump fetched over HTTP. exportAsync runs export on the given executor under a timeout. export
 * sets exportDir, which every helper writes under, so the helpers only work after that assignment.
 * The duplicate flag skips stored files and the system dump; the template flag skips the session
 * log, history and system dump and changes the archive path.
 */
package com.draradex.workflow.engine.core.exportimport;

import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.TextHelper;
import com.draradex.core.helpers.ZipHelper;
import com.draradex.core.logger.LogEntity;
import com.draradex.core.logger.NewFileLogger;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import kong.unirest.Unirest;

import lombok.Builder;

import models.system.StoredFile;
import models.users.User;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.builder.assets.WorkFlowAsset;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.triggers.WorkFlowExecutionTrigger;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.rocksdb.RocksDBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.concurrent.Futures;

@Builder
public class WorkflowExport {

	private static final Logger log = LoggerFactory.getLogger(WorkflowExport.class);

	private final Executor executor;
	private final Futures futures;
	private final WorkFlowFactory workFlowFactory;
	private final Long workFlowId;
	private final WorkFlowEnvironment env;
	private final boolean includeHistory;
	/**
	 * Passed to WorkFlowExecutionIteration.getLastUpdated when choosing which iterations of the
	 * active execution are exported.
	 */
	private final int iterationsCount;
	private final User user;
	private final boolean duplicate;
	private final boolean template;
	/**
	 * The only mutable field; it stays null until export assigns it, and the helpers and the
	 * finally block all read it.
	 */
	private String exportDir;

	public CompletionStage<File> exportAsync(Duration timeOut) {
		return futures.timeout(CompletableFuture.supplyAsync(() -> {
			try {
				return export();
			} catch (Exception e) {
				// Supplier cannot throw checked exceptions, so they are wrapped, and the returned
				// stage completes exceptionally instead.
				throw new RuntimeException(e);
			}
		}, executor), timeOut);
	}

	@Contract(" -> new")
	@NotNull
	private File export() throws Exception {
		try {
			long startTime = TextHelper.startTime();
			logger().info("------");

			exportDir = ExportImportDefines.getWorkFlowExportDir(workFlowId);
			logger().info("Exporting to directory: {} started ...", exportDir);
			// clean export dir
			if (Files.isDirectory(Paths.get(exportDir))) {
				logger().info("Removing old directory: " + exportDir);
				// Leftovers from an earlier run of the same workflow id are removed so they cannot
				// end up in the new archive.
				FileHelper.deleteDirectory(new File(exportDir), true);
			}

            FileHelper.createDir(exportDir);

			WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
			if (workFlowParent == null) {
				// Aborting here still reaches the finally block, which deletes the directory just
				// created.
				throw new Exception("WorkFlowParent not found!");
			}
			exportWorkFlow(workFlowParent);

			// Session Log
			if (!template) {
				String sessionLogFile = WorkFlowSession.getLogFile(workFlowId);
				// A missing or unreadable session log only produces a warning, and the export goes
				// on without session.log.
				try {
					FileHelper.copyFile(new File(sessionLogFile), new File(exportDir, "session.log"));
				} catch (Exception e) {
					logger().warn("Failed to copy session log file {}", sessionLogFile, e);
				}
			}


			// exporting the files
			if (!duplicate) {
				exportStoredFiles(workFlowParent);
			}

			if (includeHistory && !template) {
				WorkFlowExecution activeExecution = workFlowParent.getExecutionByEnv(env);
				if (activeExecution != null) {
					WorkFlowExecutionManager runningManager = workFlowFactory.getIfPresent(workFlowId, env);
					// History is refused while the loaded manager reports active iterations; with
					// no manager in the factory, or none active, the execution is exported.
					if (runningManager != null && runningManager.getIterationsPool().getActiveSize() > 0) {
						throw new Exception("The workflow " + runningManager.key() + ", " +
											"is currently have active iterations, " +
											"you can't export the history, " +
											"stop it or wait for the active " +
											"iterations to finish first!");
					} else {
						exportExecution(activeExecution);
					}
				} else {
					logger().warn("No execution has been found!");
				}
			} else {
				logger().info("No history included in the exporting input.");
			}

			logger().info("WorkFlow - #{} (Took: {}).", workFlowId, TextHelper.endTime(startTime));

			if (!duplicate && !template) {
				//Export system
				String url = AppConfig.baseURL + "/ui/api/system/dump?user="
					+ URLEncoder.encode(String.valueOf(user.getUsername()), StandardCharsets.UTF_8);
				try {
					// The response body is used as a local file path. The file is copied in as
					// system.zip and then deleted, and any failure only logs an error, so the
					// archive is still built without it.
					String systemZipDump = Unirest.get(url).asString().getBody();
					File sysFile = new File(systemZipDump);
					FileHelper.copyFile(sysFile, new File(exportDir, "system.zip"));
					sysFile.delete();
				} catch (Exception e) {
					logger().error("Failed while downloading system zip archive from url: {}", url, e);
				}
			}

			// createArchive returns the archive path, and it is wrapped in a File for the caller.
			return new File(createArchive(workFlowParent.getName()));
		}
		catch (Exception e) {
			log.error("Failed while exporting {}", workFlowId, e);
			// The error is logged with the workflow id and rethrown unchanged, so exportAsync
			// wraps it.
			throw e;
		}
		finally {
			// The finally block runs on success and on failure: it closes this export's file
			// logger and deletes the staging directory.
			log.info("Deleting archive directory {} and Closing logger {}", exportDir, buildLogEntry());
			NewFileLogger.closeLogger(buildLogEntry());
			FileHelper.deleteDirectory(new File(exportDir), true);
		}
	}

	/**
	 * Creates a new entry on each call, named "Export-" plus the workflow id and pointing at the
	 * export log file for that id.
	 */
	private LogEntity buildLogEntry() {
		return LogEntity.builder()
			.name("Export-" + workFlowId)
			.filePath(
				ExportImportDefines.getExportLogFile(workFlowId)
			)
		.build();
	}

	public Logger logger() {
		try {
			// Looks up this export's file logger by its entry; any exception during the lookup
			// falls back to the class logger.
			return NewFileLogger.openLogs.get(buildLogEntry());
		} catch (Exception e) {
			return log;
		}
	}

	/**
	 * Steps run in order: directory, storage backup, main log copy, execution JSON, iterations,
	 * triggers. A failure in the first four propagates and aborts the whole export, while
	 * iteration and trigger failures are only logged.
	 */
	private void exportExecution(@NotNull WorkFlowExecution execution) throws IOException, RocksDBException {
		logger().info("Exporting execution {}", execution.getId());

		String executionDir = ExportImportDefines.getExecutionDir(exportDir);
		logger().info("Copying from {}, to {} directory ...", execution.getWorkingDir(), executionDir);
		FileHelper.createDir(executionDir);

		File destinationDb = new File(ExportImportDefines.getExecutionDbFile(exportDir));
		ExecutionStorage storage = workFlowFactory.getStorageLoader().get(execution);
		// The backup is taken through the execution's ExecutionStorage rather than by copying
		// files, and it is written to the execution db path inside exportDir.
		storage.backup(logger(), destinationDb);

		// copy log file
		File sourceMainLog = new File(execution.getLogFile());
		File destinationMainLog = new File(ExportImportDefines.getExecutionLogFile(exportDir));
		logger().info("Copying log file from {}, to {} directory ...", sourceMainLog, destinationMainLog);
		FileHelper.copyFile(sourceMainLog, destinationMainLog);

		exportExecutionModel(execution);

		int index = 0;
		List<WorkFlowExecutionIteration> lastIterations =
			WorkFlowExecutionIteration.getLastUpdated(execution, iterationsCount, null, false);

		for (WorkFlowExecutionIteration lastIteration : lastIterations) {
			try {
				// index is incremented before the export attempt, so a failed iteration still uses
				// up its number. With three iterations where the second fails, the logs show
				// indexes 1 and 3 as exported and an error for the second.
				index++;
				exportIteration(lastIteration, index);
			} catch (Exception e) {
				logger().error("Failed while exporting iteration {}", lastIteration.getId(), e);
			}
		}

		try {
			exportTriggers(execution.getTriggersMap().values());
		} catch (Exception e) {
			logger().error("Failed while exporting triggers", e);
		}

	}


	private void copyDbMainFile(File sourceDb, File destinationDb) throws IOException {
		logger().info("Copying mapdb file from {}, to {} directory ...", sourceDb, destinationDb);
		FileHelper.copyFile(sourceDb, destinationDb);
	}

	private void copyDirectory(File sourceMapDb, File destinationMapDb) throws IOException {
		logger().info("Copying from {}, to {} directory ...", sourceMapDb, destinationMapDb);
		FileHelper.copyDirectory(sourceMapDb, destinationMapDb, true);
	}

	/**
	 * Zip exported folder!
	 *
	 * @return Path of the zip file
	 * @throws Exception If anything goes wrong
	 */
	@NotNull
	private String createArchive(String workFlowName) throws Exception {
		// The default archive path depends on both the workflow id and name; the template path
		// below depends on the name only.
		String exportArchive = ExportImportDefines.getExportArchiveFile(workFlowId, workFlowName);

		if (template) {
			exportArchive = ExportImportDefines.getExportAsTemplate(workFlowName);
		}

		List<String> zipItems = new ArrayList<>();
		// The whole staging directory is zipped as a single item.
		zipItems.add(exportDir);
		ZipHelper.zipFolder(zipItems, exportArchive,
			"workflow_" + workFlowId, null, false, logger());

		logger().info("Finished Exporting to file: '" + exportArchive + "', " +
					  "Size: " + FileHelper.readableFileSize(new File(exportArchive).length()) + ".");
		return exportArchive;
	}

	/**
	 * Writes three JSON files: the parent, then the dev and prod workflows taken from its runtime.
	 * An IOException from any of them aborts the export.
	 */
	private void exportWorkFlow(WorkFlowParent workFlowParent) throws IOException {
		String jsonFile = ExportImportDefines.getWorkFlowFile(exportDir);
		ExportHelper.exportObjectToFile(workFlowParent, jsonFile, false);
		logger().info("Exported WorkFlowParent id: " + workFlowParent.getId() + ", to file: " + jsonFile);
		String jsonDevFile = ExportImportDefines.getWorkFlowEnvFile(exportDir, WorkFlowEnvironment.DEV);
		ExportHelper.exportObjectToFile(workFlowParent.getRuntime().getDevWorkFlow(), jsonDevFile, false);
		logger().info("Exported WorkflowDev id: " + workFlowParent.getId() + ", to file: " + jsonDevFile);
		String jsonProdFile = ExportImportDefines.getWorkFlowEnvFile(exportDir, WorkFlowEnvironment.PROD);
		ExportHelper.exportObjectToFile(workFlowParent.getRuntime().getProdWorkFlow(), jsonProdFile, false);
		logger().info("Exported WorkflowProd id: " + workFlowParent.getId() + ", to file: " + jsonProdFile);
	}

	/**
	 * Each asset is exported on its own, so one failure is logged and the loop moves on to the
	 * next asset.
	 */
	private void exportStoredFiles(@NotNull WorkFlowParent workFlowParent) {
		// Export files
		String exportFilesDir = ExportImportDefines.getWorkFlowStoredFilesDir(exportDir);
		FileHelper.createDir(exportFilesDir);

		List<WorkFlowAsset> assets = workFlowParent.getAssets();
		for (WorkFlowAsset asset : assets) {
			try {
				StoredFile storedFile = asset.getStoredFile();
				StoredFile.ExportStoredFile(storedFile, exportFilesDir, false);
				logger().info("Exporting file {}:{}", storedFile.getId(), storedFile.getFileName());
			} catch (Exception e) {
				logger().error("Failed while exporting asset {}", asset, e);
			}
		}
		// The count is the number of assets, not the number of successes. With five assets where
		// one fails, the log still says 5.
		logger().info("Exported {} assets completed.", assets.size());
	}

	private void exportExecutionModel(WorkFlowExecution execution) throws IOException {
		String jsonFile = ExportImportDefines.getExecutionFile(exportDir);
		ExportHelper.exportObjectToFile(execution, jsonFile, false);
		logger().info("Exported WorkFlowExecution id: " + execution.getId() + ", to file: " + jsonFile);
	}

	private void exportIteration(@NotNull WorkFlowExecutionIteration iteration, int index) throws IOException {
		// The JSON file is keyed by the iteration id, but the working-directory copy is keyed by
		// the iteration number from getIteration.
		String jsonFile = ExportImportDefines.getIterationFile(exportDir, iteration.getId());
		ExportHelper.exportObjectToFile(iteration, jsonFile, false);
		FileHelper.copyDirectory(new File(iteration.getWorkingDir()),
			new File(ExportImportDefines.getIterationWorkingDir(exportDir, iteration.getIteration())),
			true);
		logger().info("Exported WorkFlowExecutionIteration id: " + iteration.getId() + ", to file: " + jsonFile + ", Index {}", index);
	}

	private void exportTriggers(@NotNull Collection<WorkFlowExecutionTrigger> triggers) throws IOException {
		String jsonFile = ExportImportDefines.getTriggersListFile(exportDir);
		// The whole trigger collection is written to one JSON list before any working directories
		// are copied.
		ExportHelper.exportObjectToFile(triggers, jsonFile, false);

		for (WorkFlowExecutionTrigger trigger : triggers) {
			// Each trigger's folder is named by its process id. The first copy failure ends the
			// loop, and exportExecution logs it, so later triggers are not copied even though all
			// of them are in the JSON.
			FileHelper.copyDirectory(new File(trigger.getWorkingDir()),
				new File(ExportImportDefines.getTriggerWorkingDir(exportDir, trigger.getProcessId())),
				true);
			logger().info("Exported WorkFlowExecutionTrigger id: {}, to folder: '{}', ProcessId {}",
				trigger.getId(), trigger.getWorkingDir(), trigger.getProcessId());
		}
		logger().info("Exported {} triggers completed, Json {}.", triggers.size(), jsonFile);
	}
}
