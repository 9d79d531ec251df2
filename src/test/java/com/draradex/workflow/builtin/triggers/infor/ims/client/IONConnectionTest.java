package com.draradex.workflow.builtin.triggers.infor.ims.client;

import com.draradex.workflow.builtin.triggers.infor.ims.model.schema.DataCatalogSchema;
import com.draradex.workflow.builtin.triggers.infor.ims.stub.IONApiStandIn;
import com.draradex.workflow.builtin.triggers.infor.ims.utils.IONConnection;
import com.github.scribejava.core.model.OAuth2AccessTokenErrorResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The ION client (credentials file, password-grant token, Data Catalog fetch) against the ION API stand-in. */
class IONConnectionTest {

    static final Logger log = LoggerFactory.getLogger(IONConnectionTest.class);
    static final String ITEM = "{\"lastUpdatedOn\":1700000000000,\"schema\":{\"title\":\"Item\",\"type\":\"object\",\"properties\":"
        + "{\"id\":{\"type\":\"string\",\"maxLength\":10},\"qty\":{\"type\":\"integer\"}}},"
        + "\"properties\":{\"IdentifierPaths\":[\"$['id']\"],\"VariationPath\":\"$['qty']\",\"TimestampPath\":\"$['qty']\"}}";

    @TempDir
    Path dir;
    IONApiStandIn ion;

    @BeforeEach
    void start() throws Exception {
        Files.writeString(dir.resolve("Item.json"), ITEM);
        ion = IONApiStandIn.start(0, "cid", "csec", "svc", "svcpw", dir);
    }

    @AfterEach
    void stop() {
        ion.stop();
    }

    String ionApiFile(String json) throws Exception {
        return Files.writeString(dir.resolve("test.ionapi"), json).toString();
    }

    @Test
    void fetchesDataCatalogSchemaWithPasswordGrantToken() throws Exception {
        OAuth20Client client = IONConnection.getConnection(log, ionApiFile(ion.ionApi()));
        File schemaFile = dir.resolve("Item.schema.json").toFile();
        IONConnection.fetchDataCatalogSchemaFile(log, client, schemaFile, "Item", "UTF-8");

        DataCatalogSchema schema = DataCatalogSchema.readFile(log, "node", 1, schemaFile);
        assertEquals("Item", schema.getTitle());
        assertEquals(2, schema.getColumns().size());
        assertEquals(schema.getColumns().get("id").getUuid(), schema.getPrimaryKeys().get(0).getUuid());
    }

    @Test
    void refusesWrongClientSecretAndMissingSchema() throws Exception {
        File schemaFile = dir.resolve("x.schema.json").toFile();
        OAuth20Client wrong = IONConnection.getConnection(log, ionApiFile(ion.ionApi().replace("csec", "bad")));
        Exception refused = assertThrows(RuntimeException.class,
            () -> IONConnection.fetchDataCatalogSchemaFile(log, wrong, schemaFile, "Item", "UTF-8"));
        assertEquals(401, ((OAuth2AccessTokenErrorResponse) refused.getCause()).getResponse().getCode());

        OAuth20Client client = IONConnection.getConnection(log, ionApiFile(ion.ionApi()));
        Exception missing = assertThrows(Exception.class,
            () -> IONConnection.fetchDataCatalogSchemaFile(log, client, schemaFile, "Nothing", "UTF-8"));
        assertTrue(missing.getMessage().contains("Failed with error"), missing.getMessage());
        assertTrue(!schemaFile.exists());
    }
}
