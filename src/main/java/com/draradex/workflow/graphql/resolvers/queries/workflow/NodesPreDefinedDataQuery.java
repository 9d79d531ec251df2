/*
 * Supplies predefined reference data for building nodes: workflow categories, system properties,
 * default workflow and node configurations, function and data-type catalogues, and formula
 * objects. Categories, properties and configs are built in memory on each call. Functions and data
 * types are read on each call from JSON files in the configuration directory and parsed with
 * JsonHelper's mapper into typed lists. Read or parse failures surface to the caller as
 * IOException, not wrapped.
 */
package com.draradex.workflow.graphql.resolvers.queries.workflow;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.draradex.core.helpers.FileHelper;
import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.workflow.engine.common.defines.DataTypeDef;
import com.draradex.workflow.engine.common.defines.FunctionDef;
import com.draradex.workflow.engine.core.models.node.NodeConfigurationExecution;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.utils.ExecutionDefaultProperties;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.models.FormulaObjects;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.workflow.builder.WorkFlowCategory;
import models.workflow.builder.WorkFlowCategoryDetail;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.configs.WorkFlowConfigs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NodesPreDefinedDataQuery extends AbstractGraphQLResolver {

    private static final Logger log = LoggerFactory.getLogger(NodesPreDefinedDataQuery.class);

    @Inject
    public NodesPreDefinedDataQuery() {
    }

    /**
     * List All WorkFlow Types
     */
    public List<WorkFlowCategoryDetail> workFlowTypes() {
        List<WorkFlowCategoryDetail> detailed = new ArrayList<>();
        // Builds one detail per WorkFlowCategory constant, in declaration order.
        for (WorkFlowCategory category : WorkFlowCategory.values()) {
            detailed.add(new WorkFlowCategoryDetail(category));
        }
        return detailed;
    }

    /**
     * List Workflow System Properties (execution and iteration)
     */
    public List<NodePropertyValue> workFlowSystemProperties() {
        List<PropertyInput> executionProperties = ExecutionDefaultProperties
                .executionList(null);

        // Iteration properties are appended after the execution properties, so executionList must
        // return a modifiable list for addAll to work.
        executionProperties.addAll(ExecutionDefaultProperties
                .iterationList(null));

        // The combined inputs are converted to value form, keeping execution properties first and
        // iteration properties after them.
        return PropertyInput.getPropertiesAsValues(executionProperties);
    }

    /**
     * All workflow default configs
     */
    public WorkFlowConfigs workflowDefaultConfigs() {
        // The defaults are built for the DEV environment, so any setting that depends on the
        // environment reflects DEV.
        return new WorkFlowConfigs(WorkFlowEnvironment.DEV);
    }

    /**
     * All Node Configurations
     */
    public NodeConfigurationExecution nodeDefaultConfigs() {
        // A fresh instance is returned each call, holding whatever defaults its constructor sets.
        return new NodeConfigurationExecution();
    }

    /**
     * Query Functions
     */
    public List<FunctionDef> queryFunctions() throws IOException {

        ObjectMapper jsonMapperFunc = JsonHelper.mapper();
        // The anonymous TypeReference keeps the generic element type, so Jackson builds
        // FunctionDef objects rather than plain maps.
        ObjectReader objectReaderFunc = jsonMapperFunc.reader()
                .forType(new TypeReference<List<FunctionDef>>() {
                });

        // The file is read and parsed on every call, so edits to queryFunctions.json show up on
        // the next query.
        return objectReaderFunc.readValue(FileHelper
                .FileBufferReaderUTF8(FileHelper.combine(FileHelper.getConfDir(),
                        "queryFunctions.json")));

    }

    /**
     * Excel Functions
     */
    public List<FunctionDef> excelFunctions() throws IOException {

        ObjectMapper jsonMapperFunc = JsonHelper.mapper();
        ObjectReader objectReaderFunc = jsonMapperFunc.reader()
                .forType(new TypeReference<List<FunctionDef>>() {
                });

        // This follows the same path as queryFunctions, but reads excelFunctions.json from the
        // configuration directory.
        return objectReaderFunc.readValue(FileHelper
                .FileBufferReaderUTF8(FileHelper.combine(FileHelper.getConfDir(),
                        "excelFunctions.json")));
    }

    /**
     * All Data Types
     */
    public List<DataTypeDef> dataTypes() throws IOException {
        ObjectMapper jsonMapper = JsonHelper.mapper();
        ObjectReader objectReader = jsonMapper.reader()
                .forType(new TypeReference<List<DataTypeDef>>() {
                });

        // Each call reads and parses dataTypes.json into a list of DataTypeDef.
        return objectReader.readValue(FileHelper
                .FileBufferReaderUTF8(FileHelper.combine(FileHelper.getConfDir(),
                        "dataTypes.json")));
    }

    /**
     * Formula objects
     */
    public FormulaObjects formulaObjects() {
        // Each call returns a new FormulaObjects built by its constructor.
        return new FormulaObjects();
    }
}
