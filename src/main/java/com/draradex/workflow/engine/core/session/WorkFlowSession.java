/*
 * Holds the editing session for one workflow: the single user who owns it, when it was last
 * touched, and the DEV and PROD JSON data that is read from and saved to files in the workflow's
 * session directory. Callers connect a user with connectUser or verify the owner with
 * checkUserConnected, then refresh lastActivity with updateLastActivityDate. hasUser drops the
 * owner after 30 seconds without activity. Connecting and disconnecting both queue the workflow id
 * with ManagerPublisher, and disconnecting also schedules the running DEV execution to stop. close
 * saves both data nodes and releases the session's file logger, and every log helper prefixes its
 * message with the acting user's name or SYSTEM.
 */
package com.draradex.workflow.engine.core.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.logger.LogEntity;
import com.draradex.core.logger.LogLevel;
import com.draradex.core.logger.NewFileLogger;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.resolvers.subscriptions.manager.ManagerPublisher;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import models.users.User;
import models.workflow.builder.WorkFlowEnvironment;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("EmptyMethod")
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class WorkFlowSession implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(WorkFlowSession.class);

	/**
	 * Used to find and stop this workflow's running DEV execution when the owner leaves or the
	 * session closes.
	 */
	@ToString.Exclude
	final WorkFlowFactory workFlowFactory;

	/**
	 * The only field hashCode uses; it also names the session's log file and data files.
	 */
	@Getter
	final Long workFlowId;

	@Getter
	final Instant started;

	/**
	 * The user who owns the session, or null; disconnectUser clears it, including when hasUser
	 * finds it idle for more than 30 seconds.
	 */
	@ToString.Exclude
	User user;

	/**
	 * Read from the DEV data file at construction if that file exists, otherwise null until
	 * setSessionData is called; close writes it back only when it is non-null.
	 */
	@Getter
	JsonNode sessionDataDev;

	@Getter
	JsonNode sessionDataProd;

	/**
	 * Refreshed by updateLastActivityDate and compared with the current time in
	 * disconnectIfExpired.
	 */
	@Getter
	Instant lastActivity;

	public WorkFlowSession(WorkFlowFactory workFlowFactory, Long workFlowId) {
		this.workFlowFactory = workFlowFactory;
		this.workFlowId = workFlowId;
		this.lastActivity = Instant.now();
		this.started = Instant.now();
		// Must run after workFlowId is set, because both the data file paths and the session
		// logger used for load errors are built from it.
		this.initSessionData();
	}

	/**
	 * Returns normally only when a user is still connected after the expiry check and has the same
	 * username as checkUser; otherwise it logs a warning and throws. An owner dropped as idle
	 * inside hasUser ends up in the "No user connected" branch.
	 */
	public void checkUserConnected(User checkUser) throws Exception {
		if (this.hasUser()) {
			boolean sameUser = this.getUser().getUsername().equals(checkUser.getUsername());
			if (sameUser) {
				return;
			}
			this.warn(checkUser, "The session is already opened by a different user: " + this.getUser().getUsername());
			throw new Exception("The session is already opened by a different user: " + this.getUser().getUsername());
		}
		this.warn(checkUser, "No user connected!");
		throw new Exception("No user connected!");
	}

	//Check if session expired and disconnect it
	private void disconnectIfExpired() {
		// If lastActivity is t, this becomes true once the current time is past t plus 30 s, for
		// example 31 s after the last update.
		boolean expiredSessionTime = this.getLastActivity().plus(30, ChronoUnit.SECONDS).isBefore(Instant.now());
		if (expiredSessionTime) {
			this.info(this.getUser(), "Found expired disconnecting him.");
			this.disconnectUser();
		}
	}

	/**
	 * Has a side effect: an idle owner is disconnected first, which also pauses the DEV execution,
	 * so the second null check reports the state after that.
	 */
	public boolean hasUser() {
		boolean hasUser = this.getUser() != null;
		if (hasUser) {
			this.disconnectIfExpired();
			return this.getUser() != null;
		}
		return false;
	}

	/**
	 * Replaces any current owner without checking it; getSession calls this only when hasUser
	 * returned false.
	 */
	public void connectUser(User user) {
		this.setUser(user);
		this.updateUsedBy(this.getWorkFlowId());
		this.info(user, "Connected to workflow {}", this.getWorkFlowId());
	}

	/**
	 * Keeps a reference to the user so the log line can still name them after the field is
	 * cleared; with no user it only logs a warning.
	 */
	public void disconnectUser() {
		if (this.getUser() != null) {
			User disconnectedUser = this.getUser();
			this.setUser(null);
			this.updateUsedBy(this.getWorkFlowId());
			this.pauseExecution();
			this.info(disconnectedUser, "Disconnected from workflow {}", this.getWorkFlowId());
		} else {
			this.warn(null, "No user to disconnect from workflow {}", this.getWorkFlowId());
		}
	}

	private void updateUsedBy(Long workFlowId) {
		ManagerPublisher.addWorkFlowToQueue(workFlowId);
	}

	public void updateLastActivityDate() {
		this.setLastActivity(Instant.now());
		this.logger().trace("Updating session {} last activity to: {}", this.getWorkFlowId(), this.getLastActivity());
	}

	/**
	 * Calls createDir on every lookup, before any log or data path is built on the directory.
	 */
	@NotNull
	public static String getWorkingDir(Long workFlowId) {
		String workFlowSessionsDir = FileHelper.getB2DataSessionsDir(workFlowId);
		FileHelper.createDir(workFlowSessionsDir);
		return workFlowSessionsDir;
	}

	//Describes the per-session file logger
	private LogEntity buildLogEntry() {
		// Rebuilt on every call and used as the key into NewFileLogger.openLogs, both to fetch the
		// logger and to invalidate it in close. The level is INFO in production and DEBUG
		// otherwise.
		return LogEntity.builder()
				.name("Session-" + this.getWorkFlowId())
				.filePath(WorkFlowSession.getLogFile(this.getWorkFlowId()))
				.level(AppConfig.isProd ? LogLevel.INFO : LogLevel.DEBUG)
				.immediateFlush(true)
				.pattern("[%date] [%level] %message%n%xException")
				.build();
	}

	@NotNull
	public static String getLogFile(Long workFlowId) {
		return FileHelper.combine(WorkFlowSession.getWorkingDir(workFlowId), "session.log");
	}

	@NotNull
	public static String getDataFile(Long workFlowId, WorkFlowEnvironment env) {
		return FileHelper.combine(WorkFlowSession.getWorkingDir(workFlowId), "data-" + env + ".json");
	}

	/**
	 * Falls back to the class-wide logger when the per-session file logger cannot be obtained, so
	 * the lookup itself never makes a logging call throw.
	 */
	public Logger logger() {
		try {
			return (Logger) NewFileLogger.openLogs.get(this.buildLogEntry());
		} catch (Exception e) {
			return log;
		}
	}

	@NotNull
	private String logTemplate(User user, String logMessage) {
		// A null user is shown as SYSTEM, so warn(null, "x") logs "[SYSTEM] - x".
		String displayUser = user != null ? user.getUsername() : "SYSTEM";
		return "[" + displayUser +"] - " + logMessage;
	}

	public void error(User user, String logMessage, Object... arg) {
		this.logger().error(this.logTemplate(user, logMessage), arg);
	}
	public void info(User user, String logMessage, Object... arg) {
		this.logger().info(this.logTemplate(user, logMessage), arg);
	}
	public void debug(User user, String logMessage, Object... arg) {
		this.logger().debug(this.logTemplate(user, logMessage), arg);
	}
	public void warn(User user, String logMessage, Object... arg) {
		this.logger().warn(this.logTemplate(user, logMessage), arg);
	}


	/***
	 * Called by the session cache removal listener.
	 */
	public void close() throws IOException {
		// Disconnecting also pauses the execution; the pause below still runs when no user was
		// connected.
		if (this.getUser() != null) {
			this.disconnectUser();
		}
		this.pauseExecution();
		// Data is saved before the logger entry is invalidated, so a save error is still written
		// through the session logger.
		this.saveDataToFile();
		NewFileLogger.openLogs.invalidate(this.buildLogEntry());
	}

	private void pauseExecution() {
		// Only this workflow's DEV execution is looked up here.
		WorkFlowExecutionManager currentlyRunning = this.workFlowFactory.getIfPresent(this.getWorkFlowId(), WorkFlowEnvironment.DEV);
		if (currentlyRunning != null) {
			this.debug(null, "Auto-stopping workflow execution {} ...", currentlyRunning.getExecution().getId());
			this.workFlowFactory.scheduleStopping(this.logger(), currentlyRunning.key(), true);
		}
	}


	/**
	 * Based on workFlowId alone, so two sessions for the same workflow produce the same hash
	 * whatever their user or data.
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder hashBuilder = new HashCodeBuilder()
				.append(this.getWorkFlowId())
				;
		return hashBuilder.toHashCode();
	}




	/**
	 * A missing file leaves that node null. Any read or parse failure is logged, and reading stops
	 * there, so a bad DEV file also skips loading PROD.
	 */
	private void initSessionData() {
		try {
			File dataFileDev = new File(WorkFlowSession.getDataFile(workFlowId, WorkFlowEnvironment.DEV));
			File dataFileProd = new File(WorkFlowSession.getDataFile(workFlowId, WorkFlowEnvironment.PROD));
			if (dataFileDev.exists()) {
				this.sessionDataDev = JsonHelper.mapper().readTree(dataFileDev);
			}
			if (dataFileProd.exists()) {
				this.sessionDataProd = JsonHelper.mapper().readTree(dataFileProd);
			}
		} catch (Exception e) {
			this.error(null, "Error while loading session data from files", e);
		}
	}

	/**
	 * Any env other than PROD or DEV is ignored; the new node reaches disk only when close saves
	 * it.
	 */
	public void setSessionData(@NotNull WorkFlowEnvironment env, JsonNode sessionData) {
		if (env.equals(WorkFlowEnvironment.PROD)) {
			this.sessionDataProd = sessionData;
		} else if (env.equals(WorkFlowEnvironment.DEV))  {
			this.sessionDataDev = sessionData;
		}
	}

	//Save session data only
	private void saveDataToFile() {
		String dataFileDev = WorkFlowSession.getDataFile(this.getWorkFlowId(), WorkFlowEnvironment.DEV);
		String dataFileProd = WorkFlowSession.getDataFile(this.getWorkFlowId(), WorkFlowEnvironment.PROD);

		this.saveDataToFile(dataFileDev, this.sessionDataDev);
		this.saveDataToFile(dataFileProd, this.sessionDataProd);
	}

	/**
	 * Null data writes nothing, so an existing file for that environment stays as it was. Failures
	 * are logged rather than thrown, so the other environment is still saved.
	 */
	private void saveDataToFile(String filePath, JsonNode sessionData) {
		try {
			if (sessionData != null) {
				File file = new File(filePath);
				JsonHelper.writeToFile(file, sessionData);
				// The guard avoids building the username argument when trace logging is off.
				if (log.isTraceEnabled()) {
					log.trace("User {} Updated data file: {}", this.user != null ? this.user.getUsername() : null, file);
				}
			}
		} catch (Exception e) {
			this.error(this.user, "Error saving data file: {}", filePath, e.getMessage());
		}
	}

}
