/*
 * Resolves a labels query by passing the filter straight to WorkFlowLabel.getPage and returning
 * that list. No user or environment is read.
 */
package com.draradex.workflow.graphql.resolvers.queries.workflow;

import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.workflow.graphql.models.workflowinput.LabelsFilter;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.workflow.builder.labels.WorkFlowLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LabelsQuery extends AbstractGraphQLResolver {

    private static final Logger log = LoggerFactory.getLogger(LabelsQuery.class);

    @Inject
    public LabelsQuery() {
    }

    public List<WorkFlowLabel> labelsFilter(LabelsFilter filter) {
        return WorkFlowLabel.getPage(filter);
    }
}
