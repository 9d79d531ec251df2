/*
 * Exposes the managerUpdates GraphQL subscription. Each call creates a subscriber through
 * ManagerPublisher, keyed by the query's execution id, and returns that subscriber's reactive
 * publisher.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.manager;

import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerFilter;

import graphql.GraphQLException;
import graphql.kickstart.tools.GraphQLSubscriptionResolver;
import graphql.schema.DataFetchingEnvironment;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.users.User;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ManagerSubscription implements GraphQLSubscriptionResolver {

    private static final Logger log = LoggerFactory.getLogger(ManagerSubscription.class);
    private final WorkFlowFactory workFlowFactory;

    @Inject
    public ManagerSubscription(WorkFlowFactory workFlowFactory) {
        this.workFlowFactory = workFlowFactory;
    }

    @SuppressWarnings("unused")
    public Publisher<ManagerUpdateData> managerUpdates(WorkFlowManagerFilter filter, DataFetchingEnvironment environment) {
        try {
            // The user is expected in the local context of the data fetching environment.
            User user = environment.getLocalContext();
            ManagerPublisherSubscriber publisher = ManagerPublisher.create(workFlowFactory, user, environment.getExecutionId(), filter);
            log.trace("Subscription {} ManagerSubscription opened for user {}", environment.getExecutionId(), user.getUsername());
            return publisher.getPublisher();
        } catch (Exception e) {
            // Any failure, including a missing user, is rethrown as GraphQLException so the
            // subscription fails with a GraphQL error.
            throw new GraphQLException(e);
        }
    }


}
