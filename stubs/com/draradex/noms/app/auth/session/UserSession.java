/*
 * Stand-in for the host's record of signed-in users and their last activity (part of the sign-in
 * stand-in): nothing in this program reads a session's activity, so a session keeps no state.
 */
package com.draradex.noms.app.auth.session;

/**
 * The session of a signed-in user.
 */
public class UserSession {

    /**
     * The user's session.
     */
    public static UserSession getOnlineSession(int userId) {
        return new UserSession();
    }

    /**
     * Marks the user active now; nothing reads it, so nothing is kept.
     */
    public void updateLastActivityDate() {
    }
}
