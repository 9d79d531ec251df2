/*
 * Subclass of DataFrameFilter that adds no state; its toString prints fixed text instead of any
 * inherited fields.
 */
package com.draradex.workflow.graphql.models.execution;

import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameFilter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataFrameFilterInput extends DataFrameFilter {

    @Override
    public String toString() {
        return "DataFrameFilterInput()";
    }
}
