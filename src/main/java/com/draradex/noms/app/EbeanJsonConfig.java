package com.draradex.noms.app;

import com.draradex.workflow.engine.helpers.JsonHelper;
import io.ebean.config.DatabaseConfig;
import io.ebean.config.DatabaseConfigProvider;

/**
 * Gives Ebean the project's ObjectMapper (with Java time support) for the @DbJson columns.
 * Loaded by Ebean through META-INF/services.
 */
public class EbeanJsonConfig implements DatabaseConfigProvider {

    @Override
    public void apply(DatabaseConfig config) {
        // Ebean then reads and writes @DbJson columns with the same mapper as JsonHelper.
        config.setObjectMapper(JsonHelper.mapper());
    }
}
