/*
 * Stand-in for the host's sign-in. The real host signs users in; here each request names its user in the
 * X-User header (a username), and a default user, created at the first start, is used when none is named.
 */
package com.draradex.noms.app.auth;

import models.users.User;
import play.mvc.Http;

public final class RequestUser {

    public static final String HEADER = "X-User";
    public static final String DEFAULT_USERNAME = "admin";

    private RequestUser() {
    }

    /** The request's user, or null when it names an unknown one. */
    public static User of(Http.RequestHeader request) {
        return User.getuserbyusername(request.header(HEADER).orElse(DEFAULT_USERNAME));
    }

    /** Creates the default user when it does not exist yet. */
    public static void createDefaultUser() {
        if (User.getuserbyusername(DEFAULT_USERNAME) == null) {
            new User(DEFAULT_USERNAME, "Administrator").save();
        }
    }
}
