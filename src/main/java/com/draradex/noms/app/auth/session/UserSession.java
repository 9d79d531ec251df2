package com.draradex.noms.app.auth.session;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.ToString;

/**
 * The record of a signed-in user and the time of their last activity.
 */
@Getter
@ToString
public class UserSession {

    private static final Map<Integer, UserSession> online = new ConcurrentHashMap<>();

    private final int userId;
    private volatile Instant lastActivity;

    private UserSession(int userId) {
        this.userId = userId;
        this.lastActivity = Instant.now();
    }

    /**
     * The user's session, opened on first use.
     */
    public static UserSession getOnlineSession(int userId) {
        return online.computeIfAbsent(userId, UserSession::new);
    }

    public void updateLastActivityDate() {
        lastActivity = Instant.now();
    }
}
