/*
 * Exposes one GraphQL query that hands the existing column system names and the new columns to
 * DataFrame.generateColumnSystemNames and returns its list unchanged.
 */
package com.draradex.workflow.graphql.resolvers.queries.workflow;

import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.graphql.models.ColumnObjectData;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ColumnSystemNameQuery extends AbstractGraphQLResolver {

    private static final Logger log = LoggerFactory.getLogger(ColumnSystemNameQuery.class);

    @Inject
    public ColumnSystemNameQuery() {
    }

    /**
     * Generate new System Name for users when moving / copy between existing
     */
    public List<ColumnObjectData> generateNewSystemName(
            List<String> systemNames,
            List<ColumnObjectData> newCols,
            DataFetchingEnvironment environment) {

        // All naming logic lives in DataFrame; the existing names and the new columns are passed
        // in that order.
        return DataFrame.generateColumnSystemNames(systemNames, newCols);
    }

}
