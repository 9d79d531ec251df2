/*
 * Keeps one WorkFlowSession per workflow id in a Guava LoadingCache, creating sessions on demand
 * through load and closing them through onRemoval. getSession loads or reuses a session, then,
 * while holding the session's monitor, either checks the current owner or connects the caller, and
 * refreshes the activity time. readOnlySession and getIfPresentByWorkFlowId return a session
 * without touching its user. Entries unused for one minute, or beyond 512 entries, are evicted,
 * and each removal closes the session and saves its data.
 */
package com.draradex.workflow.engine.core.session;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import models.users.User;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class WorkFlowSessionLoader extends CacheLoader<Long, WorkFlowSession> implements RemovalListener<Long, WorkFlowSession> {

	private static final Logger log = LoggerFactory.getLogger(WorkFlowSessionLoader.class);

	/**
	 * Every get, including readOnlySession and getIfPresentByWorkFlowId, counts as an access and
	 * resets the one-minute expiry.
	 */
	private final LoadingCache<Long, WorkFlowSession> sessions;
	private final WorkFlowFactory workFlowFactory;

	public WorkFlowSessionLoader(WorkFlowFactory workFlowFactory) {
		this.workFlowFactory = workFlowFactory;
		this.sessions = CacheBuilder.newBuilder()
				.concurrencyLevel(4)
				.maximumSize(512)
				.expireAfterAccess(1, TimeUnit.MINUTES)
				.removalListener(this)
				.build(this);
	}

	//If not in the cache then create a new session
	@Override
	@NotNull
	public WorkFlowSession load(@NotNull Long workFlowId) throws Exception {
		// Called by the cache on a miss for that id; the exception is logged and rethrown, and the
		// cache reports it from get as an ExecutionException.
		try {
			WorkFlowSession newLockedSession = new WorkFlowSession(this.workFlowFactory, workFlowId);
			log.trace("Creating new session for WorkFlow: {}", workFlowId);
			return newLockedSession;
		} catch (Exception e) {
			log.error("Failed while loading session for workflow {}", workFlowId, e);
			throw e;
		}
	}

	@NotNull
	public WorkFlowSession getSession(Long workFlowId, User user) throws Exception {
		WorkFlowSession session = sessions.get(workFlowId);
		// Locking the session makes the check and the connect one step for concurrent requests on
		// the same workflow: of two users racing for a free session, the second sees hasUser true
		// and gets an exception.
		synchronized (session) {
			if (session.hasUser()) {
				session.checkUserConnected(user);
			} else {
				session.connectUser(user);
			}
			// Reached only when the user was accepted, because checkUserConnected throws
			// otherwise.
			session.updateLastActivityDate();
		}
		return session;
	}

	public long size() {
		return this.sessions.size();
	}

	public WorkFlowSession getIfPresentByWorkFlowId(Long workFlowId) {
		return sessions.getIfPresent(workFlowId);
	}

	@NotNull
	public WorkFlowSession readOnlySession(Long workFlowId) throws ExecutionException {
		return this.sessions.get(workFlowId);
	}

	/**
	 * Runs pending evictions now, so idle sessions are closed without waiting for other cache
	 * traffic.
	 */
	public void cleanUp() {
		this.sessions.cleanUp();
	}

	/**
	 * Each invalidated entry passes through onRemoval, so every cached session is closed and its
	 * data saved.
	 */
	public void shutdown() {
		this.sessions.invalidateAll();
	}

	@Override
	public void onRemoval(@NotNull RemovalNotification<Long, WorkFlowSession> removal) {
		// Close failures are logged and swallowed so removal carries on; the debug line is written
		// either way.
		try {
			assert removal.getValue() != null;
			removal.getValue().close();
		} catch (Exception e) {
			log.error("Failed while Unlocking session {} ", removal.getKey(), e);
		} finally {
			log.debug("Workflow Session {} unlocked.", removal.getKey());
		}
	}

}
