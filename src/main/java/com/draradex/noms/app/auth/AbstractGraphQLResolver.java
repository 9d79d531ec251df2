package com.draradex.noms.app.auth;

import graphql.kickstart.tools.GraphQLQueryResolver;
import graphql.schema.DataFetchingEnvironment;

import models.users.User;

/**
 * Base of the GraphQL query resolvers.
 */
public abstract class AbstractGraphQLResolver implements GraphQLQueryResolver {

    /**
     * The signed-in user, which the transport puts in the execution's local context; null when
     * there is none.
     */
    protected User getUser(DataFetchingEnvironment env) {
        return userOf(env);
    }

    /**
     * The user in the execution's local context, null when there is none; shared with
     * {@link AbstractGraphQLMutationResolver}.
     */
    static User userOf(DataFetchingEnvironment env) {
        Object context = env.getLocalContext();
        // Any other local context, null included, gives null instead of a ClassCastException, so
        // callers must handle a missing user.
        return context instanceof User ? (User) context : null;
    }
}
