package com.draradex.noms.app.auth;

import graphql.kickstart.tools.GraphQLMutationResolver;
import graphql.schema.DataFetchingEnvironment;

import models.users.User;

/**
 * Base of the GraphQL mutation resolvers.
 */
public abstract class AbstractGraphQLMutationResolver implements GraphQLMutationResolver {

    /**
     * The signed-in user, which the transport puts in the execution's local context; null when
     * there is none.
     */
    protected User getUser(DataFetchingEnvironment env) {
        // Reads the same local context as the query resolvers, so both kinds of resolver find the
        // user the same way.
        return AbstractGraphQLResolver.userOf(env);
    }
}
